/*
 * Holds file helpers: clearing a directory's direct entries, producing the profile XML from
 * preferences or from the bundled default, and writing text to a path.
 */
package com.eltator.sase.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.models.entities.EipProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONException;

public class FileUtils {

    /**
     * Deletes each direct entry and ignores the results; a path that is not a directory does
     * nothing, and File.delete does not remove non-empty subdirectories.
     */
    public static void deleteFilesIn(String dirPath) {

        File dir = new File(dirPath);

        if (dir.isDirectory()) {

            String[] children = dir.list();

            for (int i = 0; i < children.length; i++) {

                new File(dir, children[i]).delete();
            }
        }
    }

    public static String loadXmlProfile(Context context) {

        String saved_proile = context.getString(R.string.pref_eip_profile_xml_str);

        PreferenceStore preferences = SaseApplication.getPreferenceStore();

        String xml;

        // With the key present, loadDefaultXml returns the stored XML string.
        if (preferences.contains(saved_proile)) {
            xml = EipProfileHelper.loadDefaultXml(context, preferences);
        } else {

            String default_json = GeneralUtils.readRawResource(context,
                    R.raw.default_portal_eip_json);

            Gson gson = new GsonBuilder().create();
            // Parsing into EipProfile and serializing again keeps only what the model maps, giving
            // the same JSON shape buildDefaultProfile stores; a conversion error leaves the result
            // empty.
            String json_default = gson.toJson(gson.fromJson(default_json, EipProfile.class), EipProfile.class);

            String xml_default = "";

            try {

                xml_default = GeneralUtils.wrapJsonAsXml(json_default, "eip");

            } catch (JSONException e) {

                AppLogger.error("FileUtils", " Conversion Error " + e.getMessage());
            }

            xml = xml_default;
        }

        return xml;
    }

    /**
     * Creates or truncates the file and writes the text in the platform default charset. Returns
     * false if opening or writing fails; a close failure is only printed and still returns true.
     */
    public static boolean writeFile(final String text, final String filePath) {

        OutputStream outputStream = null;

        try {

            outputStream = new FileOutputStream(new File(filePath));

            byte[] bytes = text.getBytes();

            outputStream.write(bytes, 0, bytes.length);

        } catch (IOException e) {

            return false;

        } finally {

            if (outputStream != null) {

                try {

                    outputStream.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }

        return true;
    }
}
