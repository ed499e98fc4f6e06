/*
 * Implements an interactive command shell whose built-in commands cover file handling, thread
 * listing and killing, heap reporting, profiling and class paths, and which runs any other command
 * either through ONTAP.system or as a Java class on its own thread. main reads one line at a time,
 * matches the first token against the built-in names, and hands anything unmatched to builtin,
 * which tries ONTAP.system and falls back to execute. The shell's working directory and
 * application class path are instance state, shared by the commands that read or change them.
 */
package netapp.cmds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

import netapp.io.waflFile;
import netapp.security.FilerSecurity;
import netapp.util.ONTAP;

public class jsh {
    /**
     * Shell-level working directory; cd keeps it in step with ONTAP's cwd and the user.dir system
     * property.
     */
    private String cwd = "/";
    private static final String vers = "1.0h";
    /**
     * Class path handed to each JThread; replaced by the constructor, the -classpath option and
     * the classpath command.
     */
    private String AppPath = "/etc/java:/etc/java/netapp.zip";
    private String prompt;

    /**
     * Field initializers have already run here, so classPath can fall back to the default AppPath;
     * a failure to install FilerSecurity is ignored and the shell carries on.
     */
    public jsh() {
	System.out.println("Java Shell version " + vers);
	prompt = new String("jsh> ");
	AppPath = classPath();
	ONTAP.setCwd(cwd);
	FilerSecurity security = null;
	try {
	    security = new FilerSecurity();
	    System.setSecurityManager(security);
	} catch(Exception e) {
	}
    }

    /**
     * Rebuilds java.class.path without the "/etc/java/classes.zip" entry, leaving a trailing
     * colon, e.g. "a:/etc/java/classes.zip:b" becomes "a:b:". Any exception, such as a missing
     * property, returns the current AppPath instead.
     */
    private String classPath() {
	try {
	    // remove CFE class path entry
	    String sys_path = System.getProperty("java.class.path");
	    StringBuffer new_path = new StringBuffer(sys_path.length());
	    StringTokenizer st = new StringTokenizer(sys_path, ":");
	    while (st.hasMoreTokens()) {
		String dir = st.nextToken();
		if (!dir.equals("/etc/java/classes.zip")) {
		    new_path.append(dir);
		    new_path.append(':');
		}
	    }
	    return new_path.toString();
	} catch (Exception e) {
	    return AppPath;
	}
    }

    /**
     * Command-line arguments run one command and exit; with none, the shell reads lines until
     * "exit" or end of input.
     */
    public static void main(String args[]) {
	String cmd;
	StringTokenizer t;
	int len = 0;
	String[] targs;

	jsh j = new jsh();

	if (args.length > 0) {
	    // For ["-classpath", "/x", "Foo", "a"] this sets AppPath to "/x" and runs ["Foo", "a"];
	    // with only "-classpath /x", len is 0 and the interactive loop starts.
	    if (args[0].equals("-classpath")) {
		j.AppPath = args[1];
		len = args.length - 2;
		targs = new String[len];
		for (int i = 0; i < len; i++) {
		    targs[i] = args[i + 2];
		}
	    } else {
		targs = args;
		len = args.length;
	    }
	    if (len > 0) {
		try {
		    // Run with background set, so the thread is started without waiting for it.
		    j.execute(targs, len, true);
		} catch (Exception e) {
		    System.err.println("jsh Exception: " + e.getMessage());
		}
		return;
	    }
	}

	BufferedReader in = null;
	try {
	    in = new BufferedReader(new InputStreamReader(System.in));
	} catch(Exception ex) {
	    System.out.println("jsh: Can't read input");
	    return;
	}

	for (;;) {
	    try {
		System.out.print(j.prompt);
		if ((cmd = in.readLine()) == null) {
		    return;
		}
		// Splits on whitespace; blank lines produce no token and just show the prompt again.
		t = new StringTokenizer(cmd);
		if (!t.hasMoreTokens()) {
		    continue;
		}
		cmd = t.nextToken();

		if (cmd.equals("exit")) {
		    return;
		}

		// handle builtin's

		if (cmd.equals("cd")) {
		    try {
			j.cd(t.nextToken());
		    } catch (NoSuchElementException et) {
			j.cd("/");
		    }
		    continue;
		}
		if (cmd.equals("pwd")) {
		    j.pwd();
		    continue;
		}
		if (cmd.equals("ls")) {
		    // Any further token selects long format, not only "-l".
		    j.ls(t.hasMoreTokens());
		    continue;
		}
		if (cmd.equals("rm")) {
		    j.rm(t);
		    continue;
		}
		if (cmd.equals("mv")) {
		    j.mv(t.nextToken(), t.nextToken());
		    continue;
		}
		if (cmd.equals("cp")) {
		    j.cp(t.nextToken(), t.nextToken());
		    continue;
		}
		if (cmd.equals("cat")) {
		    j.cat(t.nextToken());
		    continue;
		}
		if (cmd.equals("ps")) {
		    j.ps(t.hasMoreTokens());
		    continue;
		}
		if (cmd.equals("gc")) {
		    j.gc();
		    continue;
		}
		if (cmd.equals("jprof")) {
		    j.jprof(t);
		    continue;
		}
		if (cmd.equals("syspath")) {
		    j.syspath(t);
		    continue;
		}
		if (cmd.equals("kill")) {
		    j.kill(t.nextToken(), t.nextToken());
		    continue;
		}
		if (cmd.equals("classpath")) {
		    if (t.hasMoreTokens()) {
			j.AppPath = t.nextToken();
		    } else {
			System.out.println(j.AppPath);
		    }
		    continue;
		}
		if (cmd.equals("help") || cmd.equals("?")) {
		    j.help();
		    continue;
		}

		try {
		    // Unmatched commands go to builtin; any exception from it is reported as an unknown
		    // command.
		    j.builtin(cmd, t);
		} catch (Exception e) {
		    System.out.println("No such cmd: " + cmd);
		}

	    } catch(IOException e) {
		System.out.println("IOException");
	    } catch(NoSuchElementException n) {
		System.out.println("Arg expected");
	    }
	}
    }

