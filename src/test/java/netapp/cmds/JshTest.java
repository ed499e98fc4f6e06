/*
 * Drives the jsh shell in-process: a script is fed on standard input and the text the shell writes
 * is checked. The tests cover its built-in commands, user classes loaded from directories and zip
 * files, and changes to the class path. The jsh helper swaps the process-wide standard streams and
 * afterwards restores them and the working directory. Each call therefore hands back the shell's
 * combined output as one string.
 */
package netapp.cmds;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.file.*;
import java.util.zip.*;
import javax.tools.ToolProvider;
import org.junit.*;
import org.junit.rules.TemporaryFolder;
import netapp.util.ONTAP;

public class JshTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Collects stdout and stderr of every jsh call in a test. It is never reset, so a second call
	 * in the same test returns the first call's text as well.
	 */
	ByteArrayOutputStream buf = new ByteArrayOutputStream();

	// runs jsh's main on the input, its output (out and err) in buf
	String jsh(String input, String... args) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out, err = System.err, p = new PrintStream(buf, true);
		String home = System.getProperty("user.dir");
		System.setIn(new ByteArrayInputStream(input.getBytes()));
		System.setOut(p);
		System.setErr(p);
		try {
			jsh.main(args);
			// Background jobs may still be printing after main returns. The loop scans the thread
			// groups under the current one and sleeps while the group named jsh has live threads.
			// The counter w is shared by all groups, so the whole wait is capped at 100 sleeps of
			// 50 ms, about five seconds.
			ThreadGroup[] g = new ThreadGroup[99]; // wait for the jobs' threads
			for (int i = Thread.currentThread().getThreadGroup().enumerate(g), w = 0; i-- > 0; )
				while (g[i].getName().equals("jsh") && g[i].activeCount() > 0 && w++ < 100)
					Thread.sleep(50);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(err);
			// Commands such as cd change both the shell's current directory and user.dir.
			// Restoring them makes later calls and tests start from the same place.
			ONTAP.setCwd(home);
			System.setProperty("user.dir", home);
		}
		return buf.toString();
	}

	@Test public void builtins() throws Exception {
		// Canonical, so the path compared with pwd's output holds no symbolic links.
		File d = tmp.newFolder("d").getCanonicalFile();
		new File(d, "sub").mkdir();
		Path f = d.toPath().resolve("f");
		Files.write(f, "text\n".getBytes());
		// Fixed permissions make ls -l print exactly -rw-r----- for f.
		Files.setPosixFilePermissions(f, java.nio.file.attribute.PosixFilePermissions.fromString("rw-r-----"));
		String s = jsh("cd " + d + "\ncd sub\npwd\ncd ..\ncp f g\nmv g h\ncat h\nls -l\nrm f h\n"
			+ "ps -v\ngc\njprof on\nhelp\ncat\ncd nodir\ncd\npwd\nexit\n");
		// cd sub then pwd prints d/sub. cat h prints text because cp f g and then mv g h carried
		// f's content to h.
		assertTrue(s, s.contains("jsh> " + d + "/sub\n") && s.contains("jsh> text\n"));
		// The ls -l columns are tab-separated: mode, link count, a number, size, one more field
		// and the name. f holds "text\n", which is 5 bytes.
		assertTrue(s, s.matches("(?s).*\n-rw-r-----\t1\t\\d+\t5\t[^\t]+\tf\n.*"));
		assertTrue(s, s.matches("(?s).*\nd[-rwx]{9}\t2\t\\d+\t\\d+\t[^\t]+\tsub\n.*"));
		assertFalse(Files.exists(f) || new File(d, "g").exists() || new File(d, "h").exists());
		assertTrue(s, s.contains("Pri\tGroup\tName\n") && s.contains("Java Heap ")
			&& s.contains("profiling on") && s.contains("\tjprof on|off|dump\n"));
		// cat with no argument prints Arg expected. cd with no argument prints nothing and moves
		// to /, which the next pwd shows.
		assertTrue(s, s.contains("jsh> Arg expected\njsh> nodir : No such directory\njsh> jsh> /\njsh> "));
	}

	@Test public void runsClasses() throws Exception {
		File d = tmp.getRoot();
		// Hi prints its argument, then again from a thread that outlives main; Lp sleeps until interrupted
		Files.write(new File(d, "Hi.java").toPath(), ("public class Hi { public static void main(String[] a) {"
			+ " System.out.println(\"hi \" + a[0]); new Thread(() -> { try { Thread.sleep(300); }"
			+ " catch (Exception e) {} System.out.println(\"bye \" + a[0]); }).start(); } }").getBytes());
		Files.write(new File(d, "Lp.java").toPath(), ("public class Lp { public static void main(String[] a) {"
			+ " try { Thread.sleep(60000); } catch (InterruptedException e) { System.out.println(\"lp stopped\"); } } }").getBytes());
		// Zero means both sources compiled into d.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, d + "/Hi.java", d + "/Lp.java"));
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(d + "/lp.zip"));
		z.putNextEntry(new ZipEntry("Lp.class"));
		Files.copy(new File(d, "Lp.class").toPath(), z);
		z.close();
		// Deleting the loose class file leaves lp.zip as the only place Lp can load from.
		new File(d, "Lp.class").delete();

		String s = jsh("classpath " + d + ":" + d + "/lp.zip\nHi x\npwd\nLp &\nps\nkill -1 Lp*\n"
			+ "reboot now\nfcp x\nnosuch\nexit\n");
		// bye x appears before the next prompt, so the shell waits for the threads Hi started
		// before it reads pwd.
		assertTrue(s, s.contains("hi x\nbye x\njsh> /\n"));
		// ps lists the background Lp in group jsh. kill -1 Lp* interrupts it, and its catch prints
		// lp stopped.
		assertTrue(s, s.contains("\tjsh\tLp\t") && s.contains("lp stopped"));
		assertTrue(s, s.contains("ONTAP: would run console command: reboot now")
			&& s.contains("Usage: fcp") && s.contains("No such class: netapp.cmds.nosuch"));

		// In the command-line form, -classpath and a class name run that class directly, and the
		// empty input then ends the shell.
		s = jsh("", "-classpath", d.getPath(), "Hi", "cl");
		assertTrue(s, s.contains("hi cl\nbye cl\n"));
	}

	@Test public void syspath() throws Exception {
		File d = tmp.getRoot();
		Files.write(new File(d, "Sp.java").toPath(), "public class Sp { public static void main(String[] a) { System.out.println(\"sp\"); } }".getBytes());
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, d + "/Sp.java"));
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(d + "/sp.zip"));
		z.putNextEntry(new ZipEntry("Sp.class"));
		Files.copy(new File(d, "Sp.class").toPath(), z);
		z.close();
		new File(d, "Sp.class").delete();
		String cp = ONTAP.classpath(null);

		// The bare syspath at the end prints the path unchanged, so the directory refused with Bad
		// CLASSPATH was not added.
		String s = jsh("Sp\nsyspath " + d + "/sp.zip\nSp\nCompile " + d + "/sp.zip\nsyspath " + d + "\nsyspath\nexit\n");
		assertTrue(s, s.contains("jsh> No such class: netapp.cmds.Sp\njsh> " + cp + ":" + d + "/sp.zip\njsh> sp\n"));
		assertTrue(s, s.contains("Compiling Sp\nPrecompile: loaded Sp\n") && s.contains("jsh> Bad CLASSPATH\njsh> " + cp + ":" + d + "/sp.zip"));
	}
}
