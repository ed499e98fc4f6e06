/*
 * Stand-in for the filer kernel's Java face (Data ONTAP), which is built
 * into the filer's JVM.  Off a filer it runs the few console commands this
 * code issues by saying what it would do, logs to stderr, and never sets
 * this machine's clock.  Cluster failover is never licensed here.
 */
package netapp.util;

import java.io.File;
import java.util.Date;

public class ONTAP {
	private static String classPath = System.getProperty("java.class.path");
	private static boolean profiling = false;

	/*
	 * Run a console command; a name the console does not know throws.
	 */
	public static void system(String args[]) {
		String cmd = args.length > 0 ? args[0] : "";
		if (!cmd.equals("reboot") && !cmd.equals("download"))
			throw new IllegalArgumentException("Not a console command: " + cmd);
		String line = cmd;
		for (int i = 1; i < args.length; i++) line += " " + args[i];
		System.out.println("ONTAP: would run console command: " + line);
	}

	public static void system(String cmd) {
		system(new String[] { cmd });
	}

	public static void syslog(int level, String msg) {
		System.err.println("syslog[" + level + "]: " + msg);
	}

	/*
	 * Logs the time the filer would be set to; this machine's clock is left alone.
	 */
	public static void setCurrentTimeMillis(long millis) {
		syslog(6, "ONTAP: would set the time to " + new Date(millis) + " (" + millis + ")");
	}

	/*
	 * Change the process's working directory, so that relative names follow it.
	 */
	public static native void setCwd(String dir);

	/*
	 * The system class path, which starts as the JVM's: p, when it is not
	 * there yet, is added to it, and an existing p to what the system class
	 * loader searches (every class loader asks it first); return the path.
	 * Here only zip and jar files can be searched.
	 */
	public static synchronized String classpath(String p) {
		if (p != null && (":" + classPath + ":").indexOf(":" + p + ":") < 0) {
			if (new File(p).exists() && addClassPath0(p) != 0)
				throw new IllegalArgumentException("not a zip or jar file: " + p);
			classPath += ":" + p;
		}
		return classPath;
	}

	private static native int addClassPath0(String zip);

	public static void prof(boolean on) {
		profiling = on;
		System.out.println("ONTAP: Java profiling " + (on ? "on" : "off"));
	}

	public static void prof_dump() {
		System.out.println("ONTAP: Java profiling is " + (profiling ? "on" : "off") + "; no samples off a filer");
	}

	/*
	 * The cluster failover licence: never granted here.
	 */
	public static boolean isCf() {
		return false;
	}

	public static boolean isCfMaster() {
		return false;
	}

	public static boolean isSimulator() {
		return false;
	}
}
