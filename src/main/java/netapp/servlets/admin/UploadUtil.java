/*
 * Parses a multipart upload body by hand into a file in the upload directory, and wraps UnZipIt
 * extraction with an HTML listing of names. uploadIncoming and readOneLine share the fields in,
 * sofar and contleng, so uploadIncoming must set them before any line is read. It takes the first
 * line as the boundary and reads the name and an optional crc32 from the second. It then skips
 * headers to the blank line and copies bytes up to the closing boundary.
 */
package netapp.servlets.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

import netapp.util.UnZipIt;

public class UploadUtil {
  private ServletOutputStream out;
  private InputStream in;
  /**
   * Count of body bytes consumed so far. Reading stops once it reaches contleng.
   */
  private int sofar;
  private int contleng;
  /**
   * Returns an empty array when the upload directory is missing or is not a directory, and logs
   * the second case.
   */
  public String[] filesUploaded() {
        File f = new File(Parameters.uploadDir);
        if (f.exists() == false) return new String[0];
      if (f.isDirectory() != true) {
    	  	System.err.println("Parameters.uploadDir=" + Parameters.uploadDir + " isn't a directory!");
    	  	return new String[0];
      }
      return f.list();
  }
  
  /**
   * Applies the same last-component reduction as backupFilepath, but under the upload directory.
   */
  public static String incomingPathOf(String file) {
    file = BackupConfig.spoofCheck(file);
    return  "" + Parameters.uploadDir + File.separator + file;
  }

  public String uploadIncoming(HttpServletRequest req) throws ServletException, IOException {
    File incomingF = new File(Parameters.uploadDir);
    if (incomingF.exists() == false) incomingF.mkdir();
  
    String savedFile = null;
  
    contleng = req.getContentLength();
    // A negative length means the request declared none, and every read below depends on knowing
    // where the body ends.
    if (contleng < 0) throw new ServletException("No content length");
    String error = null;
  
    try {
      in = req.getInputStream();
      sofar=0;
  
      String line = readOneLine();
      // Includes the line terminator, so "--XYZ\r\n" gives 7.
      int boundary_delim_len = line.length();
  
      line = readOneLine();
      String filename = "upfile";
      long expectedcrc32 = -1;
      String pat = "; name=\"";
      // From `form-data; name="f.zip"` this yields "f.zip". The line is then cut to what follows
      // the opening quote, so a crc32 attribute is found only if it comes after name.
      int pos = line.indexOf(pat);
      if (pos > 0) {
        line = line.substring(pos + pat.length());
        pos = line.indexOf("\"");
        if (pos > 0)
          filename = line.substring(0, pos);
      }
      boolean foundcrc = false;
      pat = "; crc32=\"";
      pos = line.indexOf(pat);
          if (pos > 0) {
        line = line.substring(pos + pat.length());
        pos = line.indexOf("\"");
        if (pos > 0) {
          line = line.substring(0, pos);
          // A non-numeric value throws NumberFormatException, which is not caught here.
          expectedcrc32 = Long.parseLong(line);
          foundcrc = true;
        }
      }
  
      // skip the remaining part headers up to the blank line
      while (true) {
        line = readOneLine();
        // An empty string means the body or its length ran out. A bare line terminator marks the
        // end of the part headers.
        if (line.length() == 0) break;
        if (line.equals("\n")) break;
        if (line.equals("\r\n")) break;
      }
      // leave the closing boundary out of the file contents
      contleng -= boundary_delim_len+2;
      contleng -= 2;
  
      byte[] buf = new byte[4096];
      int count;
  
      filename = incomingPathOf(filename);
  
      savedFile = filename;
      try {
        // Any earlier file of the same name is removed first. delete simply returns false when
        // none exists.
        new File(filename).delete();
      } catch (SecurityException e) {
        throw new ServletException("Unable to delete file=" + filename + " SecurityException=" + e.getMessage());
      }
      OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
      CRC32 checksum = new CRC32();
      try {
      while (true) {
        // Reads no more than the bytes left before the trailer, capped at the buffer size, so the
        // file ends just before the closing boundary.
        int total = contleng - sofar;
        if (total <= 0) break;
        if (total > buf.length) total = buf.length;
        count = in.read(buf, 0, total);
        if (count < 0) break;
        this.sofar += count;
        out.write(buf, 0, count);
        if (foundcrc)
          checksum.update(buf, 0, count);
      }
      out.flush();
      } finally {
        out.close();
      }
  
      // The checksum is compared only when the header supplied one.
      if (foundcrc && checksum.getValue() != expectedcrc32)
        error = "CRC mismatch, sent=" + expectedcrc32 + " computed=" + checksum.getValue();
    } catch (IOException e) {
      // I/O failures become an error message that is thrown below as a ServletException, so a path
      // is returned only on success.
      error = "Exception = " + e.getMessage();
    }
  
    if (error != null)
      throw new ServletException(error);
  
    return savedFile;
  }
  
  /**
   * Reads one byte at a time, casts each to a char and keeps the trailing newline. It stops at
   * contleng, and an IOException yields "".
   */
  private String  readOneLine() {
    StringBuffer line = new StringBuffer();
    try {
      while (sofar < contleng) {
        int x = in.read();
        if (x < 0) break;
        sofar++;
        line  = line.append((char) x);
        if (x == 0x0a) // if end of line
          break;
      }
    } catch (IOException e) {
        return "";
      }
    return line.toString();
  }
    
  /**
   * Delegates extraction to UnZipIt. A null out skips the HTML listing, and the returned Vector
   * holds the names either way.
   */
  public static Vector unzipit(String zipfile, ServletOutputStream out, String destDir) throws IOException {
    Vector filenames = UnZipIt.unzipit(zipfile, true, destDir);
    if (out != null) {
      Enumeration enume = filenames.elements();
      while(enume.hasMoreElements()) {
        String filename = (String) enume.nextElement();
        out.println("<br>" + filename);
      }
    }
    return filenames;
  }
}
