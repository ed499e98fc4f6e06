/*
 * Checks three things about the cluster time daemon. It passes over a cluster target it cannot use
 * and polls the next one. It stops on -shutdown and frees ports 37 and 123. Its next timeout is
 * ten minutes longer than the plain time daemon's.
 */
package netapp.daemons.cftimed;

import static org.junit.Assert.*;

import java.io.*;
import java.util.Random;
import org.junit.*;
import static netapp.daemons.sntp.SntpClientTest.bind;
import netapp.daemons.timed.TimeDaemon;

public class CfTimeDaemonTest {
	long base, cf;

	@Test public void ignoresClusterPollsOthers() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(buf, true));
		Thread t = null;
		try {
			CfTimeDaemon.main(new String[] {"-target", "cluster", "-target", "localhost,udptime"});
			// the unlicensed cluster target is passed over at once, so localhost answers within seconds
			for (int i = 0; i < 100 && !buf.toString().contains("tolerance"); i++)
				Thread.sleep(30);
			// The daemon runs on a thread named CfTimeDaemon, found by name so the test can wait
			// for it to end.
			for (Thread a : Thread.getAllStackTraces().keySet())
				if (a.getName().equals("CfTimeDaemon")) t = a;
		} finally {
			CfTimeDaemon.main(new String[] {"-shutdown"});
			System.setErr(err);
		}
		t.join(2000);
		assertFalse(t.isAlive());
		// Binding succeeds only once the daemon has released its ports.
		bind(37).close();
		bind(123).close();
		String s = buf.toString();
		assertTrue(s, s.startsWith("syslog[7]: Time offset within tolerance [localhost/127.0.0.1]: actual -"));
	}

	@Test public void notMasterAddsSlop() {
		// Both instances draw from a Random seeded with 7. Any difference in getNextTimeout
		// therefore comes from the subclass alone: 10 * 60 * 1000 ms.
		new TimeDaemon() {{ random_ = new Random(7); base = getNextTimeout(); }};
		new CfTimeDaemon() {{ random_ = new Random(7); cf = getNextTimeout(); }};
		assertEquals(base + 10 * 60 * 1000, cf);
	}
}
