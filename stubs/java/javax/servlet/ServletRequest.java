/*
 * Stand-in for the Java Servlet API 1.0 (javax.servlet), which the filer's JVM
 * supplies; only the members this code calls or implements.
 */
package javax.servlet;

import java.io.IOException;
import java.util.Enumeration;

public interface ServletRequest {
	public int getContentLength();

	public String getContentType();

	public String getProtocol();

	public String getScheme();

	public String getServerName();

	public int getServerPort();

	public String getRemoteAddr();

	public String getRemoteHost();

	public String getRealPath(String path);

	public ServletInputStream getInputStream() throws IOException;

	public String getParameter(String name);

	public Enumeration getParameterNames();
}