    /**
     * Packs the command and its remaining tokens into one array, e.g. "Foo a &" gives ["Foo", "a",
     * "&"] with i = 3.
     */
    void builtin(String cmd, StringTokenizer st) throws Exception {
	String[] targs;
	targs = new String[st.countTokens()+1];
	targs[0] = cmd;
	int i = targs.length;

	for (int k = 1; k < targs.length; k++) {
	    try {
		targs[k] = st.nextToken();
	    } catch (NoSuchElementException n) {
		break;
	    }
	}

	try {
	    // First check for internal system commands
	    ONTAP.system(targs);
	} catch (Exception e) {

	    // A trailing "&" runs the job in the background and is dropped from the count passed to
	    // execute, so the class sees only ["Foo", "a"].
	    boolean background
		    = targs[i-1].equals("&");
	    if (background) {
		i--;
	    }
	    execute(targs, i, background);
	}
    }

    /**
     * Each job gets its own daemon thread group, which the runtime destroys once its last thread
     * ends; n tells JThread how many leading entries of targs to use.
     */
    private void execute(String[] targs, int n, boolean background)
	throws Exception {

	ThreadGroup tg = new ThreadGroup("jsh");
	tg.setDaemon(true);
	Thread jt = new JThread(tg, targs, n, AppPath);

	jt.setName(targs[0]);
	jt.start();

	//
	// If not a background job, wait for the thread *and* it's descendants.
	//
	if (!background) {
	    jt.join();
	    // The group is sampled only after the main thread has ended, so threads started after this
	    // snapshot are not waited for; enumerate may fill fewer slots than count, hence the null
	    // check.
	    int count = tg.activeCount();
	    Thread[] threadlist = new Thread[count];
	    tg.enumerate(threadlist);
	    for (int i = 0; i < count; i++) {
		if (threadlist[i] != null) {
		    if (!threadlist[i].isDaemon()) {
			threadlist[i].join();
		    }
		}
	    }
	}
    }

    private void pwd() {
	System.out.println(cwd);
    }

    /**
     * Relative paths resolve against the shell's cwd, not the process directory; the canonical
     * path removes "." and ".." before cwd, ONTAP and user.dir are updated together.
     */
    private void cd(String path) {
	File f = new File(path);
	if (!f.isAbsolute()) f = new File(cwd, path);
	if (f.isDirectory() == false) {
	    System.out.println(path + " : No such directory");
	    return;
	}
	try {
	    cwd = f.getCanonicalPath();
	    ONTAP.setCwd(cwd);
	    Properties p = System.getProperties();
	    p.put("user.dir", cwd);
	    System.setProperties(p);
	} catch (IOException e) {
	    System.out.println("Bad path: " + path);
	    e.printStackTrace();
	}
    }

