package netapp.servlet;

import java.io.IOException;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import sun.servlet.http.HttpOutputStream;

/**
 * This class defines an HTTP response object.
 */

public class NetappResponse implements HttpServletResponse, Observer
{
	/**
	 * Stays -1 until setStatus is called. reset restores it so a pooled response carries nothing
	 * over.
	 */
	private int resCode = -1;
	private String resMessage;
	private Vector resHeaderNames;
	private Vector resHeaderValues;
	private FlushingOutputStream out = new FlushingOutputStream();
	private NetappRunner sr;

	/**
	 * Must run before any header call: the header vectors are created here and set to null by
	 * reset.
	 */
	void init(NetappRunner sr) throws IOException {
		this.sr = sr;
		out.init(sr.getOutputStream());
		out.next();
		// update, reached through this observer link, writes the status line and headers at most
		// once.
		out.setObserver(this);
		resHeaderNames = new Vector();
		resHeaderValues = new Vector();
	}

	void reset() {
		this.resMessage = null;
		this.resCode = -1;
		this.resHeaderNames = null;
		this.resHeaderValues = null;
		this.sr = null;
		out.resets();
		// Cleared so the next request served by this pooled object writes its own headers.
		headersWritten = false;
	}

	void finish() throws IOException {
		out.finish();
	}

	/**
	* Checks if a header with the given name has been set.
	* @param name	name of the header.
	*/
	public boolean containsHeader(String name) {
		return (headerIndex(name) != -1);
	}

	/**
	* Sets the content length for the servlet output.
	* @param len	length of the data
	*/
	public void setContentLength(int len){
		setIntHeader("content-length", len);
		out.setContentLength(len);
	}

	/**
	* Sets the content type for the servlet output.
	* @param type	String containing the MIME type
	*/
	public void setContentType(String type){
		setHeader("content-type", type);
	}

	/**
	* Returns the output stream.
	*/
	public ServletOutputStream getOutputStream() {
		return (out);
	}

	/**
	* Sets the status code for this response.
	* @param resCode	the status code
	* @param resMessage	the status message
	*/
	public void setStatus(int resCode, String resMessage) {
		this.resCode = resCode;
		this.resMessage = resMessage;
	}
	/**
	* Convenience method to set the http status.
	* @param resCode	the status code
	*/
	public void setStatus(int resCode) {
		// Codes not listed get an empty message. For example, 409 makes the status line "HTTP/1.0
		// 409 " with a trailing space.
		switch(resCode) {

		case HttpServletResponse.SC_OK:
			setStatus(resCode, "Ok");
			break;
		case HttpServletResponse.SC_CREATED:
			setStatus(resCode, "Created");
			break;
		case HttpServletResponse.SC_ACCEPTED:
			setStatus(resCode, "Accepted");
			break;
		case HttpServletResponse.SC_NO_CONTENT:
			setStatus(resCode, "No Content");
			break;
		case HttpServletResponse.SC_MOVED_PERMANENTLY:
			setStatus(resCode, "Moved permanently");
			break;
		case HttpServletResponse.SC_MOVED_TEMPORARILY:
			setStatus(resCode, "Moved temporarily");
			break;
		case HttpServletResponse.SC_NOT_MODIFIED:
			setStatus(resCode, "Not modified");
			break;
		case HttpServletResponse.SC_BAD_REQUEST:
			setStatus(resCode, "Bad request");
			break;
		case HttpServletResponse.SC_UNAUTHORIZED:
			setStatus(resCode, "Unauthorized");
			break;
		case HttpServletResponse.SC_FORBIDDEN:
			setStatus(resCode, "Forbidden");
			break;
		case HttpServletResponse.SC_NOT_FOUND:
			setStatus(resCode, "Not found");
			break;
		case
		HttpServletResponse.SC_INTERNAL_SERVER_ERROR:
			setStatus(resCode, "Internal server error");
			break;
		case HttpServletResponse.SC_NOT_IMPLEMENTED:
			setStatus(resCode, "Not implemented");
			break;
		case HttpServletResponse.SC_BAD_GATEWAY:
			setStatus(resCode, "Bad gateway");
			break;
		case HttpServletResponse.SC_SERVICE_UNAVAILABLE:
			setStatus(resCode, "Service unavailable");
			break;
		default:
			setStatus(resCode, "");
		}
	}

