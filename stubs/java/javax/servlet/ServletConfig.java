/*
 * Stand-in for the Java Servlet API 1.0 (javax.servlet), which the filer's JVM
 * supplies; only the members this code calls or implements.
 */
package javax.servlet;

import java.util.Enumeration;

public interface ServletConfig {
	public ServletContext getServletContext();

	public String getInitParameter(String name);

	public Enumeration getInitParameterNames();
}
