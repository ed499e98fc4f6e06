/*
 * Checks, through what it prints to standard error, that Compile.main given a folder or a zip
 * compiles and loads each class file, reports trouble for a class it can't load, and skips other
 * entries. Class names come from the path starting at the named folder, so netapp/cmds/fcp.class
 * is netapp.cmds.fcp.
 */
package netapp.cmds;

import static org.junit.Assert.*;

import java.io.*;
import java.util.zip.*;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import netapp.util.ONTAP;

public class CompileTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test public void compilesFolderAndZip() throws Exception {
		File d = tmp.getRoot();
		new File(d, "netapp/cmds").mkdirs();
		new File(d, "netapp/cmds/fcp.class").createNewFile();
		new File(d, "netapp/Nope.class").createNewFile();
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(d + "/c.zip"));
		z.putNextEntry(new ZipEntry("netapp/cmds/jsh.class"));
		z.putNextEntry(new ZipEntry("README"));
		z.close();
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// stderr is swapped for a buffer and restored in finally, so a failing call cannot leave
		// it redirected.
		System.setErr(new PrintStream(buf, true));
		try {
			Compile.main(new String[] { d + "/netapp" });
			Compile.main(new String[] { d + "/c.zip" });
		} finally {
			System.setErr(err);
		}
		String s = buf.toString();
		assertTrue(s, s.contains("Compiling netapp.cmds.fcp\nPrecompile: loaded netapp.cmds.fcp\n")
			&& s.contains("Compiling netapp.Nope\nTrouble compiling")
			&& s.contains("Compiling netapp.cmds.jsh\nPrecompile: loaded netapp.cmds.jsh\n")
			&& !s.contains("README"));
		// With no extra path, ONTAP.classpath ends with the fixed redshift zip.
		assertTrue(ONTAP.classpath(null).endsWith(":/etc/java/redshift.zip"));
	}
}
