/*
 * Tests the SNTP client in three settings: against the SNTP server in this JVM, against a socket
 * that answers with a clock an hour ahead, and with bad arguments. Stdout and stderr are captured
 * into buf for each test and restored after it. bind is also used by the time daemon tests to
 * confirm that a port has been released.
 */
package netapp.daemons.sntp;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.*;
import org.junit.*;

public class SntpClientTest {
	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	PrintStream out = System.out, err = System.err;

	@Before public void grab() {
		PrintStream p = new PrintStream(buf, true);
		System.setOut(p);
		System.setErr(p);
	}

	@After public void restore() {
		System.setOut(out);
		System.setErr(err);
	}

	// binds 127.0.0.1:port once a closed socket has let it go
	public static DatagramSocket bind(int port) throws Exception {
		// Tries up to 42 times, 50 ms apart, then rethrows the BindException.
		for (int i = 0; ; i++)
			try {
				return new DatagramSocket(port, InetAddress.getLoopbackAddress());
			} catch (BindException e) {
				if (i > 40) throw e;
				Thread.sleep(50);
			}
	}

	static void client(String... args) {
		SntpClient.main(args);
	}

	@Test public void serverAnswersClient() throws Exception {
		Thread srv = new Thread(() -> SntpServer.main(new String[] {"x", "2"}));
		srv.start();
		// Waits until the server prints Waiting before sending requests.
		for (int i = 0; i < 100 && !buf.toString().contains("Waiting"); i++)
			Thread.sleep(20);
		client("-target", "localhost");
		client("-target", "127.0.0.1", "-verbose", "-set");
		srv.join(5000);
		// Succeeds only once the server has released port 123.
		bind(123).close();
		String s = buf.toString();
		Matcher m = Pattern.compile("Date: (.*)\n").matcher(s);
		assertTrue(s, m.find());
		// The Date line is parsed and must be within five seconds of the local clock.
		long t = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(m.group(1)).getTime();
		assertEquals((double) System.currentTimeMillis(), t, 5000);
		assertTrue(s, s.contains("Received: UDP/IP, 127.0.0.1, ") && s.contains("mode: SERVER\nstratum: 15\n"));
		assertTrue(s, s.contains("Time offset within tolerance [/127.0.0.1]: actual "));
		// -set was given, but nothing would be set because the offset is within tolerance.
		assertTrue(s, s.endsWith("Discard xport\nExit\n") && !s.contains("would set"));
	}

	@Test public void setsTimeBeyondTolerance() throws Exception {
		DatagramSocket fake = bind(123); // answers one request an hour ahead
		new Thread(() -> {
			try {
				DatagramPacket p = new DatagramPacket(new byte[48], 48);
				fake.receive(p);
				byte[] b = new byte[48];
				b[0] = 0x1c;
				// Bytes 40 to 47 of the 48-byte NTP packet are the transmit timestamp. They are
				// written big-endian, one hour ahead of now.
				long t = SntpDate.convertToNtpTime(System.currentTimeMillis() + 3600000);
				for (int i = 0; i < 8; i++)
					b[40 + i] = (byte) (t >>> 56 - 8 * i);
				fake.send(new DatagramPacket(b, 48, p.getSocketAddress()));
			} catch (IOException e) {
			}
		}).start();
		try {
			client("-target", "127.0.0.1", "-set");
		} finally {
			fake.close();
		}
		String s = buf.toString();
		assertTrue(s, s.contains("ONTAP: would set the time to "));
		// The offset is about one hour; 3599.9 allows for the round trip.
		assertTrue(s, s.matches("(?s).*Date adjusted by \\[/127.0.0.1\\]: \\+(3599\\.9|3600\\.0).*"));
	}

	@Test public void mistakes() throws Exception {
		client("-verbose");
		client("-target", "a", "-target", "b");
		client("-target", "localhost", "-x");
		client("-target", "[nohost]");
		DatagramSocket quiet = bind(123);
		try {
			client("-target", "127.0.0.1");
		} finally {
			quiet.close();
		}
		// Each call prints one message, in order. A second -target is an error, and the quiet
		// socket never answers, so the client gives up.
		assertEquals("Usage is incorrect ... -target not specified\nUsage is incorrect ... -target\n"
			+ "Usage: SntpClient -target <host> [-verbose] [-set]\nUnknown host: [nohost]\n"
			+ "No response from 127.0.0.1\n", buf.toString());
	}
}
