/*
 * Reads /etc/ftpaccess once, at construction, and turns its log and timeout lines into the public
 * settings fields. scan reads each line, skips blank lines and comments, and looks the first word
 * up in accesstab. It then passes the remaining tokens to parse. A ParseException from lookup or
 * parse is sent to syslog with the line number, and reading goes on with the next line. Keywords
 * other than log and timeout are reported as not implemented.
 */
package netapp.daemons.ftpd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.StringTokenizer;

import netapp.util.ONTAP;

class Ftpaccess {
    /**
     * Each token equals the index of its entry in accesstab, although lookup matches by name, not
     * by index.
     */
    static final int AUTOGROUP = 0;
    static final int CLASS = 1;
    static final int DENY = 2;
    static final int GUESTGROUP = 3;
    static final int LIMIT = 4;
    static final int LOGINFAILS = 5;
    static final int PRIVATE = 6;
    static final int BANNER = 7;
    static final int EMAIL = 8;
    static final int MESSAGE = 9;
    static final int README = 10;
    static final int LOG = 11;
    static final int ALIAS = 12;
    static final int CDPATH = 13;
    static final int COMPRESS = 14;
    static final int TAR = 15;
    static final int SHUTDOWN = 16;
    static final int CHMOD = 17;
    static final int DELETE = 18;
    static final int OVERWRITE = 19;
    static final int RENAME = 20;
    static final int UMASK = 21;
    static final int PASSWDCHECK = 22;
    static final int PATHFILTER = 23;
    static final int UPLOAD = 24;
    static final int TIMEOUT = 25;

    /**
     * The implemented flag is true only for log and timeout, the two keywords parse handles; parse
     * switches on token and does not read the flag.
     */
    static final AccessTab accesstab[] = {
	new AccessTab("autogroup", AUTOGROUP, false),
	new AccessTab("class", CLASS, false),
	new AccessTab("deny", DENY, false),
	new AccessTab("guestgroup", GUESTGROUP, false),
	new AccessTab("limit", LIMIT, false),
	new AccessTab("loginfails", LOGINFAILS, false),
	new AccessTab("private", PRIVATE, false),
	new AccessTab("banner", BANNER, false),
	new AccessTab("email", EMAIL, false),
	new AccessTab("message", MESSAGE, false),
	new AccessTab("readme", README, false),
	new AccessTab("log", LOG, true),
	new AccessTab("alias", ALIAS, false),
	new AccessTab("cdpath", CDPATH, false),
	new AccessTab("compress", COMPRESS, false),
	new AccessTab("tar", TAR, false),
	new AccessTab("shutdown", SHUTDOWN, false),
	new AccessTab("chmod", CHMOD, false),
	new AccessTab("delete", DELETE, false),
	new AccessTab("overwrite", OVERWRITE, false),
	new AccessTab("rename", RENAME, false),
	new AccessTab("umask", UMASK, false),
	new AccessTab("passwd-check", PASSWDCHECK, false),
	new AccessTab("path-filter", PATHFILTER, false),
	new AccessTab("upload", UPLOAD, false),
	new AccessTab("timeout", TIMEOUT, true)
    };

    public boolean log_anon_commands = false;
    public boolean log_real_commands = false;
    public boolean log_outgoing_xfers = false;
    public boolean log_incoming_xfers = false;
    public boolean log_real_xfers = false;
    public boolean log_anon_xfers = false;
    /**
     * These defaults are 900 and 7200; parse replaces them with whatever integer a timeout line
     * gives and does not compare the two.
     */
    public int default_timeout = 60 * 15;
    public int max_timeout = 60 * 60 * 2;

    /**
     * Scanning happens in the constructor, so a new instance already reflects the file, or keeps
     * the defaults if there is none.
     */
    Ftpaccess() {
	scan("/etc/ftpaccess");
    }

    /**
     * Does a linear, case-insensitive search, so "TIMEOUT" finds the timeout entry; an unknown
     * word throws with offset 0.
     */
    private AccessTab lookup(String command)
      throws ParseException {
	AccessTab atp;

	for(int i = 0; i < accesstab.length; i++) {
	    atp = accesstab[i];
	    if(command.equalsIgnoreCase(atp.name)) {
		return atp;
	    }
	}
	throw new ParseException(command + ": unknown command", 0);
    }

    private void scan(String filename) {
	String line;
	String command;
	AccessTab atp;
	int count;
	BufferedReader in;
	StringTokenizer st;
	int lineno = 0;

	// A missing file is not an error: scan returns and every field keeps its default.
	try {
	    in = new BufferedReader(new InputStreamReader(new
	      FileInputStream(filename)));
	} catch (FileNotFoundException e) {
	    return;
	}

	try {
	    while((line = in.readLine()) != null) {
		st = new StringTokenizer(line);
		lineno++;
		count = st.countTokens();
		// lineno is incremented before blank lines are skipped, so logged numbers match the file's
		// real line numbers.
		if(count == 0) continue;
		command = st.nextToken();

		/* Check for comment */
		if(command.charAt(0) == '#') continue;

		try {
		    atp = lookup(command);
		    // count - 1 is passed because the keyword itself has already been taken from st.
		    parse(atp, count - 1, st);
		} catch (ParseException e) {
		    ONTAP.syslog(3, "ftpaccess:" + lineno + ": " +
		      e.getMessage());
		}
	    }
	} catch (IOException e) {
	// A read error ends the scan; settings applied from earlier lines stay in effect.
	return;
	} finally {
	    try {
		in.close();
	    } catch (IOException e) {
	    }
	}
    }

