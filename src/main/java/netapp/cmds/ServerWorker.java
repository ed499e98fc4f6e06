/*
 * Serves one incoming copy connection on its own thread, started by the constructor. Each loop
 * reads a metadata record, carries out the command on the local filesystem through waflFile, and
 * answers with char 0; a failure, an unknown command or bad metadata answers char -1 (0xFFFF) or
 * ends the loop. A record is a char command, a short name length, that many chars of name, then a
 * long data length and ints for owner, group, permission and device number. The socket is closed
 * in finally however the loop ends.
 */
package netapp.cmds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.Socket;

import netapp.io.waflFile;

class ServerWorker extends Thread {
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	private char cmd;
	private long len;
	private String name;
	private int owner;
	private int group;
	private int perm;
	private int major_minor;

	/**
	 * Shared by all workers; used only to number thread names.
	 */
	static int count = 0;

	ServerWorker(ThreadGroup tg, Socket socket) 
	{
		super(tg, "fcp server " + count);
		count++;
		this.socket = socket;

		// Starting here means callers only construct the worker.
		start();
	}
	
	public void run()
	{
		
		try {
			in = new DataInputStream(socket.getInputStream());
			out = new DataOutputStream(socket.getOutputStream());

			for(;;) {
				get_meta_data(); 
				switch(cmd) {
					// A directory that cannot be created answers -1 and ends this connection; no
					// later records are read.
					case fcp.CREATE_DIR: {
						waflFile f = new waflFile(name);
						if(!f.mkdir()) {
							System.out.println("Can't create dir: " + name);
							out.writeChar((char) -1);
							return;
						} else {
							f.chown(owner, group);
							f.chmod(perm);
						}
						}
                        break;
					case fcp.CREATE_FILE: 
						// The file body follows the metadata on the stream, so it must be read
						// before the next record; owner and mode are set after writing.
						write_data();
						waflFile f = new waflFile(name);
						f.chown(owner, group);
						f.chmod(perm);
                        break;
					case fcp.CREATE_CDEV:
						waflFile  f1 = new waflFile(name);
						// The device number holds the major in the high 16 bits and the minor in
						// the low 16: 0x00050003 gives major 5, minor 3.
						f1.mknod(waflFile.WF_CHR, major_minor >>> 16, major_minor & 0xffff, owner, group);
						f1.chmod(perm);
                        break;
					case fcp.CREATE_BDEV:
						 f1 = new waflFile(name);
						f1.mknod(waflFile.WF_BLK, major_minor >>> 16, major_minor & 0xffff, owner, group);
						f1.chmod(perm);
                        break;
					case fcp.CREATE_FIFO:
						 f1 = new waflFile(name);
						f1.mknod(waflFile.WF_FIFO, major_minor >>> 16, major_minor & 0xffff, owner, group);
						f1.chmod(perm);
                        break;
					// EXIT ends the loop with no reply.
					case fcp.EXIT:
                        return;
					default:
                    	System.out.println("Unknown cmd: " + cmd);
						out.writeChar((char) -1);
                        return;
               }
                out.writeChar((char) 0);
			} // end for

		} catch(Exception e) {
			System.out.println(getName() + ": Exception " + e.getMessage()
								+ " " + e.toString());
			try {
				out.writeChar((char) -1);
			} catch (Exception e1){} 
		} finally {
			try {
				socket.close();
			} catch(IOException e) {}
		}
	} 
	
	/**
	 * An EXIT record carries only the command char. Any read failure is logged and turned into
	 * EXIT, so run returns quietly and closes the socket.
	 */
	private void get_meta_data() {
		try {
			cmd = in.readChar();
			if(cmd == fcp.EXIT)
				return;
			StringBuffer sb = new StringBuffer();
			int ln = in.readShort();
			for(int i=0; i < ln; i++)
				sb.append(in.readChar());

			name = new String(sb);
			len = in.readLong();
			owner = in.readInt();
			group = in.readInt();
			perm = in.readInt();
			major_minor = in.readInt();
		} catch(Exception e) {
			System.out.println(getName() + ": Bad meta data: >" +
							cmd + "<  " + e.getMessage());	
			cmd = fcp.EXIT;
		}
	}

	/**
	 * Copies data from the socket into a new local file named by name, up to 8192 bytes per read,
	 * until len bytes have been counted or the stream ends.
	 */
	private void write_data() 
		throws IOException
	{
		byte buf[] = new byte[8192];

		int read;
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(name);
			//copy len bytes from the socket into the file
			for(int i=0; i < len; i+=read) {
				read = in.read(buf, 0, 8192);
				if(read < 0)
					break;
				out.write(buf, 0, read);
			}
		} finally {
			if(out != null)
				out.close();
		}
	}
}
