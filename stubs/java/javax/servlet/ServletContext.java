/*
 * Stand-in for the Java Servlet API 1.0 (javax.servlet), which the filer's JVM
 * supplies; only the members this code calls or implements.
 */
package javax.servlet;

import java.util.Enumeration;

public interface ServletContext {
	public Servlet getServlet(String name) throws ServletException;

	public Enumeration getServlets();

	public void log(String msg);

	public String getRealPath(String path);

	public String getMimeType(String file);

	public String getServerInfo();

	public Object getAttribute(String name);
}
