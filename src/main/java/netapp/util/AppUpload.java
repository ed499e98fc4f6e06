package netapp.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.zip.CRC32;

/*
 * This utility handles the connection and upload of a file to the servlet.
 */
public class AppUpload
{
	/**
	 * TCP port used for every upload; static, so it is shared by all callers.
	 */
	public static int port = 80;
	public static boolean debug = false;
	/**
	 * Read only by main: true prints the result encoded, and "-e" switches to decoded output.
	 */
	public static boolean encoded = true;
	public PrintStream outStream;

	/**
	 * upload() connects to a server and sends the local zipFile to the
	 * Upload servlet under the name targetFile.
	 */
	public static Pairs upload (String host, String login, String password,
				String zipFile, String targetFile)
	{
		Pairs p = new Pairs();
		try {
			p = realupload (host, login, password, zipFile, targetFile);
		} catch (UnknownHostException e) {
			p.set ("status", "nak");
			p.set ("error", "No such host? msg="+e.getMessage());
		} catch (IOException e) {
			p.set ("status", "nak");
			p.set ("error", "AppUpload IOException: "+e.getMessage());
		} catch (Exception e) {
			p.set ("status", "nak");
			p.set ("error", "AppUpload Exception: "+e.getMessage());
		}
		return p;
	}

	/**
	 * realupload() connects to a server and sends the local zipFile to the
	 * Upload servlet under the name targetFile.
	 */
	private static Pairs realupload (String host, String login, String password,
				String zipFile, String targetFile)
	throws UnknownHostException,IOException
	{
		String path		= "/servlets/netapp.servlets.admin.Upload";

        // Assemble the Authorization line
        String key = login + ":" + password;
        byte b[] = new byte[key.length()];
                key.getBytes (0, b.length, b, 0);
        String authline = "Authorization: Basic "+Base64.encode (b);

		// Test the zipFile
		File f = new File (zipFile);
		// Checked before any connection is opened, so a missing file costs no network traffic.
		if (!f.exists()) throw (new IOException ("File "+zipFile+" doesn't exist!"));

		byte buff [] = new byte [4096];
				
		InputStream	is = new FileInputStream (f);
		int count;
		
		// Compute the CRC32
		CRC32 crc = new CRC32();
		// First pass over the file only computes the CRC32, which must be sent in the part header
		// before the contents. The file is then read a second time to send it.
		while ((count = is.read (buff, 0, buff.length)) > 0) {
			crc.update (buff, 0, count);
		}
		is.close();
				
		// Connect to the URL using POST
		Socket s = new Socket (host, port);
		try {
		PrintStream out = new PrintStream (s.getOutputStream());

		/*
		 * The file is sent as multipart form data: a boundary and a
		 * header, then the file contents, then a closing boundary.
		 */
		String boundary = "-----------------------------314159265358979323846264338327\r\n"; 
		String postheader1 = "Content-Disposition: form-data; name=\""+targetFile+
				"\"; filename=\"dummy\"; crc32=\""+crc.getValue()+"\"\r\n";
		out.print ("POST "+path+" HTTP/1.0\r\n");
		out.print (authline+"\r\n");
		long C = f.length(); 			// file size
		long B = boundary.length()*2; 	// 2x boundary string size
		long H = postheader1.length(); 	// header size
		// Counts every byte written after the blank header line: opening boundary (B/2) + part
		// header (H) + "\r\n" (2) + file (C) + "\r\n" (2) + closing boundary, which is the
		// boundary minus its own "\r\n" plus "--\r\n" (B/2 + 2). That sums to C + B + H + 6.
		long length = C+B+H+6; // total post length
		out.print ("Content-Length: "+length+"\r\n");
		out.print ("\r\n");
		out.print (boundary);
		out.print (postheader1);
		out.print ("\r\n");
		
		is = new FileInputStream (f);
		while ((count = is.read (buff, 0, buff.length)) > 0) {
			out.write (buff, 0, count);
		}
		is.close();

		// The closing boundary drops the boundary's trailing "\r\n" and ends with "--", which
		// marks the end of the multipart body.
		out.print ("\r\n"+boundary.substring (0, boundary.length()-2)+"--\r\n");

		// Open a DataInputStream using that Socket
		DataInputStream in = new DataInputStream (s.getInputStream());
		// Read the return header lines
		String line, headerLines = "", firstLine = null;
		// Same header parsing as AppApi. The first line read is the status line.
		while ((line = in.readLine()) != null && !line.equals("")) {
			if (firstLine == null) firstLine = line;
			headerLines += line + "\n";
		}
		if (firstLine == null) throw (new IOException ("No lines received?"));
		// Handle the contents of the first line
		AppApi.handleFirstLine (firstLine, headerLines);
		// Read the remaining body lines
		Pairs returnPairs = new Pairs();
		while ((line = in.readLine()) != null) {
			if (debug) System.out.println ("line="+line);
			returnPairs.addCGIEncodedValues (line);
		}

		// Return the resulting Pairs
		return returnPairs;
		} finally {
			s.close();
		}
	}

    /*
     * Command-line entry point.
     */
    public static void	main (String[] args)
    {
    	String		zipFile	    = null;
    	String		host	    = null;
    	String		targetFile  = null;
    	String password = null;
		String login = "root";
    	int	i = 0;
    	while (i<args.length) {
    		String arg = args[i];
    		if (!arg.startsWith("-")) break;
    		i++;
    		if (arg.equals("-u") && i < args.length) login = args[i++];
    		if (arg.equals("-d")) debug = true;
    		if (arg.equals("-e")) encoded = false;
    	}
    	// Check remaining parameters.
    	if (i >= args.length-3) {
    		System.err.println("Usage: AppUpload {host} {password} {zip-filename} {target-filename}");
    		System.exit(1);
    	}
		// Assemble the arguments
		host	   = args[i++];
		password = args[i++];
    	zipFile	   = args[i++];
    	targetFile	   = args[i++];

		// Upload the file
		Pairs returnPairs = upload (host, login, password, zipFile, targetFile);

		// Print the return Pairs as encoded/decoded etc.
		if (encoded) {
			System.out.println (returnPairs.toEncodedString());
		} else {
			System.out.println (returnPairs.toDecodedString());
		}
	}

}
