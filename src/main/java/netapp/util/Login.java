/*
 * Checks a name and password against /etc/passwd through a native crypt call and, on success,
 * fills in the account's uid, gid, home directory and extra groups; otherwise the constructor
 * throws an IOException with "Login incorrect".
 */
package netapp.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

public class Login {
    public String name;
    public int uid;
    public int gid;
    public int[] extra_groups;
    public String home;

    static {
	System.loadLibrary("login");
    }
    // Use crypt(3)
    private native boolean crypt(String psw, String epsw);

    // Return extra groups
    private native int[] get_groups(String name, int gid);

    public Login(String name, String passwd) throws IOException {
    FileInputStream f;
	try {
	    f = new FileInputStream("/etc/passwd");
	} catch (FileNotFoundException fe) {
	    throw (new IOException ("/etc/passwd: No such file or directory"));
	}
	BufferedReader in = new BufferedReader(new InputStreamReader(f));
	String passwd_line;
	boolean authenticated = false;
	while ((passwd_line = in.readLine()) != null) {
	    String[] tok;
	    // A limit of -1 keeps trailing empty fields, so a line whose last field is empty still
	    // counts seven.
	    tok = passwd_line.split(":", -1);
	    // ignore lines with less than 7 fields
	    if (tok.length < 7)
		continue;
	    if (name.equals(tok[0])) {
		String cpw = tok[1];
		if (passwd == null) {
		    authenticated = true;
		} else {
		    authenticated = crypt(passwd, cpw);
		}
		if (authenticated) {
		    uid = Integer.parseInt(tok[2], 10);
		    gid = Integer.parseInt(tok[3], 10);
		    // skip Gecos field
		    home = tok[5];
		    this.name = name;
		    extra_groups = get_groups(name, gid);
		}
		// Only the first line with this name is tried, whether or not it authenticated.
		break;
	    }
	}
	f.close();
	// Also reached when no line matched the name.
	if (!authenticated)
	    throw (new IOException ("Login incorrect"));
    }
}
