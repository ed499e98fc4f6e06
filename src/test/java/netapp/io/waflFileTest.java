/*
 * Checks waflFile against real files in a temporary folder. It reads attributes and changes mode,
 * owner and times. It also makes hard and symbolic links, FIFOs and character devices with mknod,
 * and copies file contents to a stream and a socket. The errors test checks the message or error
 * number carried by each waflException.
 */
package netapp.io;

import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class waflFileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void attributesAndChanges() throws Exception {
		File d = tmp.getRoot();
		FileOutputStream o = new FileOutputStream(new File(d, "f"));
		o.write("hello".getBytes());
		o.close();
		waflFile f = new waflFile(d, "f");
		assertEquals(waflFile.WF_REG, f.type());
		// One link now; after h is hard-linked to f below, the count becomes two.
		assertEquals(1, f.links());
		assertTrue(f.blocksize() > 0 && f.fileid() != 0);
		f.chmod(0640);
		f.chown(12, 34);
		f.setModTime(1000000000000L);
		f.setAccTime(900000000000L);
		assertEquals(0640, f.perm());
		assertEquals(12, f.owner());
		assertEquals(34, f.group());
		assertEquals(1000000000000L, f.lastModified());
		assertEquals(900000000000L, f.lastAccessed());
		assertEquals(0, f.getDosAttributes());

		new waflFile(d, "h").link(f.getPath());
		assertEquals(2, f.links());
		waflFile l = new waflFile(d + "/l", false);
		l.symlink("f");
		assertTrue(l.isSymlink());
		assertEquals("f", l.readlink());
		// A fresh waflFile built the other way reads the same target, so the link text comes from
		// disk.
		assertEquals("f", new waflFile(d, "l").readlink());
		// A regular file answers null from readlink rather than throwing.
		assertNull(f.readlink());

		waflFile p = new waflFile(d, "p");
		// The fourth argument becomes the owner, as the check two lines down shows.
		p.mknod(waflFile.WF_FIFO, 0, 0, 5, 6);
		assertTrue(p.isFifo() && p.isSpecial());
		assertEquals(5, p.owner());
		waflFile c = new waflFile(d, "c");
		c.mknod(waflFile.WF_CHR, 1, 3, 0, 0);
		assertTrue(c.isCharDev());
		// Major 1 sits above the low 16 bits and minor 3 in them: 0x10003.
		assertEquals(0x10003, c.major_minor());

		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// writeStream and the static writeFile each answer the byte count (5) and append to the
		// same stream, hence "hellohello".
		assertEquals(5, f.writeStream(b));
		assertEquals(5, waflFile.writeFile(f, b));
		assertEquals("hellohello", b.toString());
		// The client connects before accept, which the backlog of one allows. Closing s after
		// writeSocket ends the stream, so readAllBytes on the accepted side returns.
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Socket s = new Socket("127.0.0.1", ss.getLocalPort());
		Socket a = ss.accept();
		assertEquals(5, f.writeSocket(s));
		s.close();
		assertEquals("hello", new String(a.getInputStream().readAllBytes()));
		a.close();
		ss.close();
	}

	@Test public void errors() throws Exception {
		waflFile m = new waflFile(tmp.getRoot(), "missing");
		try {
			m.perm();
			fail();
		} catch (waflException e) {
			// A missing file's error text ends in "(NFS)", while a failed writeStream carries only
			// the method name.
			assertEquals("No such file or directory (NFS)", e.getMessage());
		}
		try {
			m.writeStream(new ByteArrayOutputStream());
			fail();
		} catch (waflException e) {
			assertEquals("writeStream", e.getMessage());
		}
		waflFile f = new waflFile(tmp.newFile().getPath());
		try {
			f.symlink("x");
			fail();
		} catch (waflException e) {
			assertEquals("File exists (NFS)", e.getMessage());
		}
		try {
			m.mknod(waflFile.WF_DIR, 0, 0, 0, 0);
			fail();
		} catch (waflException e) {
			assertEquals(22, e.getError());
		}
		try {
			f.setCreateTime(0);
			fail();
		} catch (waflException e) {
			assertEquals("Function not implemented", e.getMessage());
		}
		try {
			f.setDosAttributes(1);
			fail();
		} catch (waflException e) {
			assertEquals(78, e.getError());
		}
		// Both answer null on a plain file instead of throwing.
		assertNull(f.get8_3Name());
		assertNull(f.getACL());
	}
}
