package netapp.daemons.ftpd;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import org.junit.*;

public class FtpdTest {
	static Path tmp, home, anon;
	static byte[] passwd, access;
	/**
	 * The length of each log before the run, or -1 where that file did not exist.
	 */
	static long[] logLen = new long[2];
	static String[] logs = {"/etc/ftp.cmdlog", "/etc/ftp.xferlog"};

	@BeforeClass
	public static void start() throws Exception {
		for (int i = 0; i < 2; i++)
			logLen[i] = new File(logs[i]).exists() ? new File(logs[i]).length() : -1;
		tmp = Files.createTempDirectory("ftpd");
		home = Files.createDirectories(tmp.resolve("home"));
		anon = Files.createDirectories(tmp.resolve("anon/pub"));
		passwd = Files.readAllBytes(Paths.get("/etc/passwd"));
		// The two h4 users share one crypt entry, and h4gecos leaves the GECOS field empty. The
		// ftp account's home is the anon directory that holds pub.
		String lines = "h4test:$1$h4$sB8ovU9dNv/uFslTtfClQ1:4242:4242:x:" + home + ":/bin/sh\n"
			+ "h4gecos:$1$h4$sB8ovU9dNv/uFslTtfClQ1:4244:4244::" + home + ":/bin/sh\n"
			+ "ftp:*:4243:4243:x:" + anon.getParent() + ":/bin/false\n";
		// The lines are prepended to the saved contents, which stop writes back byte for byte.
		// ISO-8859-1 maps every byte to one char and back unchanged.
		Files.write(Paths.get("/etc/passwd"), (lines + new String(passwd, "ISO-8859-1")).getBytes("ISO-8859-1"));
		access = setAccess(null);
		Main.main(new String[0]);
		// Waits up to about five seconds for the server to send its greeting.
		for (int i = 0; i < 50 && !up(); i++)
			Thread.sleep(100);
	}

	@AfterClass
	public static void stop() throws Exception {
		off();
		Files.write(Paths.get("/etc/passwd"), passwd);
		setAccess(access);
		for (int i = 0; i < 2; i++)
			if (logLen[i] < 0)
				new File(logs[i]).delete();
			else
				try (RandomAccessFile f = new RandomAccessFile(logs[i], "rw")) {
					f.setLength(logLen[i]);
				}
		Files.walk(tmp).sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	// the server sees its next connection and ends
	static void off() throws Exception {
		Main.main(new String[] {"off"});
		// up() makes that next connection, and the thread named FTP Server is then joined.
		up();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().equals("FTP Server"))
				t.join();
	}

