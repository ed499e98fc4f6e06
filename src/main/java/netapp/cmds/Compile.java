/*
 * Precompiles Java classes named by one command-line argument, which may be a zip archive, a
 * directory tree of class files, or a single class name. For a zip, each entry whose name contains
 * ".class" becomes a dotted class name; for a directory, the tree is walked recursively and each
 * path is made relative to the directory's parent. Every derived name goes to compile, which first
 * makes sure /etc/java/redshift.zip is on the class path and then reflectively calls the static
 * main of the class named in Compiler with that one name.
 */
package netapp.cmds;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import netapp.util.ONTAP;

/**
	This class runs the precompiler on class files, even when they
    are built into zips.
*/
public class Compile
{
	/**
	 * Loaded by name at each compile call, so the precompiler is only resolved at run time.
	 */
	static String Compiler = "jivetech.jitcache.Precompile";
	static String CompilerArgs;

	public static void main(String args[])
	{
		if(args.length != 1) {
			usage();
			return;
		} 

		File f = new File(args[0]);
		if(args[0].endsWith(".zip"))
			doZip(args[0]);
		else if(f.isDirectory()) {
			// The prefix keeps everything up to and including the last '/', so the top directory's
			// own name stays in the class name: for "/apps/foo" the prefix is "/apps/", and with
			// no slash it is empty.
			int index = args[0].lastIndexOf("/");
			doDir(args[0], args[0].substring(0, index+1));
		} else 
			compile(args[0]);
	}

	private static void doDir(String dir, String app)
	{
		
		String files[] = (new File(dir)).list();
		for(int i=0; i < files.length; i++) {
			String s = files[i];
			if(s.equals(".") || s.equals(".."))
				continue;
			// Example: with dir "/apps/foo" and app "/apps/", "/apps/foo/bar/Baz.class" is cut to
			// "foo/bar/Baz" and becomes "foo.bar.Baz".
			String name = dir + "/" + s;
			File f = new File(name);
			if(f.isDirectory())
				doDir(name, app);
			else if(s.endsWith(".class")) {
				int ix = name.indexOf(".class");

				//strip the app prefix and the .class suffix
				name = name.substring(app.length(), ix);

				//convert / to dots
				char tmp[] = name.toCharArray();
				for(int j=0; j < tmp.length; j++) 
					if(tmp[j] == '/')
						tmp[j] = '.';
				name = new String(tmp);
				compile(name);
			} 
		} 

		return;
	}

	private static void doZip(String zip)
	{
		ZipFile zf = null;
		try {
			zf = new ZipFile(zip);
			for(Enumeration e = zf.entries(); e.hasMoreElements();) {
				ZipEntry ze = (ZipEntry)e.nextElement();
				String name = ze.getName();
				// Example: entry "a/b/C.class" has its suffix cut and slashes replaced, giving
				// "a.b.C".
				int ix = name.indexOf(".class");

				//skip entries that are not class files
				if(ix < 0)
					continue;

				name = name.substring(0, ix);
				name = name.replace('/', '.');

				compile(name);
			}
		} catch(Exception e) {
			// An exception while opening or enumerating the zip ends the whole scan, so later
			// entries are not compiled.
			System.err.println("Shoot " + e);
		} finally {
			try {
				if(zf != null)
					zf.close();
			} catch(Exception e) {}
		}
	}
	
	private static void usage()
	{
		System.err.println("usage: Compile < file | dir | file.zip>");
	}
	
	/**
	 * Splits java.class.path on ':' and returns on an exact string match; otherwise asks
	 * ONTAP.classpath to add the zip, and a failure is only printed.
	 */
	private static void addSysPath(String zip)
	{
		String cpath = System.getProperty("java.class.path");
		StringTokenizer st = new StringTokenizer(cpath, ":");
		while(st.hasMoreTokens()) {
			String path = st.nextToken();
			if(path.equals(zip))
				return;
		}

		/**
			It is not there so add it
		*/
		try {
			ONTAP.classpath(zip);
		} catch(Exception e) {
			System.err.println("Can't add " + zip + " to the systems classpath");
		}
	}
	
	private static void compile(String cmd)
	{
		// Runs before every class, so the class path check is repeated for each one.
		addSysPath("/etc/java/redshift.zip");

		System.err.println("Compiling " + cmd);
		try {
			String args[] = new String[1];
			args[0] = new String(cmd);
        	Class cc = Class.forName(Compiler);
        	// The binary name of String[] gives the parameter type needed to find main(String[]).
        	Class c[] = {Class.forName("[Ljava.lang.String;")};
			Method main = cc.getMethod("main", c);
        	Object arg[] = {args};
			// The receiver is null because main is static; any failure is printed and the caller
			// moves on to the next class.
			main.invoke(null, arg);
		} catch(Exception e) {
			System.err.println("Trouble compiling: " + e);
		}
	}
}
