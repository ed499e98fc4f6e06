/*
 * Starts the fcp server as a separate process and copies a small tree to it with fcp.main, then
 * checks that contents, modes, owners and a named pipe arrive, that a dangling link and a socket
 * are reported as skipped, and that a link to . is not followed. It also checks the usage message,
 * that a file sent by a raw client survives the client hanging up, and that an unlistable folder
 * is reported.
 */
package netapp.cmds;

import static org.junit.Assert.*;

import java.io.*;
import java.net.Socket;
import java.nio.file.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class FcpTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	static int attr(File f, String name) throws IOException {
		// unix: attributes need a Unix filesystem; links are not followed, so a link's own
		// attributes are read.
		return (Integer) Files.getAttribute(f.toPath(), "unix:" + name, LinkOption.NOFOLLOW_LINKS);
	}

	@Test(timeout = 60000) public void copiesTreeToServer() throws Exception {
		File src = tmp.newFolder("src"), dst = tmp.newFolder("dst"), d = new File(src, "d");
		d.mkdir();
		Files.setAttribute(d.toPath(), "unix:mode", 0751);
		Path f = d.toPath().resolve("f");
		byte[] data = new byte[100000];
		new java.util.Random(1).nextBytes(data);
		Files.write(f, data);
		Files.setAttribute(f, "unix:mode", 0640);
		// Changing uid and gid needs root.
		Files.setAttribute(f, "unix:uid", 12);
		Files.setAttribute(f, "unix:gid", 34);
		assertEquals(0, new ProcessBuilder("mkfifo", "-m", "620", src + "/p").start().waitFor());
		// skipped, or not descended into
		Files.createSymbolicLink(src.toPath().resolve("dangling"), Paths.get("nowhere"));
		java.nio.channels.ServerSocketChannel.open(java.net.StandardProtocolFamily.UNIX)
			.bind(java.net.UnixDomainSocketAddress.of(src + "/sock")).close();
		Files.createSymbolicLink(src.toPath().resolve("self"), Paths.get("."));

		// the server, as fcp with no arguments starts it
		Process server = new ProcessBuilder("stubs/filer", "netapp.cmds.fcp")
			.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try {
			// Polls port 5463 every 100 ms until the server listens, giving up after about 100
			// tries.
			for (int i = 0; ; i++) {
				try {
					new Socket("127.0.0.1", 5463).close();
					break;
				} catch (IOException e) {
					if (i > 100) throw e;
					Thread.sleep(100);
				}
			}
			System.setOut(new PrintStream(buf, true));
			// Despite the trailing slash, the asserts below expect src's contents directly in dst,
			// as dst/d.
			fcp.main(new String[] { src.getPath() + "/", "localhost:" + dst });
			// Neither this call nor the next names a filer:dir destination, so each prints the
			// usage line checked at the end.
			fcp.main(new String[] { src.getPath() });
			fcp.main(new String[] { src.getPath(), "localhost" });

			// a client that drops the connection after a file leaves that file whole
			Socket c = new Socket("127.0.0.1", 5463);
			DataOutputStream o = new DataOutputStream(c.getOutputStream());
			String k = dst + "/kept";
			o.writeChar(fcp.CREATE_FILE); // meta data and contents, as FileWorker sends them
			o.writeShort(k.length());
			o.writeChars(k);
			o.writeLong(4);
			for (int v : new int[] { 0, 0, 0644, 0 }) o.writeInt(v); // owner, group, perm, major_minor
			o.writeBytes("kept");
			// The server answers each file with a char; 0 is expected here.
			assertEquals(0, new DataInputStream(c.getInputStream()).readChar());
			c.close();
			// Gives the server time to finish the file after the close.
			Thread.sleep(500);
			assertEquals("kept", new String(Files.readAllBytes(Paths.get(k))));

			// a folder the client may not list is reported (run without root's access to every folder)
			File src2 = tmp.newFolder("src2"), locked = new File(src2, "locked");
			locked.mkdir();
			locked.setReadable(false);
			// The output is read to its end, which waits for the run to close its output.
			Process p = new ProcessBuilder("setpriv", "--bounding-set", "-dac_override,-dac_read_search", "stubs/filer",
				"netapp.cmds.fcp", src2.getPath(), "localhost:" + tmp.newFolder("dst2")).redirectErrorStream(true).start();
			String s2 = new String(p.getInputStream().readAllBytes());
			assertTrue(s2, s2.contains("Can't read dir: " + locked + "\n"));
		} finally {
			System.setOut(out);
			server.destroy();
			server.waitFor();
		}
		File d2 = new File(dst, "d"), f2 = new File(d2, "f"), p2 = new File(dst, "p");
		// Modes include the file type bits: 040000 for a folder, 0100000 for a regular file,
		// 010000 for a FIFO.
		assertEquals(040751, attr(d2, "mode"));
		assertArrayEquals(data, Files.readAllBytes(f2.toPath()));
		assertEquals(0100640, attr(f2, "mode"));
		assertEquals(12, attr(f2, "uid"));
		assertEquals(34, attr(f2, "gid"));
		assertEquals(010620, attr(p2, "mode"));
		// The link to . must not be followed into a loop, and the dangling link must not be
		// created.
		assertFalse(new File(dst, "self/d").exists() || new File(dst, "dangling").exists());
		String s = buf.toString();
		assertTrue(s, s.contains("Unknown file type.Skipping " + src + "/dangling\n")
			&& s.contains("Unknown file type.Skipping " + src + "/sock\n")
			&& s.endsWith("\nUsage: fcp <src_dir> filer:<dest_dir>\nUsage: fcp <src_dir> filer:<dest_dir>\n"));
	}
}