	static boolean up() {
		// A connection counts as up only once the greeting is read. A refused connection, or one
		// closed before the greeting (EOFException), gives false.
		try (C c = new C()) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	// writes /etc/ftpaccess (null removes it), gives back what was there
	static byte[] setAccess(byte[] b) throws IOException {
		Path p = Paths.get("/etc/ftpaccess");
		byte[] old = Files.exists(p) ? Files.readAllBytes(p) : null;
		if (b == null)
			Files.deleteIfExists(p);
		else
			Files.write(p, b);
		return old;
	}

	static class C implements Closeable {
		/**
		 * Field initializers run before the constructor body, so the socket and reader exist when
		 * the greeting is read.
		 */
		Socket s = new Socket("127.0.0.1", 21);
		BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
		String greeting, last;

		C() throws IOException {
			s.setSoTimeout(10000);
			greeting = reply();
		}

		String reply() throws IOException {
			String l, all = "";
			do {
				if ((l = r.readLine()) == null)
					throw new EOFException();
				all += l + "\n";
			} while (!l.matches("\\d\\d\\d .*"));
			return all.trim();
		}

		String cmd(String c) throws IOException {
			s.getOutputStream().write((c + "\r\n").getBytes());
			return reply();
		}

		C login(String u, String p) throws IOException {
			cmd("USER " + u);
			String r = cmd("PASS " + p);
			assertTrue(r, r.startsWith("230"));
			return this;
		}

		// a transfer over PASV, or over PORT if port; sends up, or gives back what came
		String data(String c, String up, boolean port) throws IOException {
			ServerSocket ss = null;
			Socket d = null;
			if (port) {
				ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				int p = ss.getLocalPort();
				// PORT sends the port as two bytes. For example, 50000 goes out as 195,80, since
				// 195 * 256 + 80 = 50000.
				assertEquals("200 PORT command successful.", cmd("PORT 127,0,0,1," + (p >> 8) + "," + (p & 255)));
			} else {
				// The PASV reply holds six numbers in parentheses; the last two give the port as
				// high * 256 + low.
				String[] h = cmd("PASV").replaceAll(".*\\((.*)\\)", "$1").split(",");
				d = new Socket("127.0.0.1", Integer.parseInt(h[4]) * 256 + Integer.parseInt(h[5]));
			}
			String[] cs = c.split("\\|");	// "REST n|RETR f"
			if (cs.length > 1)
				assertTrue(cmd(cs[0]).startsWith("350"));
			String r = cmd(cs[cs.length - 1]);
			// 150 comes before any data flows. With PORT the server connects only after sending
			// it, so accept waits until here.
			assertTrue(r, r.startsWith("150"));
			if (port) {
				d = ss.accept();
				ss.close();
			}
			String got = "";
			if (up != null)
				d.getOutputStream().write(up.getBytes());
			else
				got = new String(d.getInputStream().readAllBytes());
			// Closing the data socket ends an upload; the final 226 is read after that.
			d.close();
			last = reply();
			assertTrue(last, last.startsWith("226"));
			return got;
		}

		public void close() throws IOException {
			s.close();
		}
	}

	@Test
	public void login() throws Exception {
		try (C c = new C()) {
			assertTrue(c.greeting.startsWith("220 "));
			assertTrue(c.cmd("PWD").startsWith("530"));
			// PASS before USER is out of sequence (503). An empty PASS is refused like a wrong
			// one.
			assertTrue(c.cmd("PASS x").startsWith("503"));
			c.cmd("USER h4test");
			assertEquals("530 Login incorrect.", c.cmd("PASS wrong"));
			c.cmd("USER h4test");
			assertEquals("530 Login incorrect.", c.cmd("PASS"));
			c.login("h4test", "secret");
			assertEquals("257 \"" + home + "\" is current directory.", c.cmd("PWD"));
		}
		try (C c = new C()) {
			c.login("h4gecos", "secret");	// empty GECOS field
		}
		try (C c = new C()) {
			c.login("anonymous", "me@x");
			// The anonymous user is confined: climbing above its root leaves it at /, and a path
			// out to /etc/passwd gets 550.
			assertEquals("250 CWD command successful.", c.cmd("CWD ../../.."));
			assertEquals("257 \"/\" is current directory.", c.cmd("PWD"));
			assertTrue(c.cmd("CWD pub").startsWith("250"));
			assertTrue(c.cmd("RETR /../../../../etc/passwd").startsWith("550"));
		}
	}

	@Test
	public void moveAbout() throws Exception {
		try (C c = new C()) {
			c.login("h4test", "secret");
			assertEquals("257 \"" + home + "/m\" new directory created.", c.cmd("MKD m"));
			assertEquals("550 m: File exists.", c.cmd("MKD m"));
			assertTrue(c.cmd("CWD m").startsWith("250"));
			c.cmd("MKD n");
			assertEquals("257 \"" + home + "/m\" is current directory.", c.cmd("PWD"));
			assertEquals("550 x: No such file or directory.", c.cmd("CWD x"));
			c.cmd("CDUP");
			// m still holds n, so RMD m fails until m/n is gone.
			assertEquals("550 m: Directory not empty.", c.cmd("RMD m"));
			assertEquals("250 RMD command successful.", c.cmd("RMD m/n"));
			assertEquals("250 RMD command successful.", c.cmd("RMD m"));
			assertFalse(Files.exists(home.resolve("m")));
		}
	}

	@Test
	public void list() throws Exception {
		Files.createDirectories(home.resolve("l"));
		Files.write(home.resolve("l/b.txt"), new byte[3]);
		Files.write(home.resolve("l/a.txt"), new byte[2]);
		Files.write(home.resolve("l/.h"), new byte[0]);
		Files.write(home.resolve("l/c.bin"), new byte[0]);
		try (C c = new C()) {
			c.login("h4test", "secret");
			// NLST leaves out the dot file .h and lists the names sorted. The PASV and PORT
			// variants behave alike.
			assertEquals("l/a.txt\r\nl/b.txt\r\nl/c.bin\r\n", c.data("NLST l", null, false));
			assertEquals("l/a.txt\r\nl/b.txt\r\n", c.data("NLST l/*.txt", null, true));
			String l = c.data("LIST l", null, false);
			// Unlike NLST, LIST includes .h, with size 0, ahead of a.txt with size 2.
			assertTrue(l, l.matches("(?s)-rw\\S+ +1 0 +0 +0 .* \\.h\r\n-rw-.* 2 ... .. ..... a\\.txt\r\n.*c.bin\r\n"));
			c.cmd("CWD l");
			assertEquals("a.txt\r\nb.txt\r\nc.bin\r\n", c.data("NLST", null, false));
			assertTrue(c.data("LIST ?.bin", null, true).matches("-rw.* 0 .* c.bin\r\n"));
			// Patterns that match nothing, or that have an unclosed bracket, get 550.
			assertEquals("550 *.x: No such file or directory.", c.cmd("NLST *.x"));
			assertEquals("550 [x: No such file or directory.", c.cmd("NLST [x"));
			assertEquals("550 *[: No such file or directory.", c.cmd("NLST *["));
			assertEquals("550 [^: No such file or directory.", c.cmd("NLST [^"));
			assertTrue(c.cmd("PWD").startsWith("257"));
			// the client drops the data connection: the listing is not complete
			String[] h = c.cmd("PASV").replaceAll(".*\\((.*)\\)", "$1").split(",");
			try (Socket d = new Socket("127.0.0.1", Integer.parseInt(h[4]) * 256 + Integer.parseInt(h[5]))) {
				// A linger time of 0 makes close reset the connection, so the server's write fails
				// and it answers 426 after the 150.
				d.setSoLinger(true, 0);
			}
			assertTrue(c.cmd("NLST").startsWith("150"));
			assertTrue(c.reply().startsWith("426 Data connection: "));
		}
	}

	@Test
	public void transfer() throws Exception {
		try (C c = new C()) {
			c.login("h4test", "secret");
			c.data("STOR t", "a\r\nb\r\n", false);
			// In ASCII mode CRLF is stored as LF on disk, and RETR turns it back into CRLF.
			assertEquals("a\nb\n", new String(Files.readAllBytes(home.resolve("t"))));
			assertEquals("a\r\nb\r\n", c.data("RETR t", null, true));
			c.cmd("TYPE I");
			c.data("APPE t", "c\r\n", true);
			// In binary mode APPE stores c\r\n as sent, and RETR returns the file as is.
			assertEquals("a\nb\nc\r\n", c.data("RETR t", null, false));
			// REST 2 skips the two bytes a\n.
			assertEquals("b\nc\r\n", c.data("REST 2|RETR t", null, true));
			// REST 1 then STOR overwrites from byte 1 without truncating, so a\nb\nc\r\n becomes
			// aXb\nc\r\n.
			c.data("REST 1|STOR t", "X", false);
			c.cmd("TYPE A");
			// In ASCII mode the offset counts converted bytes. aXb\nc\r\n goes out as
			// aXb\r\nc\r\r\n, and from offset 5 that is c\r\r\n.
			assertEquals("c\r\r\n", c.data("REST 5|RETR t", null, false));
			c.data("STOU t", "u", false);
			// t already exists, so STOU stores under t.1.
			assertTrue(c.last.endsWith("(unique file name:t.1)."));
			assertEquals("aXb\nc\r\n", new String(Files.readAllBytes(home.resolve("t"))));
			assertTrue(c.cmd("RETR nope").startsWith("550"));
			assertTrue(c.cmd("STOR no/t").startsWith("553"));
			// no data connection: the file keeps what it had
			c.cmd("PORT 127,0,0,1,0,1");
			// Port 1 on loopback refuses the connection, so STOR gets 425 and t keeps its
			// contents.
			assertEquals("425 Can't build data connection: Connection refused.", c.cmd("STOR t"));
			assertEquals("aXb\nc\r\n", new String(Files.readAllBytes(home.resolve("t"))));
		}
	}

	@Test
	public void files() throws Exception {
		Files.write(home.resolve("f"), "x\ny\n".getBytes());
		// Two days after the epoch, which is midnight UTC on 3 January 1970.
		new File(home + "/f").setLastModified(2 * 86400000L);
		try (C c = new C()) {
			c.login("h4test", "secret");
			assertEquals("503 Bad sequence of commands.", c.cmd("RNTO g"));
			assertTrue(c.cmd("RNFR f").startsWith("350"));
			assertEquals("250 RNTO command successful.", c.cmd("RNTO g"));
			// SIZE in ASCII counts the converted form, x\r\ny\r\n, which is 6 bytes; in binary it
			// is 4.
			assertEquals("213 6", c.cmd("SIZE g"));
			c.cmd("TYPE I");
			assertEquals("213 4", c.cmd("SIZE g"));
			assertEquals("213 19700103000000", c.cmd("MDTM g"));
			assertEquals("550 .: not a plain file.", c.cmd("MDTM ."));
			assertTrue(c.cmd("STAT").matches("(?s)211-.*Logged in as h4test.*BINARY.*211 End of status"));
			// The pattern accepts any day Jan 0x, since a listing in local time may show 2 or 3
			// January.
			assertTrue(c.cmd("STAT g").matches("(?s)211-status of g:\n -rw\\S+ .* 4 Jan 0\\d  1970 g\n211 End of Status"));
			assertEquals("250 DELE command successful.", c.cmd("DELE g"));
			assertEquals("550 g: No such file or directory.", c.cmd("DELE g"));
			assertEquals("550 g: No such file or directory.", c.cmd("RNFR g"));
		}
	}

	@Test
	public void rest() throws Exception {
		try (C c = new C()) {
			assertEquals("215 NetApp Type: L8 Version: 1.0", c.cmd("SYST"));
			assertTrue(c.cmd("HELP").matches("(?s)214-.* MSAM\\* .*\n214 .*"));
			assertEquals("214 Syntax: RETR  <sp> file-name", c.cmd("HELP retr"));
			// Each pair is a command and the start of its expected reply. REST takes 3000000000,
			// which is above the int range.
			String[][] t = {{"NOOP", "200"}, {"ALLO 9", "202"}, {"MODE S", "200"}, {"MODE B", "504"},
				{"STRU F", "200"}, {"STRU R", "504"}, {"TYPE E", "504"}, {"TYPE A T", "504"},
				{"TYPE L 7", "504"}, {"TYPE I X", "500"}, {"TYPE Q", "500"}, {"ABOR", "225"},
				{"MAIL", "502"}, {"REST 3000000000", "350 Restarting at 3000000000."},
				{"BOGUS", "500"}, {"", "500"}, {"PORT 1,2", "500"}, {"QUIT", "221"}};
			for (String[] x : t)
				assertTrue(x[0], c.cmd(x[0]).startsWith(x[1]));
			// After QUIT the server closes the control connection.
			assertNull(c.r.readLine());
		}
	}

	@Test
	public void logging() throws Exception {
		Files.write(home.resolve("lg"), "1\n".getBytes());
		// The log sizes now, so that only text this test adds is checked.
		long[] at = {new File(logs[0]).length(), new File(logs[1]).length()};
		PrintStream err = System.err;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		setAccess("log commands\nlog transfers real outgoing\nlog nothing\ntimeout default 1\n".getBytes());
		System.setErr(new PrintStream(b));
		try (C c = new C()) {
			System.setErr(err);
			assertTrue(b.toString().contains("ftpaccess:3: usage: log"));
			c.login("h4test", "secret");
			for (File fd : new File("/proc/self/fd").listFiles())	// the session read /etc/ftpaccess and closed it
				assertNotEquals("/etc/ftpaccess", fd.getCanonicalPath());
			c.data("RETR lg", null, false);
			c.data("STOR lg", "2", false);
			Thread.sleep(1500);
			assertEquals("421 Timeout (1 seconds): closing control connection.", c.reply());
			assertNull(c.r.readLine());
		} finally {
			System.setErr(err);
			setAccess(null);
		}
		String cmd = new String(Files.readAllBytes(Paths.get(logs[0]))).substring((int) at[0]);
		String xfer = new String(Files.readAllBytes(Paths.get(logs[1]))).substring((int) at[1]);
		// The password is logged masked as xxx.
		assertTrue(cmd, cmd.matches("(?s).*\\]: USER h4test\n.*\\]: PASS xxx\n.*\\]: RETR lg\n.*\\]: STOR lg\n"));
		// Only the RETR gets a transfer line, since log transfers real outgoing leaves out the
		// STOR upload. The 3 is the byte count sent: 1\n goes out as 1\r\n in ASCII.
		assertTrue(xfer, xfer.matches("... ... .. ..:..:.. .... \\d+ 127.0.0.1 3 " + home + "/lg a _ o r h4test ftp 0 \\*\n"));
	}

	@Test
	public void mainSwitches() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			off();
			// After off, nothing answers on port 21.
			assertFalse(up());
			Main.main(new String[] {"on"});
			for (int i = 0; i < 50 && !up(); i++)
				Thread.sleep(100);
			assertTrue(up());
			Main.main(new String[] {"bad"});
			Main.main(new String[] {"on", "off"});
		} finally {
			System.setOut(out);
		}
		// The bad and on off calls each print usage, and these two lines end the captured output.
		assertTrue(b.toString().endsWith("usage: ftpd.Main [on|off]\nusage: ftpd.Main [on|off]\n"));
	}
}