    private void ls(boolean longfmt) {
	File dir = new File(cwd);
	String[] fname = dir.list();

	if  (fname == null) {
	    System.out.println("Can't determine cwd: " + cwd);
	    return;
	}
	// Default pattern and symbols for the default locale.
	DateFormat df = new SimpleDateFormat();
	for (int i = 0; i<fname.length; i++) {
	    if (longfmt) {
		waflFile f = new waflFile(fname[i]);
		String ldate = df.format(new Date(f.lastModified()));
		// An error on one entry prints that entry's message and the listing continues with the
		// next name.
		try {
		    System.out.println(unix_perm(f) + "\t" +
				       f.links() + "\t" +
				       f.owner() + "\t" +
				       f.length() + "\t" +
				       ldate + "\t" +
				       fname[i]);
		} catch(Exception e) {
		    System.out.println(fname[i] + " : " + e.getMessage());
		}
	    } else {
		System.out.println(fname[i]);
	    }
	}
    }

    /**
     * Converts the octal permission bits into a ten-character string, e.g. a plain file with perm
     * 0754 gives "-rwxr-xr--".
     */
    private String unix_perm(waflFile f) throws Exception {
	StringBuffer s = new StringBuffer();
	if (f.isDirectory()) {
	    s.append('d');
	} else {
	    s.append('-');
	}
	int p = f.perm();
	if ((p & 0400) != 0) {
	    s.append('r');
	} else {
	    s.append('-');
	}
	if ((p & 0200) != 0) {
	    s.append('w');
	} else {
	    s.append('-');
	}
	if ((p & 0100) != 0) {
	    s.append('x');
	} else {
	    s.append('-');
	}
	if ((p & 0040) != 0) {
	    s.append('r');
	} else {
	    s.append('-');
	}
	if ((p & 0020) != 0) {
	    s.append('w');
	} else {
	    s.append('-');
	}
	if ((p & 0010) != 0) {
	    s.append('x');
	} else {
	    s.append('-');
	}
	if ((p & 0004) != 0) {
	    s.append('r');
	} else {
	    s.append('-');
	}
	if ((p & 0002) != 0) {
	    s.append('w');
	} else {
	    s.append('-');
	}
	if ((p & 0001) != 0) {
	    s.append('x');
	} else {
	    s.append('-');
	}
	return s.toString();
    }

    private void cat(String filename) {
	try {
	    BufferedReader r = new BufferedReader(new FileReader(filename));
	    String s;
	    try {
		while ((s = r.readLine()) != null) {
		    System.out.println(s);
		}
	    } finally {
		// Closes the reader even when a read fails partway through.
		r.close();
	    }
	} catch (FileNotFoundException ex) {
	    System.out.println(filename + " : Not found");
	} catch (IOException e) {
	    System.out.println(filename + " : IO Exception");
	}
    }

    /**
     * Deletes each remaining token in turn; a false return is reported and the loop continues with
     * the next name.
     */
    private void rm(StringTokenizer filen) {
	File f = null;
	try {
	    while (filen.hasMoreTokens()) {
		String fname = filen.nextToken();
		f = new File(fname);
		if (!f.delete()) {
		    System.out.println("Can't remove " + f.getPath());
		}
	    }
	} catch (Exception e) {
	    System.out.println("Can't delete " + f.getPath());
	    return;
	}
    }

    private void cp(String from, String to) {
	FileInputStream fin = null;
	FileOutputStream fout = null;
	try {
	    int bytes_read = -1;
	    byte buffer[] = new byte[4096];
	    File tof = new File(to);
	    // The input is opened before the output, so a missing source fails before the destination
	    // is created or truncated.
	    fin = new FileInputStream(from);
	    fout = new FileOutputStream(tof);
	    // Copies in 4096-byte chunks until read returns -1; an error partway leaves a partial
	    // destination file.
	    while ((bytes_read = fin.read(buffer)) != -1) {
		fout.write(buffer, 0, bytes_read);
	    }
	} catch(Exception e) {
	    System.out.println("Can't cp ");
	} finally {
	    try {
		if (fin != null) fin.close();
		if (fout != null) fout.close();
	    } catch (IOException e) {
	    }
	}	
    }

    private void mv(String from, String to) {
	try {
	    File fromF = new File(from);
	    File toF = new File(to);
	    // renameTo reports failure by returning false rather than throwing.
	    if (!fromF.renameTo(toF))
		System.out.println("mv failed");
	} catch (Exception e) {
	    System.out.println("Can't rename file: " + from);
	    return;
	}
    }

    private void ps(boolean verbose) {
	// Climbs to the root thread group so that the listing covers every thread, not only this
	// shell's.
	ThreadGroup tg = Thread.currentThread().getThreadGroup();
	while (tg.getParent() != null) {
	    tg = tg.getParent();
	}
	System.out.println("Pri\tGroup\tName");
	listGroup(tg, verbose);
    }

