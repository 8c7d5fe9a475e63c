package json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * org.json's JSONObject with a getter that answers nested objects as JsonObject.
 */
public class JsonObject extends JSONObject {

    public JsonObject() {
    }

    public JsonObject(String json) throws JSONException {
        super(json);
    }

    /**
     * The object under name; throws JSONException when it is absent or not an object.
     */
    public JsonObject getObject(String name) throws JSONException {
        return new JsonObject(getJSONObject(name).toString());
    }
}
