/*
 * Stand-in for the Java Servlet API 1.0 (javax.servlet), which the filer's JVM
 * supplies; only the members this code calls or implements.
 */
package javax.servlet;

import java.io.IOException;

public interface Servlet {
	public void init(ServletConfig config) throws ServletException;

	public ServletConfig getServletConfig();

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException;

	public String getServletInfo();

	public void destroy();
}
