/*
 * Copies a directory tree to another filer. With no arguments main runs the server, which binds
 * port 5463 and hands each accepted socket to a ServerWorker in one thread group. With a source
 * and "filer:dest", client walks the source tree into the dirs and paths lists, then runs one
 * FileWorker over its own connection and waits for it, then starts up to NTHREADS more
 * FileWorkers, each on its own connection, and joins them. Workers share this object, which hands
 * out entries through index cursors that return null when the lists run out, plus the source and
 * destination roots.
 */
package netapp.cmds;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import netapp.io.waflFile;

/**
 * # Copy files between filers. Without arguments the server is started,
 * # otherwise the source dir is copied to the given filer and dest dir.
 */
public class fcp 
{	
	/**
	 * Both the server and every client connection use this port.
	 */
	private static final int port = 5463;

	/**
	 * Command codes read by ServerWorker from the stream.
	 */
	static final int CREATE_DIR= 1;
	static final int CREATE_FILE= 2;
	static final int CREATE_HLINK= 3;
	static final int CREATE_SLINK= 4;
	static final int CREATE_CDEV= 5;
	static final int CREATE_BDEV= 6;
	static final int CREATE_FIFO= 7;
	static final int EXIT = 10;

	String target_filer;

	/*
	 * By default set to 5 worker threads plus the dir thread
	 */
	static final int NTHREADS = 5;
	String src_dir;
	String dest_dir;

	Vector paths = new Vector();
	Vector dirs = new Vector();

	int current_index;
	int dir_index;
	int total;
	int dir_total;

	/**
	 * Set true only after a successful bind and reset when the server loop ends, so a second main
	 * call with no arguments does not start another server.
	 */
	static boolean server_started = false;

	public fcp() 
	{
	}


	private static void usage()
	{
		System.out.println("Usage: fcp <src_dir> filer:<dest_dir>");
	}

	public static void main(String args[])
	{
		if(args.length == 0) {
			if(server_started == false)
				server();
		} else {
			fcp client = new fcp();
			client.client(args);
		}
	}

	public static void server()
	{
		ServerSocket server = null;
		try {
			server = new ServerSocket(port);
			server_started = true;

			ThreadGroup tg = new ThreadGroup("fcp servers");

			// The loop only ends through an exception, such as a failed accept, which closes the
			// server socket.
			while(true) 
				new ServerWorker(tg, server.accept());
		} catch(Exception e) {
			System.out.println("fcp Server: Can't bind");
		} finally {
			try {
				if(server != null)
					server.close();
			} catch(IOException e) {}
			server_started = false;
		}
	}

	public void client(String args[])
	{
		if(args.length != 2) {
			usage();
			return;
		}
		// index <= 0 rejects both a missing colon and an empty filer name; "toaster:/vol/x" gives
		// filer "toaster" and destination "/vol/x".
		int index = args[1].indexOf(':');
		if(index <= 0){
			usage();
			return;
		}

		try {
			target_filer  = args[1].substring(0, index);
			// File normalizes the path, so a trailing separator as in "src/" is dropped to "src".
			src_dir = new File(args[0]).getPath();
			dest_dir = args[1].substring(index+1);

			build_list(src_dir);
			create_dirs();
			create_workers();
			join_workers();
		} catch(Exception ee) {
			System.out.println("Can't copy files: " + ee.getMessage());
		}
	}

	private void build_list(String dir)
	{
		try {
			File f = new File(dir);
			if(f.isDirectory() == false) {
				System.err.println("No such dir: " + dir);
				return;
			} 

			String files[] = f.list();
			for(int i=0; i < files.length; i++) {
				String s = files[i];
				if(s.equals(".") || s.equals(".."))
					continue;
				String name = f + "/" + s;
				waflFile wflfile = new waflFile(name, false);
				// A symbolic link to a directory is listed as a plain path and not followed.
				if(wflfile.isDirectory() && !wflfile.isSymlink()) {
					// Adding the directory before recursing keeps each parent ahead of its
					// children in dirs.
					addDir(name);
					build_list(name);
				} else 
					addPath(name);
			} // end for
		} catch(Exception e) {
			System.err.println("Can't read dir: " + dir);
		}
	}

	private void addPath(String path)
	{
		paths.addElement(path);
		total++;
	}

	private void addDir(String dir)
	{
		dirs.addElement(dir);
		dir_total++;
	}
	
	/**
	 * Synchronized so workers sharing this object each take a distinct path; current_index only
	 * grows, and equals total once all are handed out.
	 */
	synchronized String getPath() {
		if(current_index == total)
			return null;

		return (String)paths.elementAt(current_index++);
	}

    String getDir() {
        if(dir_index == dir_total)
            return null;

        return (String)dirs.elementAt(dir_index++);
    }

	String getSrcRoot() {
		return src_dir;
	}

	String getDestRoot() {
		return dest_dir;
	}

	/**
	 * A slot stays null when its connection failed; join_workers skips those.
	 */
	private Thread workers[] = new Thread[NTHREADS];

	private void create_dirs() 
	{
		try {
			Socket socket = new Socket(target_filer, port);
			Thread worker;
        	worker = new FileWorker(this, socket);
        	worker.start();

			

			// Waiting here means the file workers are only started after this first worker has
			// finished.
			worker.join();

		} catch(Exception e) {
			System.err.println("Can't create dirs");
		}
	}

	private void create_workers()
	{
		Socket socket;
		Thread worker;
		ThreadGroup tg = new ThreadGroup("fcp client");

		// Each worker opens its own socket; a failed connection is reported and the remaining
		// workers still start.
		for(int i=0; i < workers.length; i++) {
			try {
				socket = new Socket(target_filer, port);

				workers[i] = worker = new FileWorker(this, tg, socket);
				worker.setName("fcp worker " + i);
				worker.start();
			} catch(IOException e) { 
				System.err.println("fcp worker " + i + ": Can't connect to " + target_filer);
			}
		} 
	}

	private void join_workers()
	{
		for(int i=0; i < workers.length; i++) {
			if(workers[i] != null) {
				try {
					workers[i].join();
				} catch(Exception e) {
				}
			}
		}
	}
}