    private void parse(AccessTab atp, int count, StringTokenizer st)
      throws ParseException {

	int subcount;

	switch(atp.token) {
	// This branch requires exactly two arguments, e.g. "timeout max 3600" sets max_timeout to
	// 3600. A bad type or a non-decimal number throws before any field is touched.
	case TIMEOUT:
	    {
		String synerr = "usage: timeout max <number> | timeout default <number>";
		syntax(count == 2, synerr);
		String type = st.nextToken();
		boolean max = false;
		int value = 0;

		if(type.equalsIgnoreCase("max")) {
		    max = true;
		} else if(type.equalsIgnoreCase("default")) {
		    max = false;
		} else {
		    syntax(false, synerr);
		}

		try {
		    value = Integer.parseInt(st.nextToken(), 10);
		} catch (NumberFormatException e) {
		    syntax(false, "bad number for timeout option");
		}
		if (max)
		    max_timeout = value;
		else
		    default_timeout = value;
	    }
	    break;
	case LOG:
	    {
		String synerr = "usage: log commands <typelist> | log transfers " +
		  "<typelist> <directions>";
		// At least one argument is needed, either "commands" or "transfers".
		syntax(count != 0, synerr);
		String subcommand = st.nextToken();
		count--;

		if(subcommand.equalsIgnoreCase("commands")) {
		    StringTokenizer typelist;
		    String type;

		    /* If there are no more arguments, we assume all */
		    if(count == 0) {
			log_real_commands = true;
			log_anon_commands = true;
			return;
		    }

		    // The type list is a single comma-separated token such as "real,anonymous". Flags are
		    // only ever set, so in "real,bogus" the real flag stays on even though the line is
		    // rejected.
		    syntax(count == 1, synerr);
		    typelist = new StringTokenizer(st.nextToken(), ",");
		    count = typelist.countTokens();

		    for(int i =0; i < count; i++) {
			type = typelist.nextToken();
			if(type.equalsIgnoreCase("real")) {
			    log_real_commands = true;
			} else if(type.equalsIgnoreCase("anonymous")) {
			    log_anon_commands = true;
			} else {
			    syntax(false, "bad typelist in \"log commands\"");
			}
		    }
		    return;
		} else if(subcommand.equalsIgnoreCase("transfers")) {
		    StringTokenizer typelist;
		    String type;
		    StringTokenizer directionlist;
		    String direction;

		    /* If there are no more arguments, we assume all */
		    if(count == 0) {
			log_real_xfers = true;
			log_anon_xfers = true;
			log_outgoing_xfers = true;
			log_incoming_xfers = true;
			return;
		    }

		    // Types are applied before the argument count is checked. "log transfers real" logs
		    // both directions, while "log transfers real in out x" sets log_real_xfers and then
		    // fails the count check.
		    typelist = new StringTokenizer(st.nextToken(), ",");
		    subcount = typelist.countTokens();

		    for(int i = 0; i < subcount; i++) {
			type = typelist.nextToken();
			if(type.equalsIgnoreCase("real")) {
			    log_real_xfers = true;
			} else if(type.equalsIgnoreCase("anonymous")) {
			    log_anon_xfers = true;
			} else {
			    syntax(false, "bad typelist in \"log transfers\"");
			}
		    }
		    count--;
		    if(count == 0) {
			log_outgoing_xfers = true;
			log_incoming_xfers = true;
			return;
		    }

		    syntax(count == 1, synerr);
		    directionlist = new StringTokenizer(st.nextToken(), ",");
		    count = directionlist.countTokens();

		    for(int i = 0; i < count; i++) {
			direction = directionlist.nextToken();
			if(direction.equalsIgnoreCase("incoming")) {
			    log_incoming_xfers = true;
			} else if(direction.equalsIgnoreCase("outgoing")) {
			    log_outgoing_xfers = true;
			} else {
			    syntax(false, "bad directions in \"log transfers\"");
			}
		    }
		    return;
		} else {
		    syntax(false, synerr);
		}
	    }
	    return;
	// This branch is reached for keywords that lookup knows but this switch does not handle, such
	// as "deny".
	default:
	    syntax(false, atp.name + ": command not implemented");
	}
    }

    /**
     * Callers rely on this throwing, so no code after a failed check runs; the offset is always 0.
     */
    private void syntax(boolean cond, String err)
    throws ParseException {
	if(!cond)
	    throw new ParseException(err, 0);
    }
}
