package netapp.daemons.appstats;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.junit.*;
import org.snmp4j.*;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.*;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class AppStatServerTest {
	/**
	 * Q is a get request with tag t aimed at the local agent; the OID list follows vals=.
	 */
	static final String UP = "1.3.6.1.2.1.1.3.0", IN = "1.3.6.1.2.1.2.2.1.10.1", Q = "t get host=127.0.0.1&vals=";
	/**
	 * The values cover a string with a space, time ticks, a Counter32 above the signed int range,
	 * a gauge and a negative integer, to check how each one is printed.
	 */
	static Map<OID, Variable> table = Map.of(new OID("1.3.6.1.2.1.1.1.0"), new OctetString("filer one"),
		new OID(UP), new TimeTicks(123456), new OID(IN), new Counter32(4000000000L),
		new OID("1.3.6.1.2.1.2.2.1.5.1"), new Gauge32(100000000), new OID("1.3.6.1.2.1.2.2.1.7.1"), new Integer32(-3));
	static Path dir, aliases;
	static Process server;
	static Snmp agent;
	static Socket sock;
	static BufferedReader in;

	// an SNMP agent on 127.0.0.1:161 answering GETs from the table, noSuchName for other OIDs
	static Snmp agent() throws IOException {
		Snmp s = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/161")));
		s.addCommandResponder(new CommandResponder() {
			public <A extends Address> void processPdu(CommandResponderEvent<A> e) {
				PDU r = (PDU) e.getPDU().clone();
				r.setType(PDU.RESPONSE);
				// The loop stops at the first OID missing from the table and marks noSuchName with
				// a one-based index. A request whose second OID is unknown therefore reports index
				// 2.
				for (int i = 0; i < r.size() && r.getErrorStatus() == 0; i++) {
					Variable v = table.get(r.get(i).getOid());
					if (v != null) r.get(i).setVariable(v);
					else { r.setErrorStatus(PDU.noSuchName); r.setErrorIndex(i + 1); }
				}
				try {
					e.getMessageDispatcher().returnResponsePdu(e.getMessageProcessingModel(), e.getSecurityModel(),
						e.getSecurityName(), e.getSecurityLevel(), r, e.getMaxSizeResponsePDU(), e.getStateReference(), new StatusInformation());
				} catch (MessageException x) { throw new RuntimeException(x); }
			}
		});
		s.listen();
		return s;
	}

	static Process start(String... a) throws IOException {
		List<String> c = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), AppStatServer.class.getName()));
		c.addAll(List.of(a));
		// Merging stderr into stdout lets one reader see the server's error messages.
		return new ProcessBuilder(c).redirectErrorStream(true).start();
	}

	@BeforeClass
	public static void up() throws Exception {
		dir = Files.createTempDirectory("appstats");
		// Samples for the single host filer1 are spread over two day directories, so a history
		// query crosses midnight.
		Path d = Files.createDirectories(dir.resolve("filer1/1999.03.04"));
		Files.writeString(d.resolve("snmp"), "1999.03.04 22:00:00 GMT " + UP + " = 100\n1999.03.04 23:30:00 GMT " + UP
			+ " = 200\n1999.03.04 23:30:00 GMT " + IN + " = 7\n");
		d = Files.createDirectories(dir.resolve("filer1/1999.03.05"));
		Files.writeString(d.resolve("snmp"), "1999.03.05 00:30:00 GMT " + UP + " = 300\n");
		// Maps the name sysUpTime to UP, for a get that asks by name.
		aliases = Files.writeString(Files.createTempFile("aliases", ""), "sysUpTime=" + UP + "\n");
		agent = agent();
		// a bad port is reported and the default port 1383 used
		server = start("-d", dir.toString(), "-p", "x", "-a", aliases.toString());
		BufferedReader o = new BufferedReader(new InputStreamReader(server.getInputStream()));
		String out = "", l;
		while ((l = o.readLine()) != null && !l.startsWith("Listening")) out += l;
		assertTrue(out, out.contains("Bad port: x"));
		assertEquals("Listening on port: 1383", l);
		// Retries the connection up to 52 times, 100 ms apart, until the server accepts.
		for (int i = 0; sock == null; i++) {
			try { sock = new Socket("127.0.0.1", 1383); } catch (ConnectException e) { if (i > 50) throw e; Thread.sleep(100); }
		}
		sock.setSoTimeout(10000);
		in = new BufferedReader(new InputStreamReader(sock.getInputStream()));
	}

	@AfterClass
	public static void down() throws Exception {
		if (sock != null) sock.close();
		if (server != null) server.destroy();
		if (agent != null) agent.close();
		Files.delete(aliases);
		// Reverse order deletes files before the directories that hold them.
		Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	static String ask(String line) throws IOException {
		sock.getOutputStream().write((line + "\n").getBytes());
		String r = "", l;
		// Reads lines until one reads tag ack or tag nak, so multi-line history replies come back
		// whole, joined by newlines.
		do r += (l = in.readLine()) + "\n"; while (!l.matches("\\S+ (ack|nak).*"));
		return r.trim();
	}

	@Test
	public void startErrors() throws Exception {
		// Without -d, or with a directory that does not exist, the server prints an error and
		// exits, so readAllBytes returns.
		assertTrue(new String(start().getInputStream().readAllBytes()).contains("-d option must be used"));
		assertTrue(new String(start("-d", dir + "/none").getInputStream().readAllBytes()).contains("doesn't exist"));
	}

	@Test
	public void hosts() throws IOException {
		// The only host directory under the data directory is reported as host0.
		assertEquals("t ack host0=filer1", ask("t hosts"));
		try (Socket s = new Socket("127.0.0.1", 1383)) {	// the server closes its end when the client is done
			s.setSoTimeout(10000);
			s.shutdownOutput();
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@Test
	public void get() throws IOException {
		// Reply values are form-encoded: the space in filer one becomes +. Counter32 4000000000
		// prints as an unsigned number.
		assertEquals("t ack 1.3.6.1.2.1.1.1.0=filer+one&" + UP + "=123456&" + IN + "=4000000000&1.3.6.1.2.1.2.2.1.5.1=100000000"
			+ "&1.3.6.1.2.1.2.2.1.7.1=-3", ask(Q + "1.3.6.1.2.1.1.1.0," + UP + "," + IN + ",1.3.6.1.2.1.2.2.1.5.1,1.3.6.1.2.1.2.2.1.7.1"));
		assertEquals("t ack " + UP + "=123456", ask(Q + "sysUpTime"));
		assertEquals("t nak error=Invalid+OID+argument%3A+1.3.x", ask(Q + UP + ",1.3.x"));
		// 1.3.6.1.9 is not in the agent's table, so the agent answers noSuchName with index 2, and
		// the server passes that on in its nak.
		assertEquals("t nak error=Error+Indication+in+response%3A+No+such+name%0AErrindex%3A+2", ask(Q + UP + ",1.3.6.1.9"));
		assertEquals("t nak error=Missing+host%2Fvals+argument", ask("t get vals=" + UP));
	}

	@Test
	public void getTimesOut() throws IOException {
		// With the agent closed, nothing answers on 161 and the request times out. The finally
		// block restarts the agent, because the other tests in this class use it and their order
		// is not fixed.
		agent.close();
		try {
			assertEquals("t nak error=Request+timed+out+to%3A+127.0.0.1", ask(Q + UP));
		} finally {
			agent = agent();
		}
	}

	@Test
	public void getvarThroughApiServlet() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			// Runs the web server on a free port over the same data directory. The reply carries
			// the agent's value, so getvar reaches the same SNMP path.
			new Thread(() -> netapp.filer.Httpd.serve(ss, dir.toString())).start();
			try (Socket s = new Socket("127.0.0.1", ss.getLocalPort())) {
				s.getOutputStream().write(("GET /servlets/netapp.servlets.admin.Api?api=/monitor/getvar&host=127.0.0.1&vals=" + UP
					+ " HTTP/1.0\r\n\r\n").getBytes());
				assertTrue(new String(s.getInputStream().readAllBytes()).trim().endsWith("\n" + UP + "=123456&status=ack"));
			}
		}
	}

	@Test
	public void history() throws IOException {
		String h = "t history host=filer1&vals=" + UP, f = "&from=1999.03.04.23.00.00&to=";
		// The window runs from 23:00 on 4 March to 01:00 on 5 March GMT. Only the 23:30 and 00:30
		// sysUpTime samples fall inside it, and the 22:00 sample and the IN sample are left out.
		// 920590200000 is 23:30 on 4 March in epoch milliseconds.
		assertEquals("t 920590200000 " + UP + " 200\nt 920593800000 " + UP + " 300\nt ack", ask(h + f + "1999.03.05.01.00.00"));
		assertEquals("t nak Missing host/vals/from/to argument", ask(h));
		assertEquals("t nak Unable to parse from/to date strings", ask(h + f + "1999.03.05.xx.00.00"));
		// A window from 23:00 to 23:10 holds no sample.
		assertEquals("t nak No data found for that host and/or dates", ask(h + f + "1999.03.04.23.10.00"));
		// The file for 6 March starts with an empty line, and the sample after it is still found.
		Files.writeString(Files.createDirectories(dir.resolve("filer1/1999.03.06")).resolve("snmp"), "\n1999.03.06 00:30:00 GMT " + UP + " = 400\n");
		assertEquals("t 920680200000 " + UP + " 400\nt ack", ask(h + "&from=1999.03.06.00.00.00&to=1999.03.06.01.00.00"));
	}

	@Test
	public void mistakes() throws IOException {
		assertEquals("t nak error=Unrecognized+command%3A+bogus", ask("t bogus"));
		assertEquals("t nak error=No+command%3F", ask("t"));
		// A blank line has no tag, so the reply uses ??? in its place.
		assertEquals("??? nak error=No+Tag%3F", ask(" "));
	}
}