	/**
	* Sets an HTTP header of this response, replacing one of the same name.
	* @param name	name of the header
	* @param value	value of the header
	*/
	public void setHeader(String name, String value) {
		// Names match ignoring case, so "Content-Type" replaces "content-type" but keeps the first
		// spelling and position.
		int i = headerIndex(name);
		if (i != -1) {
			resHeaderValues.setElementAt(value, i);
			return;
		}
		resHeaderNames.addElement(name);
		resHeaderValues.addElement(value);
	}

	// index of the header of that name, in any case; -1 if none
	private int headerIndex(String name) {
		// resHeaderNames is null between reset and init, so this only works on an initialized
		// response.
		for (int i=0; i<resHeaderNames.size(); i++)
			if (((String) resHeaderNames.elementAt(i)).equalsIgnoreCase(name))
				return i;
		return -1;
	}

	/**
	* Convenience method to set an integer header.
	* @param name	name of the header
	* @param value	value of the header
	*/
	public void setIntHeader(String name, int value) {
		setHeader(name.toLowerCase(), Integer.toString(value));
	}

	/**
	* Convenience method to set a date header.
	* @param name	name of the header
	* @param date	value of the header in ms since Jan. 1, 1970.
	*/
	public void setDateHeader(String name, long date) {
		// The value is in Date.toString form, e.g. "Thu Jan 01 00:00:00 UTC 1970" for 0 in a UTC
		// zone.
		setHeader(name.toLowerCase(), new Date(date).toString());
	}

	/**
	* Sends an error response to the client using the specified status
	* code.
	*/
	public void sendError(int sc) throws IOException {
		setStatus(sc);
		realSendError();
	}


	/**
	* Sends an error response to the client using the specified status code
	* and descriptive message.
	*/
	public void sendError(int sc, String msg) throws IOException {
		setStatus(sc, msg);
		realSendError();
	}

	private void realSendError() throws IOException {
		// Content type is set before printing so it is among the headers when they are written.
		this.setContentType("text/html");
		out.println("<html><head>");
		// The message is escaped because callers pass free text, such as exception messages from
		// run.
		out.println("<title>"+resCode+" "+escapeHtml(resMessage)+"</title>");
		out.println("</head><body bgcolor=\"#a0c0a0\">");
		out.println("<h2>"+resCode+" "+escapeHtml(resMessage)+"</h2>");
		out.println("</html>");
		out.flush();
	}

	// escapes HTML special characters; null becomes "null"
	public static String escapeHtml(String s) {
		// Null gives "null", as string concatenation would. "a<b" becomes "a&lt;b", and single
		// quotes pass unchanged.
		if (s == null) return "null";
		StringBuffer b = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}

	/**
	* Send a redirect to the specified absolute URL, unless output
	* has already been written.
	*/
	public void sendRedirect(String location) throws IOException {
		// Once any output is counted, the redirect is dropped with no exception and no location
		// header.
		if (out.getTotal() > 0)
			return;
		setHeader("location", location);
		sendError(HttpServletResponse.SC_MOVED_TEMPORARILY, "Document moved");
	}

	/**
	 * Observer.update cannot throw checked exceptions, so header write failures are swallowed
	 * here.
	 */
	public void update(Observable o, Object arg) {
		try {
			writeHeaders();
		} catch (Exception e) {
		} 
	}

	private boolean headersWritten = false;
	private void writeHeaders() throws IOException {
		String n, v;

		if (headersWritten) return;
		headersWritten = true;
		// A null message prints as "null". The usual line is "HTTP/1.0 200 Ok".
		out.println(sr.getProtocol()+" " + resCode + " " + resMessage);
		for (int i=0; i<resHeaderNames.size(); i++) {
			n = (String) resHeaderNames.elementAt(i);
			v = (String) resHeaderValues.elementAt(i);
			// A header set to null is left out of the output.
			if (v != null) {
				out.println (n + ": " + v);
			}
		}
		out.println ("");
		out.flush();
	}
}
