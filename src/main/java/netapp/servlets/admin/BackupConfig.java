/*
 * Saves, lists, deletes and restores zip archives of configuration files kept in the backup
 * directory, through an HTML admin page. service writes the shared header, picks one handler from
 * the cmd parameter, then writes the footer, and every handler writes into the same response
 * stream. File names taken from requests go through backupFilepath, which keeps only their last
 * path component and joins it to the backup directory. A backup zips each listed file that exists,
 * and a restore unzips an archive into "/" through UploadUtil.
 */
package netapp.servlets.admin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.servlet.NetappResponse;

/*
 * Servlet for configuration backup administration
 */

public class BackupConfig extends NetAppServlet {

  public String getServletInfo() {
    return "BackupConfig Servlet";
  }

  /**
   * The content type is set before anything is written to the stream. Any exception from a handler
   * is printed and reported as a 500 error carrying its message.
   */
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      ServletOutputStream out = resp.getOutputStream();
      resp.setContentType("text/html");
  
      print_html_header(out);
  
      String cmd = req.getParameter("cmd");
      // A missing cmd becomes empty, so the equals checks below never see null and the request
      // falls through to the menu.
      if (cmd == null) cmd = "";
  
      if (cmd.equals("backup"))
        dobackup(req, resp, out);
      else if (cmd.equals("list"))
        dolist(req, resp, out);
      else if (cmd.equals("delete"))
        dodelete(req, resp, out);
      else if (cmd.equals("restore"))
        dorestore(req, resp, out);
      else
        dodefault(req, resp, out);
  
