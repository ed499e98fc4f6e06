/*
 * Starts or stops the FTP supervisor: no argument or "on" creates a Server when none is running
 * and enables it, "off" clears its enabled flag, and anything else prints usage.
 */
package netapp.daemons.ftpd;

/** 
 * A simple filer app that starts or stops the FTP
 * supervisor thread.
 */
public class Main {

    private static Server server = null;

    private static void usage()
    {
	System.out.println("usage: ftpd.Main [on|off]");
    }

    public static void main(String argv[])
    {
	boolean enable = true;
	switch(argv.length) {
	case 0:
	    enable = true;
	    break;
	case 1:
	    if (argv[0].equals("off"))
		enable = false;
	    else if (argv[0].equals("on"))
		enable = true;
	    else {
		usage();
		return;
	    }
	    break;
	default:
	    usage();
	    return;
	}
	if (enable) {
	    // The static field keeps the Server across calls; a dead thread is replaced, and the
	    // constructor starts the new one.
	    if (server == null || !server.isAlive())
		server = new Server();
	    server.enabled = true;
	} else {
	    if (server != null) {
		server.enabled = false;
	    }
	}
    }
}
