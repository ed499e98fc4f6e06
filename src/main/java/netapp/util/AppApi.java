package netapp.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;

/* 
 * AppApi connects to a web server on the chosen host, and requests
 * the execution of the servlet API passing any given name/value pairs.
 *
 * Returns a Pairs of name/value pairs.
 */
public class AppApi 
{
	/**
	 * TCP port used for every request; shared by all callers because it is static.
	 */
	public static int port = 80;
	public static boolean debug	= false;

	/*
	 * Invokes the servlet on the given host.
	 *
	 * Returns a Pairs which is typically the result of the invoked servlet.
	 */
	public static Pairs invoke (String host, String login, String password, Pairs pairs)
	{
		// Created up front so the catch blocks have a Pairs to fill when realinvoke fails.
		Pairs p = new Pairs();
		try {
			p = realinvoke (host, login, password, pairs);
		} catch (IOException e) {
			p.set ("status", "nak");
			p.set ("error" , "IOException:"+e);
		} catch (Exception e) {
			p.set ("status", "nak");
			p.set ("error" , "Exception:"+e);
		}
		return p;
	}

	/*
	 * Invokes the servlet on the given host.
	 *
	 * Returns a Pairs which is typically the result of the invoked servlet.
	 */
	public static Pairs realinvoke (String host, String login, String password, Pairs pairs)
	throws IOException
	{
		// Assemble the path name
		String path = "/servlets/netapp.servlets.admin.Api?"+pairs.toEncodedString();
		// Assemble the Authorization line
		String key = login + ":" + password;
		// getBytes(int,int,byte[],int) keeps only the low eight bits of each char, so the array
		// length equals the character count.
		byte b[] = new byte[key.length()];
			key.getBytes (0, b.length, b, 0);
		String authline = "Authorization: Basic "+Base64.encode (b);
		// Connect to the remote host
		Socket s = new Socket (host, port);
		try {
		// Create a DataInputStream and a PrintStream on the Socket
		PrintStream out = new PrintStream (s.getOutputStream());
		DataInputStream in = new DataInputStream (s.getInputStream());
		// Send the header lines
		String methodLine = "GET "+path+" HTTP/1.0";
		if (debug) {
			System.out.println ("method line = "+methodLine);
			// The credentials are not printed
			System.out.println ("auth line = Authorization: Basic ********");
		}
		// HTTP/1.0 is used, so the server closes the connection after the reply and the body loop
		// below can read until end of stream.
		out.println (methodLine);
		out.println (authline);
		// The empty line ends the request headers.
		out.println ("");
		// Receive the return header lines
		String line, headerLines = "", firstLine = null;
		// Headers end at the first empty line or at end of stream. The first header line is the
		// status line.
		while ((line = in.readLine()) != null && !line.equals("")) {
			if (firstLine == null) firstLine = line;
			headerLines += line + "\n";
		}
		// A reply with no status line at all is treated as a failure.
		if (firstLine == null) throw (new IOException ("No lines received?"));
		// Handle the contents of the first line
		handleFirstLine (firstLine, headerLines);
		// Read the remaining body lines
		Pairs returnPairs = new Pairs();
		// Every remaining line is merged into one Pairs. A later line may set a name that an
		// earlier line already set.
		while ((line = in.readLine()) != null) {
			if (debug) System.out.println ("output line = "+line);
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
	public static void main (String args[]) 
	{
		// Check for -option parameters.
		boolean encoded = true;
		boolean named = false;
		String login = "root";
		int i = 0;
		// Options must come before the positional arguments. Unknown options are skipped, and "-u"
		// with no value after it is ignored.
		while (i<args.length) {
			String arg = args[i];
			// Check if it is a -xxxx parameter
			if (!arg.startsWith("-")) break;
			i++;
			if (arg.equals("-d")) debug = true;
			if (arg.equals("-e")) encoded = false;
			if (arg.equals("-x")) {
				encoded = false;
				named = true;
			}
			if (arg.equals("-u") && i < args.length) login = args[i++];
		}
		// Check remaining parameters.
		if (i >= args.length-2) {
			System.err.println("Usage: AppApi [-d] {host} {password} {api-name} [{otherpairvalues}]");
			System.exit(1);
		}
		// Assemble the arguments
		String host = args[i++];
		String password = args[i++];
		Pairs apiPairs = new Pairs();
		apiPairs.set ("api", args[i++]);
		// Extra arguments are CGI-encoded name/value strings added after "api".
		for (int j=i; j<args.length; j++) apiPairs.addCGIEncodedValues (args[j]);
		// Invoke the servlet on the host
		Pairs returnPairs = invoke (host, login, password, apiPairs);
		// Print the return Pairs as encoded/decoded etc.
		if (encoded) {
			System.out.println (returnPairs.toEncodedString());
		} else if (named) {
			Enumeration e = returnPairs.getNames();
			while (e.hasMoreElements()) {
				String name = (String)e.nextElement();
				String value = returnPairs.get (name);
				System.out.println (name+"="+value);
			}
		} else {
			System.out.println (returnPairs.toDecodedString());
		}
	}

	/*
	 * Handle the first line of the returned data
	 */
	static void handleFirstLine (String ln, String headerLines) throws IOException {
			StringTokenizer st = new StringTokenizer (ln);

			String statusCode, reasonPhrase;

			// Skip the protocol version
			if (st.hasMoreTokens()) st.nextToken();
			if (st.hasMoreTokens()) statusCode = st.nextToken(); else statusCode = null;
			if (st.hasMoreTokens()) reasonPhrase = st.nextToken(); else reasonPhrase = null;

			if (reasonPhrase == null) {
				throw (new IOException ("Unable to parse first line? (line="+ln+")"));
			}

			int statusCodeInt = -1;
			try {
				statusCodeInt = Integer.parseInt (statusCode);
			} catch (Exception e) {
				// leave statusCodeInt at -1
			}
			if (statusCodeInt < 0) {
				throw (new IOException ("Bad code on first line? (line="+ln+")"));
			}

			// 401 gets its own message so a wrong login is told apart from other errors.
			if (statusCodeInt == 401) {
				throw (new IOException ("Unauthorized, bad user/passwd"));
			}
			if (statusCodeInt != 200) {
				throw (new IOException ("Error code ("+statusCodeInt+"), headerLines:"+headerLines));
			} 
	}

}
