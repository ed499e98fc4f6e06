package netapp.servlet;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

/**
 * This class defines an HTTP request object.  The runner holds the
 * request as the HTTP server handed it over; the parameters come from
 * the query string.
 */

public class NetappRequest implements HttpServletRequest
{
	private NetappRunner sr;
	private Pairs params;
	private RequestInputStream in = new RequestInputStream();

	void init(NetappRunner sr) {
		this.sr = sr;
		params = new Pairs(sr.getQueryString());
	}

	void reset() {
		sr = null;
		params = null;
		in.in = null;
	}

	/**
	* Returns the value of the Content-Length header, or -1.
	*/
	public int getContentLength() {
		String len = getHeader("Content-Length");
		try {
			return Integer.parseInt(len.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public String getProtocol() {
		return sr.getProtocol();
	}

	public String getScheme() {
		return sr.getScheme();
	}

	/**
	* The host the client asked for, else this host's name.
	*/
	public String getServerName() {
		String host = getHeader("Host");
		if (host != null) {
			int colon = host.indexOf(':');
			return colon < 0 ? host : host.substring(0, colon);
		}
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			return null;
		}
	}

	/**
	* The port the client asked for, else the runner's.
	*/
	public int getServerPort() {
		String host = getHeader("Host");
		int colon = host == null ? -1 : host.indexOf(':');
		try {
			if (colon >= 0)
				return Integer.parseInt(host.substring(colon+1));
		} catch (NumberFormatException e) {
		}
		return Integer.parseInt(sr.getPort());
	}

	/**
	* The client's IP address, a.b.c.d; the runner has it as an int,
	* most significant byte first.
	*/
	public String getRemoteAddr() {
		int a = sr.getRemoteAddr();
		return ((a >> 24) & 0xff) + "." + ((a >> 16) & 0xff) + "." +
			((a >> 8) & 0xff) + "." + (a & 0xff);
	}

	/**
	* Host names are not looked up: the address stands for the host.
	*/
	public String getRemoteHost() {
		return getRemoteAddr();
	}

	public String getRealPath(String path) {
		return sr.getRealPath(path);
	}

	/**
	* The body of the request, as it is on the connection.
	*/
	public ServletInputStream getInputStream() throws IOException {
		in.in = sr.getInputStream();
		return in;
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public Enumeration getParameterNames() {
		return params.getNames();
	}

	public String getMethod() {
		return sr.getMethod();
	}

	public String getRequestURI() {
		return sr.getRequestURI();
	}

	public String getServletPath() {
		return sr.getServletPath();
	}

	public String getPathInfo() {
		return sr.getPathInfo();
	}

	public String getPathTranslated() {
		return sr.getTranslatedPath();
	}

	public String getQueryString() {
		return sr.getQueryString();
	}

	/**
	* The HTTP server does not authenticate, so no user is known.
	*/
	public String getRemoteUser() {
		return null;
	}

	public String getAuthType() {
		return null;
	}

	public String getHeader(String name) {
		return sr.getHeader(name);
	}

	static class RequestInputStream extends ServletInputStream {
		InputStream in;

		public int read() throws IOException {
			return in.read();
		}

		public int read(byte b[], int off, int len) throws IOException {
			return in.read(b, off, len);
		}

		public int available() throws IOException {
			return in.available();
		}
	}
}
