/*
 * Stand-in for the filer's HTTP server, the part that hands requests to
 * Java: it accepts connections on a port, reads the request line and the
 * headers byte by byte (the body stays on the socket for the servlet), and
 * calls NetappRunner.invoke with the socket, the client's IPv4 address as an
 * int (most significant byte first) and {translated path, root dir, method,
 * URI with query, protocol, header name, value, ...}.  The translated path
 * is the root dir followed by the URI's path.  A page outside /servlets
 * that is not a file it answers 404 itself, and logs it as NetappRunner's
 * access log does.  No authentication.
 *
 * Usage: Httpd PORT ROOTDIR
 */
package netapp.filer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import netapp.servlet.NetappRunner;

public class Httpd implements Runnable {
	private Socket socket;
	private String root;

	public Httpd(Socket socket, String root) {
		this.socket = socket;
		this.root = root;
	}

	public static void main(String args[]) throws IOException {
		if (args.length != 2) {
			System.err.println("usage: Httpd PORT ROOTDIR");
			return;
		}
		serve(new ServerSocket(Integer.parseInt(args[0])), args[1]);
	}

	/*
	 * Serve connections until the server socket is closed.
	 */
	public static void serve(ServerSocket ss, String root) {
		while (true) {
			Socket s;
			try {
				s = ss.accept();
			} catch (IOException e) {
				return;
			}
			new Thread(new Httpd(s, root)).start();
		}
	}

	public void run() {
		try {
			InputStream in = socket.getInputStream();
			StringTokenizer st = new StringTokenizer(readLine(in));
			if (st.countTokens() < 2)
				throw new IOException("bad request line");
			String method = st.nextToken();
			String uri = st.nextToken();
			String protocol = st.hasMoreTokens() ? st.nextToken() : "HTTP/1.0";
			Vector parms = new Vector();
			int q = uri.indexOf('?');
			parms.addElement(root + (q < 0 ? uri : uri.substring(0, q)));
			parms.addElement(root);
			parms.addElement(method);
			parms.addElement(uri);
			parms.addElement(protocol);
			String line;
			while ((line = readLine(in)).length() > 0) {
				int colon = line.indexOf(':');
				if (colon < 0)
					continue;
				parms.addElement(line.substring(0, colon).trim());
				parms.addElement(line.substring(colon + 1).trim());
			}
			String p[] = new String[parms.size()];
			parms.copyInto(p);
			if (!uri.startsWith("/servlets") && !new File(p[0]).isFile()) {
				socket.getOutputStream().write((protocol + " 404 Not found\r\ncontent-type: text/html\r\n\r\n"
					+ "<html><head><title>404 Not found</title></head><body><h2>404 Not found</h2></body></html>\r\n").getBytes());
				System.err.println(socket.getInetAddress().getHostAddress() + " - - ["
					+ new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US).format(new Date())
					+ "] \"" + method + " " + uri + " " + protocol + "\" 404 -");
				socket.close();
				return;
			}
			byte a[] = socket.getInetAddress().getAddress();
			int addr = 0;
			for (int i = 0; i < 4 && i < a.length; i++)
				addr = (addr << 8) | (a[i] & 0xff);
			NetappRunner.invoke(socket, addr, p);
		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e2) {
			}
		}
	}

	/*
	 * One line without its CR LF or LF, read a byte at a time.
	 */
	static String readLine(InputStream in) throws IOException {
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = in.read()) != '\n') {
			if (c < 0)
				throw new IOException("connection closed");
			if (c != '\r')
				sb.append((char) c);
		}
		return sb.toString();
	}
}
