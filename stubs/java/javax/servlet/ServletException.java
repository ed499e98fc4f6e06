/*
 * Stand-in for the Java Servlet API 1.0 (javax.servlet), which the filer's JVM
 * supplies; only the members this code calls or implements.
 */
package javax.servlet;

public class ServletException extends Exception {
	public ServletException(String msg) {
		super(msg);
	}
}
