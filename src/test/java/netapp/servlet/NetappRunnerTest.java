/*
 * Runs Httpd on loopback ports in background threads and drives it with raw HTTP/1.0 requests.
 * Covered are server-side includes, the 404 access log, servlets compiled at test time and
 * reloaded when their class changes, aliases read from /etc/http/servlet.props, and the
 * servlets/sandbox restrictions. Each serve call records its server socket in a shared static
 * list, and stop closes them after every test. ApiTest reuses serve, http, get and stop.
 */
package netapp.servlet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Date;
import java.util.Vector;
import javax.servlet.http.HttpServlet;
import javax.tools.ToolProvider;
import netapp.filer.Httpd;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NetappRunnerTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static so that the static serve calls, including those from ApiTest, share one list for stop
	 * to close.
	 */
	static Vector<ServerSocket> servers = new Vector<>();

	/** Starts the HTTP stand-in on ROOT, on a loopback port; answers the port. */
	public static int serve(String root) throws IOException {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		servers.add(ss);
		new Thread(() -> Httpd.serve(ss, root)).start();
		return ss.getLocalPort();
	}

	@After public void stop() throws IOException {
		for (ServerSocket ss : servers) ss.close();
		servers.clear();
	}

	/**
	 * Sends one request and reads until the server closes the connection, which HTTP/1.0 without
	 * keep-alive relies on. The 20-second timeout makes a server that never closes fail the test
	 * instead of hanging it.
	 */
	public static String http(int port, String req) throws IOException {
		try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
			s.setSoTimeout(20000);
			// ISO-8859-1 maps each char to one byte and back, so binary bodies survive the string
			// round trip.
			s.getOutputStream().write(req.getBytes("ISO-8859-1"));
			return new String(s.getInputStream().readAllBytes(), "ISO-8859-1");
		}
	}

	public static String get(int port, String uri) throws IOException {
		// User-Agent "t" is what the HTTP_USER_AGENT echo in ssiPage expects.
		return http(port, "GET " + uri + " HTTP/1.0\r\nHost: localhost:" + port + "\r\nUser-Agent: t\r\n\r\n");
	}

	File compile(File root, String name, String body) throws Exception {
		// The source goes to a fresh folder, but the class lands in root/servlets, where requests
		// for /servlets/<name> find it.
		File dir = new File(root, "servlets"), f = new File(tmp.newFolder(), name + ".java");
		dir.mkdirs();
		Files.writeString(f.toPath(), "public class " + name + " extends javax.servlet.http.HttpServlet {public String getServletInfo() {return null;}"
			+ "public void service(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r) throws java.io.IOException {" + body + "}}");
		// The compiler's classpath is the jar or folder that HttpServlet was loaded from.
		String cp = new File(HttpServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// A result of 0 means compilation succeeded; the null streams use System.in, out and err.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", cp, "-d", dir.getPath(), f.getPath()));
		return new File(dir, name + ".class");
	}

	@Test public void ssiPage() throws Exception {
		File root = tmp.getRoot(), inc = new File(root, "inc.txt");
		Files.writeString(inc.toPath(), "included\n");
		Files.writeString(new File(root, "p.shtml").toPath(),
			"<!--#echo var=\"REMOTE_ADDR\"-->|<!--#echo var=\"SERVER_PORT\"-->|<!--#echo var=\"HTTP_USER_AGENT\"-->|"
			+ "<!--#echo var=\"QUERY_STRING_UNESCAPED\"-->|<!--#config timefmt=\"%Y\"-->.\n"
			+ "<!--#include file=\"inc.txt\"--><!--#include virtual=\"/inc.txt\"-->\n"
			+ "<!--#fsize file=\"inc.txt\"-->|<!--#flastmod virtual=\"/inc.txt\"-->.\n"
			+ "<!--#exec servlet=\"netapp.servlets.admin.Api\"-->\n");
		int port = serve(root.getPath());
		String r = get(port, "/p.shtml?a=b");
		assertTrue(r, r.startsWith("HTTP/1.0 200 Ok\r\n"));
		// The timefmt directive prints nothing, and fsize gives 9, the byte length of
		// "included\n". Each "\n" in the page comes back as "\r\n". flastmod is expected in Date's
		// default toString form. The exec'd Api servlet, given no api parameter, answers nak.
		assertTrue(r, r.endsWith("\r\n\r\n127.0.0.1|" + port + "|t|a=b|.\r\nincluded\r\nincluded\r\n9|"
			+ new Date(inc.lastModified()) + ".\r\nerror=No+api+parameter&status=nak\r\n"));
	}

	@Test public void ssiEchoesAndErrors() throws Exception {
		File root = tmp.getRoot();
		Files.writeString(new File(root, "e.shtml").toPath(), "<!--#echo var=\"HTTP_FROM\"-->|<!--#echo var=\"QUERY_STRING\"-->|"
			+ "<!--#echo var=\"SERVER_PORT\"\nend\n");
		Files.writeString(new File(root, "bad.shtml").toPath(), "<!--#include file=\"none.txt\"-->\n");
		int port = serve(root.getPath());
		String r = http(port, "GET /e.shtml?a=1&b=2 HTTP/1.0\r\nFrom: Ann <ann@example.com>\r\n\r\n");
		// The From header and the query are HTML-escaped. With no Host header SERVER_PORT reads
		// 80. The directive left without "-->" still prints, and the line break after it is
		// dropped, giving "80end".
		assertTrue(r, r.endsWith("\r\n\r\nAnn &lt;ann@example.com&gt;|a=1&amp;b=2|80end\r\n"));
		r = get(port, "/bad.shtml");
		// A failed include gives a 500 with a single status line, not a 200 header followed by an
		// error.
		assertTrue(r, r.startsWith("HTTP/1.0 500 ") && r.indexOf("HTTP/1.0", 1) == -1);
	}

	@Test public void missingPage() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped to capture the access-log line and restored in the finally block.
		System.setErr(new PrintStream(log, true));
		try {
			String r = get(serve(tmp.getRoot().getPath()), "/no-such-page.html");
			assertTrue(r, r.startsWith("HTTP/1.0 404 Not found\r\n"));
		} finally {
			System.setErr(err);
		}
		// The log line has client, bracketed time, request line, status 404, and "-" for the size.
		assertTrue(log.toString(), log.toString().matches("127.0.0.1 - - \\[.*\\] \"GET /no-such-page.html HTTP/1.0\" 404 -\n"));
	}

	@Test public void servlets() throws Exception {
		File root = tmp.newFolder("r");
		// "@" is later replaced by a version marker. The servlet prints x and init parameter g,
		// and throws when boom is present.
		String src = "if (q.getParameter(\"boom\") != null) throw new RuntimeException(\"boom\");"
			+ "r.getOutputStream().println(\"@ x=\" + q.getParameter(\"x\") + \" g=\" + getServletConfig().getInitParameter(\"g\"));";
		File cls = compile(root, "T", src.replace("@", "v1"));
		int port = serve(root.getPath());
		// "a+%26" decodes to "a &"; g is null with no properties file loaded.
		assertTrue(get(port, "/servlets/T?x=a+%26").endsWith("\r\n\r\nv1 x=a & g=null\r\n"));
		long t = cls.lastModified();
		compile(root, "T", src.replace("@", "v2"));
		// Pushing the new class's time 2 s ahead makes it surely newer than the loaded one, and
		// the next request serves v2.
		cls.setLastModified(t + 2000);
		assertTrue(get(port, "/servlets/T").endsWith("\r\n\r\nv2 x=null g=null\r\n"));
		assertTrue(get(port, "/servlets/Missing").startsWith("HTTP/1.0 404 servlet Missing not found\r\n"));
		// The exception's message becomes the 500 reason phrase.
		assertTrue(get(port, "/servlets/T?boom=1").startsWith("HTTP/1.0 500 boom\r\n"));
		compile(root, "E", "r.setStatus(204);");
		assertTrue(get(port, "/servlets/E").startsWith("HTTP/1.0 204 No Content\r\n"));
		compile(root, "C", "r.setContentType(\"text/plain\"); r.sendError(404);");
		String c = get(port, "/servlets/C");
		// After sendError the content type becomes text/html and exactly one content-type header
		// is sent (split gives two parts).
		assertTrue(c, c.startsWith("HTTP/1.0 404 Not found\r\n") && c.split("content-type").length == 2 && c.contains("content-type: text/html\r\n"));

		// Writes the real system file, so the previous bytes are saved and put back. The parent
		// folder is removed only if this test made it.
		File props = new File("/etc/http/servlet.props");
		byte[] old = props.exists() ? Files.readAllBytes(props.toPath()) : null;
		boolean made = props.getParentFile().mkdirs();
		try {
			// Alias "al" runs class T with init arguments g=hi and h=2; loadServletProps rereads
			// the file.
			Files.writeString(props.toPath(), "servlet.al.code=T\nservlet.al.initArgs=g=hi,h=2\n");
			NetappRunner.loadServletProps();
			assertTrue(get(port, "/servlets/al").endsWith("\r\n\r\nv2 x=null g=hi\r\n"));
		} finally {
			if (old != null) Files.write(props.toPath(), old);
			else props.delete();
			if (made) props.getParentFile().delete();
		}
	}

	@Test public void sandbox() throws Exception {
		// The servlet tries three FilerSecurity checks and lists the ones that did not throw.
		String src = "netapp.security.FilerSecurity s = new netapp.security.FilerSecurity(); String o = \"allowed:\";"
			+ "try {s.checkDelete(\"f\"); o += \" delete\";} catch (SecurityException e) {}"
			+ "try {s.checkExec(\"ls\"); o += \" exec\";} catch (SecurityException e) {}"
			+ "try {s.checkExit(0); o += \" exit\";} catch (SecurityException e) {}"
			+ "r.getOutputStream().println(o);";
		File box = new File(tmp.getRoot(), "servlets/sandbox"), plain = tmp.newFolder("plain");
		compile(box, "P", src);
		compile(plain, "P", src);
		assertTrue(get(serve(box.getPath()), "/servlets/P").endsWith("\r\n\r\nallowed:\r\n"));
		// Served from a servlets/sandbox root, all three checks are refused; from a plain root,
		// delete and exec pass but exit is still refused.
		assertTrue(get(serve(plain.getPath()), "/servlets/P").endsWith("\r\n\r\nallowed: delete exec\r\n"));
	}
}
