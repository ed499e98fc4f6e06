/*
 * Stand-in for the Java Servlet API 1.0 (javax.servlet.http), which the filer's
 * JVM supplies; only the members this code calls or implements.
 */
package javax.servlet.http;

import javax.servlet.ServletRequest;

public interface HttpServletRequest extends ServletRequest {
	public String getMethod();

	public String getRequestURI();

	public String getServletPath();

	public String getPathInfo();

	public String getPathTranslated();

	public String getQueryString();

	public String getRemoteUser();

	public String getAuthType();

	public String getHeader(String name);
}