    private void gc() {
	Runtime r = Runtime.getRuntime();
	r.gc();
	long tot = r.totalMemory();
	long free = r.freeMemory();
	long used = tot - free;
	// Integer percentage, truncated: total 1000 and free 250 give used 750 and 75%.
	long u_pct = (used * 100) / tot;
	System.out.println("Java Heap " + tot + " Used " + used +
			" (" + u_pct  + "%)");
    }

    /**
     * The signal "-9" stops the matched threads; any other signal string interrupts them.
     */
    private void kill(String sig, String threadName) {
	ThreadGroup tg = Thread.currentThread().getThreadGroup();
	while (tg.getParent() != null) {
	    tg = tg.getParent();
	}
	int count = tg.activeCount();
	Thread[] threadlist = new Thread[count];
	tg.enumerate(threadlist);

	boolean found = false;
	// prefix match on "*" suffix
	boolean prefix_match = false;
	// "Foo*" matches every thread whose name starts with "Foo", such as Foo and Foobar; an exact
	// name acts only on the first match.
	if (threadName.endsWith("*")) {
	    prefix_match = true;
	    threadName = 
		threadName.substring(0,threadName.length() - 1);
	}

	for (int i = 0; i < threadlist.length; i++) {
	    Thread t = threadlist[i];
	    if (t == null) {
		continue;
	    }
	    if (prefix_match) {
		if (t.getName().startsWith(threadName)) {
		    found = true;
		    if (sig.equals("-9")) {
			t.stop();
		    } else {
			t.interrupt();
		    }
		}
	    } else if (threadName.equals(t.getName())) {
		found = true;
		if (sig.equals("-9")) {
		    t.stop();
		} else {
		    t.interrupt();
		}
		break;
	    }
	}
	if (found == false) {
	    System.err.println("Thread not found " + threadName);
	}
    }

    /**
     * A missing or unknown subcommand prints the usage line.
     */
    private void jprof(StringTokenizer arg) {
	try {
	    String cmd = arg.nextToken();
	    if (cmd.equals("on")) {
		ONTAP.prof(true);
	    } else if (cmd.equals("off")) {
		ONTAP.prof(false);
	    } else if (cmd.equals("dump")) {
		ONTAP.prof_dump();
	    } else {
		throw new NoSuchElementException();
	    }
	} catch (NoSuchElementException e) {
	    System.out.println("usage: jprof [on|off|dump]");
	}
    }

    private void syspath(StringTokenizer arg) {
	try {
	    if (arg.hasMoreTokens()) {
		// The value ONTAP.classpath returns is printed and stored as java.class.path; with no
		// argument it is printed only.
		String newp = ONTAP.classpath(arg.nextToken());
		System.out.println(newp);
		Properties p = System.getProperties();
		p.put("java.class.path",newp);
		System.setProperties(p);
	    } else {
		System.out.println(ONTAP.classpath(null));
	    }
	} catch (Exception e) {
	    System.out.println("Bad CLASSPATH");
	}
    }

    private void listGroup(ThreadGroup tg, boolean verbose) {
	int count = tg.activeCount();
	Thread[] threadlist = new Thread[count];
	// enumerate includes subgroups, so called on the root group this lists threads from every
	// group.
	tg.enumerate(threadlist);

	for (int i = 0; i < count; i++) {
	    if (threadlist[i] == null) {
		continue;
	    }
	    String status = new String(" ");
	    // Dead threads are skipped unless verbose, which shows them marked "(zombie)"; their group
	    // may be null, printed as "???".
	    if (!threadlist[i].isAlive()) {
		if (!verbose) {
		    continue;
		}
		status = new String("(zombie)");
	    }

	    ThreadGroup tgroup = threadlist[i].getThreadGroup();
	    String gname = new String("???");
	    if (tgroup != null) {
		 gname = tgroup.getName();
	    }
	    System.out.println(threadlist[i].getPriority() + "\t" +
				gname + "\t" +
				threadlist[i].getName() + "\t" +
				status);
	}
    }

    private void help() {
	System.out.println("Java Shell commands:");
	System.out.println("\tcd [directory]");
	System.out.println("\tpwd");
	System.out.println("\tls [-l]");
	System.out.println("\tcat file");
	System.out.println("\trm file [file2 ...]");
	System.out.println("\tcp src dest");
	System.out.println("\tmv src dest");
	System.out.println("\tps");
	System.out.println("\tkill <-1|-9> threadName ");
	System.out.println("\tgc");
	System.out.println("\tjprof on|off|dump");
	System.out.println("\tclasspath [pathname]");
	System.out.println("\tsyspath [pathname]");
	System.out.println("\tjava_class [&]");
	System.out.println("\tONTAP_cmd");
    }
}
