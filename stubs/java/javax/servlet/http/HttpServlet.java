/*
 * Stand-in for the Java Servlet API 1.0 (javax.servlet.http), which the filer's
 * JVM supplies; only the members this code calls or implements.
 */
package javax.servlet.http;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/*
 * An HTTP servlet answers every request in its service(HttpServletRequest,
 * HttpServletResponse).
 */
public abstract class HttpServlet implements Servlet {
	private ServletConfig config;

	public void init(ServletConfig config) throws ServletException {
		this.config = config;
	}

	public ServletConfig getServletConfig() {
		return config;
	}

	public void destroy() {
	}

	public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
		service((HttpServletRequest) req, (HttpServletResponse) res);
	}

	protected abstract void service(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException;
}
