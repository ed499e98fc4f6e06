/*
 * Turns an init-argument string into servlet parameters. Commas are first changed to newlines,
 * then each line is split at its first '='. Lines without '=' are skipped, and a later duplicate
 * key replaces an earlier one. For example, "a=1,b=x=y" gives a→"1" and b→"x=y". A value cannot
 * itself contain a comma, since every comma starts a new pair. A null argument string leaves the
 * parameter set empty.
 */
package netapp.servlet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

//
// servlet configuration; init arguments come as a comma-separated
// list of key=value pairs.
//

class NetappServletConfig implements ServletConfig
{
  private Properties servletProperties = new Properties();
  private ServletContext context;
  private String servletName;

  NetappServletConfig(ServletContext c, String servlet, String argstring) { 
    context = c; 
    servletName = servlet;

    if (argstring != null) {
      // split the arguments at the commas
      argstring = argstring.replace (',', '\n');

      // now parse it into key/value pairs
      StringReader s = new StringReader(argstring);
      BufferedReader br = new BufferedReader(s);
      String line;
      String key;
      String value;
      int index;
      try {
        while ((line = br.readLine()) != null) {
          index = line.indexOf("=");
          if (index != -1) {
            key = line.substring(0,index);
            value = line.substring(index+1,line.length());
            if ( key != null && value != null)
              servletProperties.put(key, value);
          }
        }
      } catch (IOException ex) {
        context.log("Cannot read initial arguments for servlet " + servlet);
      } 
    }
  }

  public ServletContext getServletContext() { 
    return context; 
  }
  public String getInitParameter(String param) { 
    return (String) servletProperties.get(param); 
  }
  public Enumeration getInitParameterNames() { 
    return servletProperties.propertyNames(); 
  }
}
