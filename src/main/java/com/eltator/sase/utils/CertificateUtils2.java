/*
 * Shows an X509 certificate as an HTML fragment and saves it as a PEM .crt file in a folder under
 * the public Downloads directory. toHtml joins subject, serial, issuer, validity and fingerprint
 * blocks, each label followed by "<br/>" and its value. The fingerprints are digests of the DER
 * encoding, shown as colon-separated uppercase hex. saveCertificate names the file after the
 * subject CN and checks that the path stays inside the folder. It writes the Base64 body wrapped
 * at 64 characters between BEGIN and END lines, then reports the outcome to the listener set
 * through setListener.
 */
package com.eltator.sase.utils;

import android.net.http.SslCertificate;
import android.os.Environment;

import com.verizon.trustedconnection.R;
import com.eltator.sase.SaseApplication;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CertificateUtils2 {
  /**
   * Optional; while null, saveCertificate still writes the file but reports nothing.
   */
  CertificateCallback listener;
  
  public static String toHex(byte[] bytes) {
    char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    StringBuffer sb = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      // Each byte becomes two lowercase digits, high nibble first; the masks drop sign extension,
      // so byte -1 (0xFF) gives "ff".
      sb.append(hexChars[(bytes[i] & 0xf0) >> 4]);
      sb.append(hexChars[bytes[i] & 0xf]);
    } 
    return sb.toString();
  }
  
  // Standard Base64 encoding with '=' padding.
  public static String toBase64(byte[] bytes) {
    StringBuilder sb = new StringBuilder();
    int padding = 0;
    for (int i = 0; i < bytes.length; i += 3) {
      // Packs up to three bytes into a 24-bit group; only the final group can be short, and each
      // missing byte adds one padding. For the bytes 0x4D 0x61 the group is 0x4D6100, three
      // characters "TWE" are emitted and one '=' follows, giving "TWE=".
      int bits = (bytes[i] & 0xFF) << 16 & 0xFFFFFF;
      if (i + 1 < bytes.length) {
        bits |= (bytes[i + 1] & 0xFF) << 8;
      } else {
        padding++;
      } 
      if (i + 2 < bytes.length) {
        bits |= bytes[i + 2] & 0xFF;
      } else {
        padding++;
      } 
      for (int j = 0; j < 4 - padding; j++) {
        // Reads the top six bits of the group, then shifts left so the next six move up; the mask
        // ignores bits pushed past bit 24.
        int c = (bits & 0xFC0000) >> 18;
        sb.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(c));
        bits <<= 6;
      } 
    } 
    for (int k = 0; k < padding; k++)
      sb.append("="); 
    return sb.toString();
  }
  
  public static String getCertificatesFolderName() {
    String appName = SaseApplication.getAppContext().getString(R.string.app_name);
    // Spaces are removed from the app name, so "My App" gives "MyAppCertificates".
    return appName.replace(" ", "") + "Certificates";
  }
  
  public static String getCertificatesDirectory() {
    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + getCertificatesFolderName();
  }
  
  public static String getFingerprints(X509Certificate cert) {
    // SHA-256 comes before SHA-1; an unavailable digest leaves an empty value after its label.
    String fingerprints = "SHA-256 Fingerprint:<br/>" + getFingerprint(cert, "SHA-256") + "<br/><br/>";
    fingerprints += "SHA-1 Fingerprint:<br/>" + getFingerprint(cert, "SHA-1");
    return fingerprints;
  }
  
  public static String getIssuerInfo(SslCertificate cert) {
    String issuerInfo = "Common Name:<br/>" + cert.getIssuedBy().getCName() + "<br/><br/>";
    issuerInfo += "Organisation:<br/>" + cert.getIssuedBy().getOName() + "<br/><br/>";
    issuerInfo += "Organisational Unit:<br/>" + cert.getIssuedBy().getUName() + "<br/><br/>";
    return issuerInfo;
  }
  
  public static String getSubjectInfo(SslCertificate cert) {
    String subjectInfo = "Common Name:<br/>" + cert.getIssuedTo().getCName() + "<br/><br/>";
    subjectInfo += "Organisation:<br/>" + cert.getIssuedTo().getOName() + "<br/><br/>";
    subjectInfo += "Organisational Unit:<br/>" + cert.getIssuedTo().getUName() + "<br/><br/>";
    return subjectInfo;
  }
  
  private static String getSerialNumberText(X509Certificate cert) {
    String serialNumber = cert.getSerialNumber().toString(16).toUpperCase();
    // Adds a colon after every pair except the final one: "1A2B3C" becomes "1A:2B:3C", and an odd
    // length like "ABC" gives "AB:C".
    serialNumber = serialNumber.replaceAll("..(?!$)", "$0:");
    serialNumber = serialNumber + "<br/><br/>";
    return serialNumber;
  }
  
  private static String getFingerprint(final X509Certificate cert, final String digest) {
    try {
      MessageDigest md = MessageDigest.getInstance(digest);
      // The digest covers the DER bytes of the whole certificate; either failure is printed and
      // yields an empty string.
      md.update(cert.getEncoded());
      String fingerprint = toHex(md.digest()).toUpperCase();
      fingerprint = fingerprint.replaceAll("..(?!$)", "$0:");
      return fingerprint;
    } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
      e.printStackTrace();
      return "";
    } 
  }
  
  public static String getValidityText(X509Certificate cert) {
    DateFormat dateFormat = new SimpleDateFormat("dd-MMM-yyyy");
    String validity = "Issued on:<br/>" + dateFormat.format(cert.getNotBefore()) + "<br/><br/>";
    validity += "Expires on:<br/>" + dateFormat.format(cert.getNotAfter()) + "<br/><br/>";
    return validity;
  }
  
  public static String toHtml(X509Certificate x509Certificate) {
    // SslCertificate supplies the CN, O and OU names of subject and issuer; serial, validity and
    // fingerprints are read from the X509 object directly.
    SslCertificate cert = new SslCertificate(x509Certificate);
    String text = "<p>";
    text = text + "<b>Issued to:</b><br/><br/>" + getSubjectInfo(cert);
    text = text + "Serial Number:<br/>" + getSerialNumberText(x509Certificate) + "<br/>";
    text = text + "<b>Issued By:</b><br/><br/>" + getIssuerInfo(cert) + "<br/>";
    text = text + "<b>Validity:</b><br/><br/>" + getValidityText(x509Certificate) + "<br/>";
    text = text + "<b>Fingerprints:</b><br/><br/>" + getFingerprints(x509Certificate);
    text = text + "</p>";
    return text;
  }
  
  private String getFileName(X509Certificate cert) {
    // Takes the first CN= value up to a comma and strips "*.", so "CN=*.example.com" gives
    // "example.com.crt"; without a CN the result is null.
    Pattern pattern = Pattern.compile("CN=([^\\,]*)");
    Matcher matcher = pattern.matcher(cert.getSubjectDN().getName());
    String name = matcher.find() ? matcher.group(1) : null;
    if (name != null)
      name = name.replace("*.", ""); 
    return (name != null) ? (name = name + ".crt") : null;
  }
  
  public void saveCertificate(int statusCode, X509Certificate cert) {
    String folderPath = getCertificatesDirectory();
    String fileName = getFileName(cert);
    File dir = new File(folderPath);
    // The folder is created before the name check, so it exists even when no CN was found; in that
    // case neither callback runs.
    dir.mkdirs();
    if (fileName != null) {
      String filePath = folderPath + File.separator + fileName;
      try {
        // A name that resolves outside the folder, such as one containing "../", throws here and
        // is reported through onError.
        if (!isInsideDirectory(dir, new File(filePath)))
          throw new IOException("Invalid certificate file name: " + fileName);
        String text = "";
        text = text + "-----BEGIN CERTIFICATE-----\n";
        text = text + toBase64(cert.getEncoded()).replaceAll("(.{64})", "$1\n");
        text = text + "\n-----END CERTIFICATE-----\n";
        FileUtils.writeFile(text, filePath);
        if (this.listener != null)
          this.listener.onSuccess(statusCode, fileName); 
      } catch (Exception e) {
        AppLogger.error("CertificateUtils", e.getMessage());
        if (this.listener != null)
          this.listener.onError(statusCode, fileName); 
      } 
    } 
  }
  
  private static boolean isInsideDirectory(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    String target = file.getCanonicalPath();
    // Appending the separator keeps a sibling such as ".../XCertificatesOld" from passing as
    // inside ".../XCertificates"; canonical paths resolve ".." first.
    return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
  }
  
  public void setListener(CertificateCallback listener) {
    this.listener = listener;
  }
  
  /**
   * Both calls pass the caller's statusCode back unchanged together with the derived .crt name.
   */
  public interface CertificateCallback {
    void onSuccess(int statusCode, String fileName);
    
    void onError(int statusCode, String fileName);
  }
}
