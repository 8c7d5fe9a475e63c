/*
 * Sends each message to Android's logcat and appends a timestamped copy to charon.log in the app's
 * internal files directory. The plain methods always write, while each AtLevel variant first
 * checks its fixed threshold against getLogLevel, which rereads the "pref_log_level" preference on
 * every call, so a changed setting applies from the next message. writeToFile opens the file,
 * appends one line of the form "time level/tag: msg" and closes it on each call.
 */
package com.eltator.sase.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.eltator.sase.SaseApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppLogger {
  public static void debug(String tag, String msg) {
    logDebug(tag, msg);
  }
  
  public static void logDebug(String tag, String msg) {
    Log.d(tag, msg);
    writeToFile("D", tag, msg);
  }
  
  /**
   * Level 1 is the lowest configured level, so these messages are always written.
   */
  public static void debugAtLevel1(String tag, String msg) {
    // The message passes when the threshold is at most the configured level, so a higher setting
    // logs more: at level 2 the level-1 and level-2 variants write and the level-3 ones do not.
    if (1 <= getLogLevel()) {
      Log.d(tag, msg);
      writeToFile("D", tag, msg);
    } 
  }
  
  public static void verbose(String tag, String msg) {
    Log.v(tag, msg);
    writeToFile("V", tag, msg);
  }
  
  public static void debugAtLevel2(String tag, String msg) {
    if (2 <= getLogLevel()) {
      Log.d(tag, msg);
      writeToFile("D", tag, msg);
    } 
  }
  
  public static void debugAtLevel3(String tag, String msg) {
    if (3 <= getLogLevel()) {
      Log.d(tag, msg);
      writeToFile("D", tag, msg);
    } 
  }
  
  public static void error(String tag, String msg) {
    logError(tag, msg);
  }
  
  public static void logError(String tag, String msg) {
    Log.e(tag, msg);
    writeToFile("E", tag, msg);
  }
  
  public static void errorAtLevel2(String tag, String msg) {
    if (2 <= getLogLevel()) {
      Log.e(tag, msg);
      writeToFile("E", tag, msg);
    } 
  }
  
  public static void errorAtLevel3(String tag, String msg) {
    if (3 <= getLogLevel()) {
      Log.e(tag, msg);
      writeToFile("E", tag, msg);
    } 
  }
  
  // Configured log level from preferences; defaults to 1
  public static int getLogLevel() {
    // With no application context no preference is read and level 1 is used.
    Context context = SaseApplication.getAppContext();
    if (context != null) {
      // The level is stored as a string and parsed; an empty value also falls back to 1.
      String saseLogLevel = SaseApplication.getPreferenceStore().getString("pref_log_level", "1");
      if (!TextUtils.isEmpty(saseLogLevel))
        return Integer.parseInt(saseLogLevel); 
    } 
    return 1;
  }
  
  public static void info(String tag, String msg) {
    logInfo(tag, msg);
  }
  
  public static void logInfo(String tag, String msg) {
    Log.i(tag, msg);
    writeToFile("I", tag, msg);
  }
  
  public static void infoAtLevel2(String tag, String msg) {
    if (2 <= getLogLevel()) {
      Log.i(tag, msg);
      writeToFile("I", tag, msg);
    } 
  }
  
  public static void writeToFile(String level, String tag, String msg) {
    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
    String time = df.format(new Date());
    String logFilePath = SaseApplication.getAppContext().getFilesDir().getAbsolutePath() + File.separator + "charon.log";
    File file = new File(logFilePath);
    try {
      // createNewFile leaves an existing file alone, and FileWriter in append mode adds to its end
      // rather than truncating it.
      file.createNewFile();
      BufferedWriter buf = new BufferedWriter(new FileWriter(file, true));
      buf.append(time + " " + level + "/" + tag + ": " + msg);
      buf.newLine();
      buf.close();
    } catch (IOException e) {
      // A write failure is only printed, so callers never see an IOException.
      e.printStackTrace();
    } 
  }
}