      print_html_footer(out);
    } catch (Exception e) { e.printStackTrace(); resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage()); }
    
  }
  /**
   * The links are relative URLs built from the servlet package prefix, so with the default prefix
   * the first one targets "netapp.servlets.admin.BackupConfig?cmd=backup".
   */
  public void dodefault(HttpServletRequest req, HttpServletResponse resp, ServletOutputStream out) 
    throws ServletException, IOException {
    out.println("<p>Configuration Backup Menu");
    out.println("<p><a href=" + Parameters.servletspkg + "BackupConfig?cmd=backup>" +
                  "Save a Backup " + "of the current Filer configuration</a>");
    out.println("<p><a href=" + Parameters.servletspkg + "BackupConfig?cmd=list>" +
                  "List the available " + "configuration Backups</a>");
  }
  
  /**
   * Creates the backup directory if it is absent, then writes one table row per stored file name
   * with restore and delete links that send the name back as the file parameter.
   */
  public void dolist(HttpServletRequest req, HttpServletResponse resp, ServletOutputStream out) 
    throws ServletException, IOException {
    File backupdirF = new File(Parameters.backupDir);
    if (backupdirF.exists() == false) backupdirF.mkdir();
    String[] files = backupdirF.list();
    out.println("<h2>Backup Configuration List</h2>");
    out.println("<b>Here are the configuration backups that are stored on the Filer.<p>");
  
    out.println("<hr>");
    out.println("<table border=0>");
    for (int i = 0; i < files.length; i++) {
      out.println("<tr>" );
      // The name is HTML-escaped for display but URL-encoded for the link, where getParameter
      // decodes it again in dorestore and dodelete.
      out.println("<td><p>" + NetappResponse.escapeHtml(files[i]) + "</td>");
      out.println("<td width=50>" + "</td>");
      out.println("<td><a href=" + Parameters.servletspkg + "BackupConfig?cmd=restore&file=" + URLEncoder.encode(files[i]) + ">Restore this backup" + "</a></td>");
      out.println("<td width=50>" + "</td>");
      out.println("<td><a href=" + Parameters.servletspkg + "BackupConfig?cmd=delete&file=" + URLEncoder.encode(files[i]) + ">Delete this backup" + "</a></td>");
      out.println("</tr>");
    }
    out.println("</table>");
    out.println("<hr>");
    out.println("<p><a href=" + Parameters.mainmenu + ">Return to the Servlets menu</a>");
  }
  
  public void dodelete(HttpServletRequest req, HttpServletResponse resp, ServletOutputStream out) 
    throws ServletException, IOException {
    String file = req.getParameter("file");
    if (file == null || file.equals("")) {
      out.println("<p><b>You must specify a file!");
      return;
    }
    // The request value is reduced to its last path component before deletion.
    file = backupFilepath(file);
    File filef = new File(file);
  
    // The boolean result of delete is ignored, so a name that matches no file changes nothing and
    // the refreshed list is shown either way.
    filef.delete();
    dolist(req, resp, out);
  }
  
  /**
   * Keeps only the text after the last File.separator. With "/" as separator, "a/b/c.zip" becomes
   * "c.zip", a name ending in "/" becomes "bogus", and a name without a separator is returned
   * unchanged.
   */
  public static String spoofCheck(String file) {
      int pos = file.lastIndexOf(File.separator);
    if (pos >= 0 ) {
          if (pos == file.length() - 1) file = "bogus";
          else file = file.substring(pos + 1);
    }
    return file;
  }
  
  /**
   * With the default directory and "/" as separator, "x/backup.1" maps to "/etc/backups/backup.1".
   */
  public static String backupFilepath(String file) {
    file = spoofCheck(file);
    return "" + Parameters.backupDir + File.separator + file;
  }
  
  /**
   * Echoes the name as given but extracts the archive at the reduced path. The destination "/"
   * matches doBackup, whose entry names drop the leading slash. It then offers a form that calls
   * the Api servlet with api=/util/reboot.
   */
  public void dorestore(HttpServletRequest req, HttpServletResponse resp, ServletOutputStream out) 
    throws ServletException, IOException {
    String file = req.getParameter("file");
    if (file == null || file.equals("")) {
      out.println("<p><b>You must specify a file!");
      return;
    }
    String backupfile = backupFilepath(file);
    out.println("<h1>Restoring a Configuration Backup</h1>");
    out.println("<p><b>The backup configuration (" + NetappResponse.escapeHtml(file) + ") containing these files...<br><dd>");
    UploadUtil.unzipit(backupfile, out, "/");
    out.println("</dd>" + "<p><b>has been restore!  You can now reboot the filer in order to run with this configuration.  You can reboot by pressing the button below.");
    out.println("<p><form action=" + Parameters.servletspkg + "Api><input type=hidden name=api value=/util/reboot><input type=submit value=Reboot></form>");
  
    out.println("<p>or you can <a href=" + Parameters.mainmenu + ">Return to the Servlets menu</a>");
  }
  
  /**
   * Yields "backup." followed by year.month.day_hour:minute:second_zone for the current time.
   */
  public static String newBackupName() {
    DateFormat date = new SimpleDateFormat("yyyy.MM.dd_HH:mm:ss_z");
    return "backup." + date.format(new Date());
  }
  /**
   * The file parameter is optional, and a timestamped name is used when it is absent or empty.
   */
  public void dobackup(HttpServletRequest req, HttpServletResponse resp, ServletOutputStream out) 
    throws ServletException, IOException {
    String file = req.getParameter("file");
    if (file == null || file.equals("")) {
      file = newBackupName();
    }
    String backupfile = backupFilepath(file);
  
    File backupdirF = new File(Parameters.backupDir);
    // The directory must exist before FileOutputStream opens a file inside it.
    if (backupdirF.exists() == false) backupdirF.mkdir();
    out.println("<p><h2>The following configuration files are now being backed up...</h2>");
    try {
      // Failures while archiving are shown inline instead of aborting the page, so the backup name
      // is still printed after a partial archive.
      doBackup(backupfile, out);
    } catch (Exception e) {
        out.println("Exception e=" + NetappResponse.escapeHtml(e.getMessage()));
      }
    out.println("<p><h2>The name of the backup is:" + NetappResponse.escapeHtml(file) + "</h2>");
  
    out.println("<p><a href=" + Parameters.mainmenu + ">Return to the Servlets menu</a>");
  }
    	/*
     *  Do the work of backup up the files.
     */
  static void doBackup(String backupfile , ServletOutputStream out) throws IOException {
    FileOutputStream dest = new FileOutputStream(backupfile );
    ZipOutputStream zipOut = new ZipOutputStream(dest);
    try {
  
    for(int i = 0; i < Parameters.backupFiles.length; i++) {
      String file = Parameters.backupFiles[i];
      File f = new File(file);
      // Listed files that do not exist are skipped silently. The out parameter may be null, which
      // suppresses the listing.
      if (f.exists()) {
        if (out != null)
          out.println("<br>" + file);
        // Drops the first character, the leading slash, so "/etc/rc" is stored as the entry
        // "etc/rc".
        ZipEntry entry = new ZipEntry(file.substring(1));
        zipOut.putNextEntry(entry);
        InputStream in = new FileInputStream(file);
        byte[] buf = new byte[4096];
        int len;
        try {
        // read returns -1 at end of file, which ends the copy. The inner finally closes the input
        // even when a write fails.
        while((len = in.read(buf)) >= 0) {
          zipOut.write(buf, 0, len);
        }
        } finally {
          in.close();
        }
        zipOut.closeEntry();
      }
    }
    // finish writes the zip directory. The outer finally closes zipOut, which also closes the
    // underlying file stream.
    zipOut.finish();
    } finally {
      zipOut.close();
    }
  }
}
