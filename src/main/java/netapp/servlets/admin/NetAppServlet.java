/*
 * Base class giving the admin servlets shared output helpers: an HTML header titled by
 * getServletInfo, a closing footer, and an API writer that sends a Pairs collection in encoded
 * form. isApi decides between HTML and API output from the output request parameter.
 */
package netapp.servlets.admin;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import netapp.util.Pairs;

abstract class NetAppServlet extends HttpServlet  {
  void print_html_header(ServletOutputStream out) throws IOException {
    out.println("<HTML>");
    out.println("<TITLE>" + getServletInfo() + "</TITLE>");
    out.println("<BODY BGCOLOR=\"#FFFFFF\">");
    out.println("<HEAD>");
    out.println("</HEAD>");
    out.println("<BODY>");
    out.println("<img src=\"/na_admin/header.gif\" border=0>");
  }
  
  void print_html_footer(ServletOutputStream out) throws IOException {
    out.println("</HTML>");
  }
  
  void print_api_output(HttpServletResponse resp, Pairs p) throws IOException {
    ServletOutputStream out = resp.getOutputStream();
    // The API content type is set before the encoded pairs are written.
    resp.setContentType("application/x-netapp-api");
    out.println(p.toEncodedString());
  }
  
  boolean isApi(HttpServletRequest req) {
    return isApi(req, false);
  }
  
  /**
   * "html" gives false and any other non-empty value gives true, so output=xml selects API mode.
   * An absent or empty value returns defaultValue.
   */
  boolean isApi(HttpServletRequest req, boolean defaultValue) {
      String output = req.getParameter("output");
      if (output != null && !output.equals("")) {
          if (output.equals("html"))
              return false;
          else
              return true;
      } else {
          return defaultValue;
      }
  }
}
