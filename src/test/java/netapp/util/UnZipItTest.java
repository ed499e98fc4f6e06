/*
 * Checks UnZipIt's extraction. main unpacks an archive and prints each path it creates; entries
 * without a leading slash land under "/". unzipit refuses entries that would fall outside the
 * folder it is given. The last test runs the program through stubs/filer with no argument and
 * checks the usage message and exit code.
 */
package netapp.util;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.Files;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;

public class UnZipItTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void unpacksAndPrintsPaths() throws Exception {
		String d = tmp.getRoot().getCanonicalPath();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(d + "/u.zip"));
		// Dropping the canonical path's leading slash makes these entries resolve to the same
		// place as d/r, inside the temporary folder.
		z.putNextEntry(new ZipEntry(d.substring(1) + "/r/")); // relative: goes under "/"
		z.putNextEntry(new ZipEntry(d.substring(1) + "/r/a"));
		z.write("alpha".getBytes());
		z.putNextEntry(new ZipEntry(d + "/b/c"));
		z.write("beta".getBytes());
		z.close();
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			UnZipIt.main(new String[] { d + "/u.zip" });
		} finally {
			System.setOut(out);
		}
		String s = buf.toString();
		assertTrue(s, s.matches("/*" + d + "/r\n/*" + d + "/r/a\n" + d + "/b/c\n"));
		assertEquals("alpha", new String(Files.readAllBytes(new File(d, "r/a").toPath())));
		assertEquals("beta", new String(Files.readAllBytes(new File(d, "b/c").toPath())));
	}

	@Test public void keepsEntriesInsideRelDir() throws Exception {
		String d = tmp.getRoot().getCanonicalPath();
		tmp.newFolder("in");
		// A parent-relative name and an absolute name both point outside d/in. Each must fail with
		// the folder and entry in the message and leave nothing created.
		for (String n : new String[] { "../out", d + "/out" }) {
			ZipOutputStream z = new ZipOutputStream(new FileOutputStream(d + "/v.zip"));
			z.putNextEntry(new ZipEntry(n));
			z.close();
			try {
				UnZipIt.unzipit(d + "/v.zip", false, d + "/in");
				fail();
			} catch (IOException e) {
				assertEquals("Entry outside of " + d + "/in: " + n, e.getMessage());
			}
			assertFalse(new File(d, "out").exists());
		}
	}

	@Test public void usageWithoutArgument() throws Exception {
		// Runs from the working directory. The expected result is exit status 1 with the usage
		// line on standard error.
		Process p = new ProcessBuilder("stubs/filer", "netapp.util.UnZipIt").start();
		assertEquals(1, p.waitFor());
		assertEquals("usage: UnZipIt {zipfile}\n", new String(p.getErrorStream().readAllBytes()));
	}
}
