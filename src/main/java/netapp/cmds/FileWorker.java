package netapp.cmds;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import netapp.io.waflFile;

//read a list of dirs, or files and copy them to the new dest

class FileWorker extends Thread {
	fcp parent;
	Socket socket;
	String src_dir;
	String dest_dir;

	private DataOutputStream out;
	private DataInputStream in;
	private boolean doing_files;


	/**
	 * This constructor leaves doing_files false, so the thread takes directories from getDir. The
	 * grouped constructor takes files from getPath.
	 */
	public FileWorker(fcp parent, Socket socket) {
		this.parent = parent;
		this.socket = socket;
		src_dir = parent.getSrcRoot();
		dest_dir = parent.getDestRoot();
		doing_files = false;
	}

	public FileWorker(fcp parent, ThreadGroup group, Socket socket) {
		super(group, "fcp client");
		this.parent = parent;
		this.socket = socket;
		src_dir = parent.getSrcRoot();
		dest_dir = parent.getDestRoot();
		doing_files = true;
	}


	public void run()
	{
		String name;

		try {
			out = new DataOutputStream(socket.getOutputStream());
			in = new DataInputStream(socket.getInputStream());
			if(doing_files) {
				while ((name = parent.getPath()) != null) 
					copy_file(name);
			} else {
				while((name = parent.getDir()) != null) 
					copy_file(name);
			}
		} catch(Exception e) {
			System.out.println("Client Exception: " + e.getMessage() + " " + 
								e.toString());
		} finally {
			// EXIT is sent even after an error, so the server's loop ends and it closes its side.
			try {
				//send the EXIT
            	out.writeChar(fcp.EXIT);
				socket.close();
			} catch(Exception e) {}
		}
	}

	/**
	 * The layout must match ServerWorker.get_meta_data: char cmd, short name length in chars, the
	 * name as chars, long length, then owner, group, perm and major_minor as ints.
	 */
	private void put_meta_data(waflFile f, int cmd, String name)
		throws IOException
	{
		out.writeChar(cmd);

		//send cmd size name 
		out.writeShort(name.length());
		out.writeChars(name);

		out.writeLong(f.length()); 
		out.writeInt(f.owner());
		out.writeInt(f.group());
		out.writeInt(f.perm());
		out.writeInt(f.major_minor());

	}

	private void copy_file(String name) {
		// The path relative to the source root goes under dest_dir: src "/a", name "/a/b/c", dest
		// "/x" gives "/x/b/c". With dest "/" it gives "/b/c".
		String dest_file = name.substring(src_dir.length());
		if(!dest_dir.equals("/"))
			dest_file = dest_dir + dest_file;


		try {
			waflFile f = new waflFile(name);

			//tell file server how much data with name of file
			if(f.isDirectory()) 
				put_meta_data(f, fcp.CREATE_DIR, dest_file);
			else if(f.isFile()) {
				put_meta_data(f, fcp.CREATE_FILE, dest_file);
				// File contents follow the header directly. The server reads length bytes before
				// the next header.
				f.writeSocket(socket);
			} else if(f.isBlockDev())
				put_meta_data(f, fcp.CREATE_BDEV, dest_file);
			else if (f.isCharDev())
				put_meta_data(f, fcp.CREATE_CDEV, dest_file);
			else if (f.isFifo()) 
				put_meta_data(f, fcp.CREATE_FIFO, dest_file);
			else {
				System.out.println("Unknown file type." +
								"Skipping " + f.getPath());
				return;
			}

			// The server replies with one char per record, and nonzero means failure. Unknown
			// types return before this, so no reply is awaited.
			char c = in.readChar();
			if(c != 0) 
				System.out.println("Can't create file: " + dest_file);
					
		} catch(Exception e) {
			System.out.println(getName() + ": Can't create file: " +
										dest_file);
		}
	} 
}
