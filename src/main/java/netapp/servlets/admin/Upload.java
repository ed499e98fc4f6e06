/*
 * Stores one uploaded file through UploadUtil.uploadIncoming and answers in API format rather than
 * HTML.
 */
package netapp.servlets.admin;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.Pairs;

/*
 * Servlet that stores an uploaded file and reports the status in API format
 */

public class Upload extends NetAppServlet {

  public String getServletInfo() {
    return "Upload Servlet";
  }
  public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    Pairs out = new Pairs();
    String error = null;
    try {
      new UploadUtil().uploadIncoming(req);
    } catch (Exception e) {
      e.printStackTrace();
      error = e.getMessage();
    }
  
    // A non-null error yields status nak with the message under error. Otherwise the status is
    // ack.
    if (error != null) {
      out.set("error", error);
      out.set("status", "nak");
    } else {
      out.set("status", "ack");
    }
    print_api_output(resp, out);
  }

}
