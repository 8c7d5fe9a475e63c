package jsonxml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Turns a JSON object into XML elements, one per key, in the way of org.json's XML.toString: an
 * array repeats its key's element for each item, an empty string gives an empty element, and text
 * is escaped. The caller adds the root element.
 */
public class JsonXmlConverter {

    public static String toXml(JSONObject object) throws JSONException {
        StringBuilder xml = new StringBuilder();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.get(key);
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                for (int i = 0; i < array.length(); i++) {
                    appendElement(xml, key, array.get(i));
                }
            } else {
                appendElement(xml, key, value);
            }
        }
        return xml.toString();
    }

    private static void appendElement(StringBuilder xml, String key, Object value) throws JSONException {
        String content = value instanceof JSONObject ? toXml((JSONObject) value)
                : value instanceof JSONArray ? toXml(new JSONObject().put("array", value))
                : value == null || value == JSONObject.NULL ? "" : escape(value.toString());
        if (content.isEmpty()) {
            xml.append('<').append(key).append("/>");
        } else {
            xml.append('<').append(key).append('>').append(content).append("</").append(key).append('>');
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
