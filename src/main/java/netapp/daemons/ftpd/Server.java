/*
 * Supervisor thread that listens on port 21 and hands each accepted socket to a new Ftpd, along
 * with the shared command and transfer loggers and the next value of a static counter as its
 * session number. The constructor starts the thread itself. enabled is checked only after each
 * accept, so turning it off takes effect at the next connection, which is closed along with the
 * listening socket.
 */
package netapp.daemons.ftpd;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import netapp.util.ONTAP;

/**
 * Supervisor thread.
 */
class Server extends Thread {
    private static final int FTP = 21;
    private static int pid = 0;

    Server()
    {
	start();
    }

    public volatile boolean enabled = true;

    private ServerSocket sv;
    
    public void run()
    {
	setName("FTP Server");
	Logger cmdlog = new Logger("/etc/ftp.cmdlog");
	Logger xferlog = new Logger("/etc/ftp.xferlog");
	try {
	    sv = new ServerSocket(FTP);
	    while (enabled) {
		Socket con = sv.accept();
		System.out.println("Server.run(): after accept");
		if (! enabled) {
		    con.close();
		    sv.close();
		    return ;
		}
		// we might run pid over 32 bits...no big
		new Ftpd(cmdlog,xferlog,pid++,con);
	    }
	    sv.close();	// turned off between two connections
	}
	catch (IOException e) {
	    System.out.println(e);
	    e.printStackTrace();
	    try {
		if (sv != null)
		    sv.close();
	    }
	    catch (IOException e2) {
	    }
	}
    }

    public void finalize() throws Throwable
    {
	ONTAP.isSimulator();
	sv.close();
	sv = null;
	super.finalize();
    }
}
