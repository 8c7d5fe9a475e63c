/*
 * Keeps the charon.log written by AppLogger bounded by rotating it into up to five gzip archives,
 * versa_sase_app.log1.gz to log5.gz, in the app files directory, and writes device and enterprise
 * diagnostic dumps alongside. rotateLog compares the log size with a limit chosen from the log
 * level preference. When the limit is reached, rotateLogFiles shifts each existing archive up one
 * slot by unpacking it and gzipping it again under the next number. Then archiveCharonLog gzips a
 * copy of charon.log into slot 1 and the live log is deleted. The shift must finish before slot 1
 * is written, or the previous log1.gz would be overwritten.
 */
package com.eltator.sase.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.dorroria.data.vpnprofile.VpnProfile;
import com.eltator.sase.SaseApplication;
import com.eltator.sase.activities.TroubleshootActivity;
import com.eltator.sase.models.entities.Enterprise;
import app.connection.dao.EnterpriseDao;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LogRotator {
  /**
   * Removes the live log; AppLogger.writeToFile creates a fresh charon.log on its next call.
   */
  public static void deleteLogFile(Context context) {
    File logFile = new File(context.getFilesDir().getAbsolutePath() + File.separator + "charon.log");
    if (logFile.exists())
      logFile.delete(); 
  }
  
  /**
   * Copies the input in 1 KB chunks into a gzip stream; an IOException is logged and rethrown
   * unchecked, and the archive methods catch it in their generic handlers.
   */
  private static void gzipFile(String inputFilePath, String outputFilePath) {
    try (FileInputStream fileInputStream = new FileInputStream(inputFilePath);
         FileOutputStream outputStream = new FileOutputStream(outputFilePath);
         GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream)) {
      byte[] buffer = new byte[1024];
      int bytes;
      while ((bytes = fileInputStream.read(buffer)) != -1)
        gzipOutputStream.write(buffer, 0, bytes); 
      gzipOutputStream.close();
      outputStream.close();
      fileInputStream.close();
    } catch (IOException e) {
      AppLogger.error("LoggerUtils", e.getMessage());
      throw new RuntimeException(e);
    } 
  }
  
  /**
   * sourcePath is relative to the files directory and doubles as the original name, so the gzipped
   * copy replaces both the plain source and any old sourcePath.gz; a missing source does nothing.
   */
  public static void archiveFile(Context context, String fileName, String sourcePath) {
    String sourceFilePath = context.getFilesDir().getAbsolutePath() + File.separator + sourcePath;
    File srcFile = new File(sourceFilePath);
    if (srcFile.exists()) {
      String destFolderPath = context.getFilesDir().getAbsolutePath() + File.separator;
      archiveRecursivelyAndGzip(sourceFilePath, destFolderPath, fileName, sourcePath);
    } 
  }
  
  /**
   * Copies charon.log into the files directory under fileName, gzipping it and removing the plain
   * copy when compressFile is true; charon.log itself is left in place.
   */
  public static void archiveCharonLog(Context context, String fileName, boolean compressFile) {
    String sourceFilePath = context.getFilesDir().getAbsolutePath() + File.separator + "charon.log";
    File srcFile = new File(sourceFilePath);
    if (srcFile.exists()) {
      String destFolderPath = context.getFilesDir().getAbsolutePath() + File.separator;
      archiveRecursively(sourceFilePath, destFolderPath, fileName, compressFile);
    } 
  }
  
  // A missing source is thrown; a destination that cannot be opened is only printed.
  public static void copyFile(File source, File dest) throws IOException {
    FileChannel inChannel = null;
    FileChannel outChannel = null;
    try {
      // Missing parent folders and the destination are created first; the output stream truncates,
      // so the copy replaces any earlier content.
      if (dest.getParentFile() != null && !dest.getParentFile().exists())
        dest.getParentFile().mkdirs(); 
      if (!dest.exists())
        dest.createNewFile(); 
      inChannel = (new FileInputStream(source)).getChannel();
      try {
        outChannel = (new FileOutputStream(dest)).getChannel();
        // Transfers the whole input, from position 0 up to its current size.
        outChannel.transferFrom(inChannel, 0L, inChannel.size());
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      } 
    } finally {
      if (inChannel != null)
        inChannel.close(); 
      if (outChannel != null)
        outChannel.close(); 
    } 
  }
  
  public static void archiveRecursively(final String src, final String dest, String charon_file_name, boolean isCompressionEnabled) {
    try {
      File source = new File(src);
      String newFileName = source.getName();
      // Renames by substitution and turns spaces into underscores, so "charon.log" with the name
      // "versa_sase_app.log1" lands at dest/versa_sase_app.log1.
      newFileName = newFileName.replace("charon.log", charon_file_name);
      File destination = new File(dest, newFileName.replace(" ", "_"));
      if (source.isDirectory()) {
        String[] files = source.list();
        if (files != null) {
          for (String fileName : files)
            archiveRecursively((new File(source, fileName)).getPath(), destination.getPath(), charon_file_name, isCompressionEnabled); 
        } else {
          AppLogger.error("LoggerUtils", "No files in the src directory and files array is NULL");
        } 
      } else {
        copyFile(source, destination);
      } 
      if (isCompressionEnabled) {
        // Paths here are dest plus the name with no separator added, so dest must end with one, as
        // archiveCharonLog supplies.
        gzipFile(dest + charon_file_name, dest + charon_file_name + ".gz");
        File originalFile = new File(dest + charon_file_name);
        if (originalFile.exists())
          originalFile.delete(); 
        // The long byte count divided by 1024 is turned into an int through its string form; a
        // 3072-byte archive logs 3.
        int fileSizeGzip = Integer.parseInt(String.valueOf((new File(dest + charon_file_name + ".gz").length() / 1024L)));
        AppLogger.debugAtLevel2("LoggerUtils", "Initial Gz file size : " + fileSizeGzip + "MB");
      } 
    } catch (Exception e) {
      // Every failure, including the rethrown gzip error, is only logged, so rotateLog still goes
      // on to delete charon.log.
      AppLogger.error("LoggerUtils", e.getMessage());
    } 
  }
  
  public static void dumpDeviceInfo(Context context, Activity activity) {
    BufferedWriter bufferedWriter = null;
    File logDeviceInfoFile = null;
    String folderPath = context.getFilesDir().getAbsolutePath() + File.separator + "DeviceInfo.txt";
    logDeviceInfoFile = new File(folderPath);
    try {
      // FileWriter without append overwrites DeviceInfo.txt; each entry from
      // DeviceInfo.getDeviceInfo becomes one line.
      bufferedWriter = new BufferedWriter(new FileWriter(logDeviceInfoFile), 1024);
      ArrayList<String> deviceInfo = DeviceInfo.getDeviceInfo(activity);
      for (String str : deviceInfo) {
        bufferedWriter.write(str);
        bufferedWriter.append("\n");
      } 
      bufferedWriter.close();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Closes again on the error path; closing a BufferedWriter that is already closed has no
      // effect.
      if (bufferedWriter != null)
        try {
          bufferedWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    } 
  }
  
  public static void dumpEnterpriseDetails(Context context) {
    BufferedWriter bufferedWriter = null;
    File logEnterpriseFile = null;
    String folderPath = context.getFilesDir().getAbsolutePath() + File.separator + "Enterprise.txt";
    EnterpriseDao enterpriseDao = new EnterpriseDao(context);
    List<String> enterpriseNames = enterpriseDao.getEnterpriseNames();
    // With no enterprise names nothing is written, and any earlier Enterprise.txt is left as it
    // was.
    if (!enterpriseNames.isEmpty())
      try {
        logEnterpriseFile = new File(folderPath);
        bufferedWriter = new BufferedWriter(new FileWriter(logEnterpriseFile), 1024);
        bufferedWriter.write("***************** Enterprise Details ***************** Count " + enterpriseNames.size());
        bufferedWriter.append("\n\n");
        for (String enterprise : enterpriseNames) {
          Enterprise enterprise_info = enterpriseDao.getEnterprise(enterprise);
          // Entries the DAO cannot find, or whose name is empty, are skipped, though the header
          // count includes them.
          if (enterprise_info != null && !TextUtils.isEmpty(enterprise_info.getEnterpriseName())) {
            bufferedWriter.write("***************** Enterprise Name: " + enterprise + " *****************");
            bufferedWriter.append("\n\n");
            // Mask the password before dumping
            enterprise_info.getUser().setPassword("-");
            Gson gson = new Gson();
            bufferedWriter.write(gson.toJson(enterprise_info, Enterprise.class));
            bufferedWriter.append("\n\n");
            bufferedWriter.append("\n\n");
          } 
        } 
        bufferedWriter.write("");
        bufferedWriter.write("***************** Enterprise Details Ends *****************");
        // When no VPN is connected the VPN manager is initialised first, before its profiles are
        // read for the second section.
        if (!SaseApplication.isVpnConnected())
          SaseApplication.initVpnManager(); 
        List<VpnProfile> vpnProfiles = SaseApplication.getVpnManager().getAllVpnProfiles();
        if (vpnProfiles != null && vpnProfiles.size() > 0) {
          bufferedWriter.append("\n\n");
          bufferedWriter.write("*****************  VPN Profile Database Dump *****************");
          bufferedWriter.append("\n\n");
          for (VpnProfile vpnProfile : vpnProfiles) {
            Gson gson = new Gson();
            bufferedWriter.write(gson.toJson(vpnProfile, VpnProfile.class));
            bufferedWriter.append("\n\n");
          } 
          bufferedWriter.write("*****************  VPN Profile Database Dump Ends *****************");
        } 
        bufferedWriter.close();
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (bufferedWriter != null)
          try {
            bufferedWriter.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
      }  
  }
  
  /**
   * Moves one archive up a slot: the .gz named by logFileName1 is unpacked to logFileName2, which
   * archiveFile gzips as logFileName.gz while deleting the plain file and the old .gz. For example
   * ("versa_sase_app.log3", "versa_sase_app.log2.gz", "versa_sase_app.log2") turns log2.gz into
   * log3.gz.
   */
  private static void decompressAndArchive(Context context, String logFileName, String logFileName1, String logFileName2) {
    gunzipFile(context.getFilesDir().getAbsolutePath() + File.separator + logFileName1, context.getFilesDir().getAbsolutePath() + File.separator + logFileName2);
    archiveFile(context, logFileName, logFileName2);
  }
  
  private static void gunzipFile(String inputFilePath, String outputFilePath) {
    try (FileInputStream fileInputStream = new FileInputStream(inputFilePath);
         GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
         FileOutputStream outputStream = new FileOutputStream(outputFilePath)) {
      byte[] buffer = new byte[1024];
      int bytes;
      while ((bytes = gzipInputStream.read(buffer)) != -1)
        outputStream.write(buffer, 0, bytes); 
      outputStream.close();
      gzipInputStream.close();
    } catch (IOException e) {
      // A failure is only logged; the caller still calls archiveFile, which does nothing when the
      // unpacked file was never created.
      AppLogger.error("LoggerUtils", e.getMessage());
    } 
  }
  
  public static boolean isLogSizeExceeded(Context context) {
    // Limit in whole megabytes: 2 by default, 5 for the "Medium" level name and 8 for "High".
    long MAX_FILE_SIZE = 2L;
    String logLevel = TroubleshootActivity.toLogLevelName(SaseApplication.getPreferenceStore().getString("pref_log_level", "1"));
    if (!TextUtils.isEmpty(logLevel))
      if (logLevel.equalsIgnoreCase("High")) {
        MAX_FILE_SIZE = 8L;
      } else if (logLevel.equalsIgnoreCase("Medium")) {
        MAX_FILE_SIZE = 5L;
      }  
    // Integer division by 1048576 floors the size, so a 2.9 MB log counts as 2 and already meets
    // the default limit of 2.
    int fileSizeInMB = Integer.parseInt(String.valueOf((new File(context.getFilesDir().getAbsolutePath() + File.separator + "charon.log").length() / 1048576L)));
    AppLogger.debugAtLevel2("LoggerUtils", "Charon File size:" + fileSizeInMB + " MB, Max File size limit: " + MAX_FILE_SIZE);
    return (fileSizeInMB >= MAX_FILE_SIZE);
  }
  
  // Shifts the archived logs up by one slot so that slot 1 is free for the current log
  public static String rotateLogFiles(Context context) {
    // Name for slot 1; rotateLog hands it to archiveCharonLog, which produces
    // versa_sase_app.log1.gz.
    String actualLogFileName = "versa_sase_app.log1";
    String logFile1 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log1.gz";
    String logFile2 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log2.gz";
    String logFile3 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log3.gz";
    String logFile4 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log4.gz";
    String logFile5 = context.getFilesDir().getAbsolutePath() + File.separator + "versa_sase_app.log5.gz";
    File file1 = new File(logFile1);
    File file2 = new File(logFile2);
    File file3 = new File(logFile3);
    File file4 = new File(logFile4);
    File file5 = new File(logFile5);
    // Slots are moved from the highest downward so each target is empty before it is filled; with
    // log1 to log3 present the order is 3 to 4, 2 to 3, then 1 to 2.
    if (file5.exists()) {
      // A full set drops the oldest archive to make room.
      file5.delete();
      if (file4.exists()) {
        decompressAndArchive(context, "versa_sase_app.log5", "versa_sase_app.log4.gz", "versa_sase_app.log4");
        if (file3.exists()) {
          decompressAndArchive(context, "versa_sase_app.log4", "versa_sase_app.log3.gz", "versa_sase_app.log3");
          if (file2.exists())
            shiftLogs(context, file1); 
        } 
      } else if (file1.exists()) {
        decompressAndArchive(context, "versa_sase_app.log2", "versa_sase_app.log1.gz", "versa_sase_app.log1");
      } 
    } else if (file4.exists()) {
      decompressAndArchive(context, "versa_sase_app.log5", "versa_sase_app.log4.gz", "versa_sase_app.log4");
      if (file3.exists()) {
        decompressAndArchive(context, "versa_sase_app.log4", "versa_sase_app.log3.gz", "versa_sase_app.log3");
        if (file2.exists())
          shiftLogs(context, file1); 
      } 
    } else if (file3.exists()) {
      decompressAndArchive(context, "versa_sase_app.log4", "versa_sase_app.log3.gz", "versa_sase_app.log3");
      if (file2.exists()) {
        shiftLogs(context, file1);
      } else if (file1.exists()) {
        decompressAndArchive(context, "versa_sase_app.log2", "versa_sase_app.log1.gz", "versa_sase_app.log1");
      } 
    } else if (file2.exists()) {
      shiftLogs(context, file1);
    } else if (file1.exists()) {
      decompressAndArchive(context, "versa_sase_app.log2", "versa_sase_app.log1.gz", "versa_sase_app.log1");
    } 
    return actualLogFileName;
  }
  
  /**
   * Works like archiveRecursively with compression always on, but also deletes originalFileName
   * and originalFileName.gz from dest; moving log2 into log3 leaves only versa_sase_app.log3.gz.
   */
  public static void archiveRecursivelyAndGzip(String src, String dest, String log_file_name, String originalFileName) {
    try {
      File source = new File(src);
      String newFileName = source.getName();
      newFileName = newFileName.replace(originalFileName, log_file_name);
      File destination = new File(dest, newFileName.replace(" ", "_"));
      if (source.isDirectory()) {
        String[] files = source.list();
        if (files != null) {
          for (String fileName : files)
            archiveRecursivelyAndGzip((new File(source, fileName)).getPath(), destination.getPath(), log_file_name, originalFileName); 
        } else {
          AppLogger.error("LoggerUtils", "No files in the src directory and files array is NULL");
        } 
      } else {
        copyFile(source, destination);
      } 
      // As in archiveRecursively, dest must end with a separator because names are appended to it
      // directly.
      gzipFile(dest + log_file_name, dest + log_file_name + ".gz");
      File decompressedFile = new File(dest + log_file_name);
      if (decompressedFile.exists())
        decompressedFile.delete(); 
      File sourceOriginalFile = new File(dest + originalFileName);
      if (sourceOriginalFile.exists())
        sourceOriginalFile.delete(); 
      File sourceOriginalFileGz = new File(dest + originalFileName + ".gz");
      if (sourceOriginalFileGz.exists())
        sourceOriginalFileGz.delete(); 
      int fileSizeGzip = Integer.parseInt(String.valueOf((new File(dest + log_file_name + ".gz").length() / 1024L)));
      AppLogger.debugAtLevel2("LoggerUtils", " New Gz file size : " + fileSizeGzip + "MB");
    } catch (Exception e) {
      AppLogger.error("LoggerUtils", "" + e.getMessage());
    } 
  }
  
  /**
   * Moves slot 2 into slot 3, then slot 1 into slot 2 if log1.gz exists at that point.
   */
  private static void shiftLogs(Context context, File file1) {
    decompressAndArchive(context, "versa_sase_app.log3", "versa_sase_app.log2.gz", "versa_sase_app.log2");
    if (file1.exists())
      decompressAndArchive(context, "versa_sase_app.log2", "versa_sase_app.log1.gz", "versa_sase_app.log1"); 
  }
  
  public static void rotateLog(Context context) {
    AppLogger.debug("LoggerUtils", "rotateLog called");
    // Rotation happens only once the size limit is reached; the archives are shifted before
    // charon.log is written into slot 1, and the live log is deleted last.
    if (isLogSizeExceeded(context)) {
      String actualLogFile = rotateLogFiles(context);
      archiveCharonLog(context, actualLogFile, true);
      AppLogger.debugAtLevel2("LoggerUtils", "Clear charon original file");
      deleteLogFile(context);
    } 
  }
}
