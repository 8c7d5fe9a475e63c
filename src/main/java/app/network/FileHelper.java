/*
 * Static helpers for the app's private files directory and its bundled assets.
 */
package app.network;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public class FileHelper {


    /**
     * MODE_PRIVATE replaces any existing file, and null data leaves an empty file. Text is encoded
     * with the platform default charset. Returns false on any IOException after trying to close
     * the stream.
     */
    public static boolean writeFile(Context context, String fileName, String dataToWrite) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            if (dataToWrite != null) {
                fileOutputStream.write(dataToWrite.getBytes());
            }
            fileOutputStream.close();
            return true;
        } catch (IOException e) {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    public static String readAsset(Context context, String fileName) {
        StringBuilder returnString = new StringBuilder();
        try {
            InputStream fin = context.getAssets().open(fileName);
            BufferedReader in = new BufferedReader(new InputStreamReader(fin, StandardCharsets.UTF_8));
            String input;
            // readLine drops line breaks and the lines are joined with nothing between them, so
            // "a\nb" reads as "ab". Null is returned on any read error.
            while ((input = in.readLine()) != null) {
                returnString.append(input);
            }
            in.close();
            return returnString.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean fileExists(Context context, String fileName) {
        // Looks in the same directory that openFileOutput writes to, so it pairs with writeFile.
        String filePath = context.getFilesDir().getAbsolutePath() + "/" + fileName;
        File file = new File(filePath);
        return file.exists();
    }
}
