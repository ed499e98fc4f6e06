/*
 * Stores an uploaded zip in the incoming directory, then extracts it into "/" and lists each
 * extracted name on an HTML page.
 */
package netapp.servlets.admin;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * Servlet that stores an uploaded zip file and unpacks it
 */

public class UploadUnpack  extends NetAppServlet {

  public String getServletInfo() {
    return "UploadUnpack Servlet";
  }

  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    try {
      // The upload runs before the output stream is taken, so a failed upload goes straight to the
      // 500 error without a partial page.
      String zipfile = new UploadUtil().uploadIncoming(req);
      ServletOutputStream out = resp.getOutputStream();
      resp.setContentType("text/html");
  
      print_html_header(out);
      out.println("<h2>Unpacking " + zipfile + " ...</h2><p>");
  
      // Do the work
      Vector filenames = UploadUtil.unzipit(zipfile, out, "/");
  
      // UploadUtil.unzipit returns an empty Vector when nothing was extracted, which is reported
      // as a likely non-zip upload.
      if (filenames.size() == 0)
        out.println("No files found!?  Is that really a zip file?");
  
      out.println("<h2>Done!</h2>");
      out.println("<p><a href=" + Parameters.mainmenu + ">Return to the Servlets menu</a>");
      print_html_footer(out);
    } catch (Exception e) { e.printStackTrace(); resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage()); }
    
  }
}
