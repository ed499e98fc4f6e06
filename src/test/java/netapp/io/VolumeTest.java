/*
 * Exercises Volume and SnapShot on a temporary directory. A volume is a directory, and each
 * snapshot keeps a copy of its files under .snapshot/<name>. The first test covers listing,
 * renaming, deleting, reserve percentages and destroy. The second checks that calls made in the
 * wrong order throw IOException: before create, twice in a row, or on a snapshot that does not
 * exist.
 */
package netapp.io;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class VolumeTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Uses the platform default charset, matching write's getBytes, so the text round-trips.
	 */
	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()));
	}

	static void write(File f, String s) throws IOException {
		FileOutputStream o = new FileOutputStream(f);
		o.write(s.getBytes());
		o.close();
	}

	@Test public void volumeAndSnapshots() throws Exception {
		File d = new File(tmp.getRoot(), "vol1");
		Volume v = new Volume(d.getPath());
		v.create(new String[] { "0a.1", "0a.2" });
		v.add(2, 1);
		// A created volume with no snapshots lists an empty array, while an uncreated one answers
		// null (see errors).
		assertEquals(0, v.getSnapShots().length);
		write(new File(d, "data"), "before");
		SnapShot s = new SnapShot(v, "hourly.0");
		s.create();
		new SnapShot(v, "a").create();
		// Changing the live file after the snapshot leaves the snapshot's copy at "before", so the
		// snapshot is not a view of the live file.
		write(new File(d, "data"), "after");
		assertEquals("before", read(new File(d, ".snapshot/hourly.0/data")));
		SnapShot[] l = v.getSnapShots();
		assertEquals(2, l.length);
		// "a" comes first although it was created second, so the listing is ordered by name ("a"
		// before "hourly.0").
		assertEquals("a", l[0].name());
		assertEquals(new File(d, ".snapshot/a/inofile"), l[0].getInodeFile());
		assertEquals(new File(d, ".snapshot/a/blkmap"), l[0].getBlkMap());
		s.rename("nightly.0");
		assertTrue(new File(d, ".snapshot/nightly.0/data").isFile());
		l[0].delete();
		assertEquals(1, v.getSnapShots().length);
		// reserve answers the previous value: 20 at first, then the 30 just set.
		assertEquals(20, s.reserve(30));
		assertEquals(30, s.reserve(10));
		v.destroy();
		assertFalse(d.exists());

		// The same path can be created again once destroyed, here with the count form of create.
		Volume w = new Volume(d.getPath());
		w.create(8, 3, 1);
		w.destroy();
	}

	@Test public void errors() throws Exception {
		File d = new File(tmp.getRoot(), "vol1");
		Volume v = new Volume(d.getPath());
		assertNull(v.getSnapShots());
		try { v.add(new String[0]); fail(); } catch (IOException e) { }
		try { v.destroy(); fail(); } catch (IOException e) { }
		v.create(2, 1);
		try { v.create(2, 1); fail(); } catch (IOException e) { }
		SnapShot s = new SnapShot(v, "a");
		try { s.delete(); fail(); } catch (IOException e) { }
		try { s.rename("b"); fail(); } catch (IOException e) { }
		s.create();
		try { s.create(); fail(); } catch (IOException e) { }
		try { s.reserve(-1); fail(); } catch (IOException e) { }
		// Accepted percentages run from 0 to 100 inclusive, as the next two calls show.
		try { s.reserve(101); fail(); } catch (IOException e) { }
		assertEquals(20, s.reserve(100));
		assertEquals(100, s.reserve(0));
		v.destroy();
	}
}
