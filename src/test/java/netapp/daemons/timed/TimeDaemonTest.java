/*
 * Runs the time daemon in this JVM; it serves RFC 868 on port 37 and SNTP on 123 and polls targets
 * on a debug schedule. The tests check what it answers, that a second start is refused, and that
 * -shutdown ends its thread and frees both ports, including after a restart and during a poll.
 * daemon_ holds the running instance, and its thread_ is joined to confirm the stop.
 */
package netapp.daemons.timed;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import org.junit.*;
import static netapp.daemons.sntp.SntpClientTest.bind;
import netapp.daemons.sntp.SntpClient;

public class TimeDaemonTest {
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

	void waitFor(String s) throws InterruptedException {
		for (int i = 0; i < 100 && !buf.toString().contains(s); i++)
			Thread.sleep(50);
	}

	@Test public void servesPollsAndStops() throws Exception {
		// start just after a second begins: an RFC 868 sample's offset is then never 0
		Thread.sleep(1100 - System.currentTimeMillis() % 1000);
		TimeDaemon.main(new String[] {"-verbose", "-sched", "debug", "-target", "localhost,rfc868,allowableSkew=0"});
		Thread t = TimeDaemon.daemon_.thread_;
		try {
			waitFor("msecToGo");
			DatagramSocket c = new DatagramSocket();
			c.setSoTimeout(2000);
			c.send(new DatagramPacket(new byte[0], 0, InetAddress.getLoopbackAddress(), 37));
			DatagramPacket p = new DatagramPacket(new byte[4], 4);
			c.receive(p);
			c.close();
			// The four bytes are unsigned big-endian seconds since 1900. Unix seconds plus
			// 2208988800, the seconds from 1900 to 1970, gives the expected value within 2.
			long secs = new DataInputStream(new ByteArrayInputStream(p.getData())).readInt() & 0xffffffffL;
			assertEquals((double) (System.currentTimeMillis() / 1000 + 2208988800L), secs, 2);
			SntpClient.main(new String[] {"-target", "127.0.0.1"});
			// A second start while one daemon is active only prints an error.
			TimeDaemon.main(new String[] {"-target", "localhost"});
		} finally {
			TimeDaemon.main(new String[] {"-shutdown"});
		}
		t.join(2000);
		assertFalse(t.isAlive());
		bind(37).close();
		bind(123).close();
		String s = buf.toString();
		// allowableSkew=0 makes even a fraction of a second too large to apply.
		assertTrue(s, s.contains("Time offset unacceptably large to modify local time [localhost/127.0.0.1]: actual -0."));
		// Under the debug schedule, the printed msecToGo is 60000 or 120000.
		assertTrue(s, s.matches("(?s).*\nmsecToGo (60000|120000)\n.*") && s.contains("Received: UDP/IP, 127.0.0.1, 37\n"));
		assertTrue(s, s.contains("\nDate: ") && s.contains("ERROR: A time daemon is already active\n"));
		assertTrue(s, s.contains("Shutdown, reason: Operator requested shutdown"));
	}

	@Test public void stopsAfterRestart() throws Throwable {
		String[] serve = {"-verbose", "-sched", "debug"};
		TimeDaemon.main(serve);
		TimeDaemon old = TimeDaemon.daemon_;
		waitFor("msecToGo");
		TimeDaemon.main(new String[] {"-shutdown"});
		bind(37).close();
		bind(123).close();
		// Reset so that waitFor sees the new daemon's msecToGo rather than the old one's.
		buf.reset();
		TimeDaemon.main(serve);
		Thread t = TimeDaemon.daemon_.thread_;
		waitFor("msecToGo");
		old.finalize(); // as the collector does once the old daemon is unreachable
		// The new daemon must still stop and free its ports after the old instance's finalize has
		// run.
		shutdown(t);
	}

	// the daemon's thread ends and its ports are free
	static void shutdown(Thread t) throws Exception {
		TimeDaemon.main(new String[] {"-shutdown"});
		t.join(2000);
		assertFalse(t.isAlive());
		bind(37).close();
		bind(123).close();
	}

	@Test public void stopsWhilePolling() throws Exception {
		// its own SNTP server answers "alarm", so the target stays silent
		TimeDaemon.main(new String[] {"-verbose", "-sched", "debug", "-target", "localhost"});
		Thread t = TimeDaemon.daemon_.thread_;
		// Waits until a 48-byte packet has been dumped, so the shutdown comes mid-poll.
		waitFor("Dumping 48/48");
		shutdown(t);
		String s = buf.toString();
		// Stopping mid-poll must not surface as a transport error.
		assertTrue(s, s.contains("Shutdown, reason: Operator requested shutdown") && !s.contains("Transport exception"));
	}

	@Test public void mistakes() {
		TimeDaemon.main(new String[0]);
		TimeDaemon.main(new String[] {"localhost"});
		TimeDaemon.main(new String[] {"-target", "localhost", "-x"});
		TimeDaemon.main(new String[] {"-sched", "weekly"});
		assertEquals("Usage is incorrect ...\nUsage is incorrect ...\nUsage is incorrect ... -x\n"
			+ "Usage is incorrect ... weekly\n", buf.toString());
		// No bad invocation leaves a daemon behind.
		assertNull(TimeDaemon.daemon_);
	}
}
