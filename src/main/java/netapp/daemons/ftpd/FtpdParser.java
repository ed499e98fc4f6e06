/*
 * Turns one FTP command line into a call on the subclass. parse tokenizes the line, lookup finds
 * the matching cmdtab entry by case-insensitive name, and parse1 checks the argument count through
 * syntax, logs the command with cmdlog, then either replies itself or hands off to an abstract
 * hook such as retrieve, store or chdir. State that spans commands lives in fields: last_cmd lets
 * RNTO require a preceding RNFR and lets a REST offset survive one command. PORT and TYPE leave
 * their results in PORT_addr, PORT_port, cmd_type and cmd_form for the subclass.
 */
package netapp.daemons.ftpd;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

// implements the FTP server protocol
abstract class FtpdParser extends Thread {

    /**
     * Argument-form codes stored in each cmdtab entry; parse1 does not read them and instead
     * checks each command's token count in its own case.
     */
    static final int CMD = 0;
    static final int ARGS = 1;
    static final int STR1 = 2;
    static final int STR2 = 3;
    static final int OSTR = 4;
    static final int ZSTR1 = 5;
    static final int ZSTR2 = 6;
    static final int SITECMD = 7;
    static final int NSTR = 8;

    /**
     * Command tokens that parse1 switches on; the X-prefixed aliases in cmdtab share these values,
     * so XPWD runs exactly the PWD case.
     */
    static final int USER = 0;
    static final int PASS = 1;
    static final int ACCT = 2;
    static final int SMNT = 3;
    static final int REIN = 4;
    static final int QUIT = 5;
    static final int PORT = 6;
    static final int PASV = 7;
    static final int TYPE = 8;
    static final int STRU = 9;
    static final int MODE = 10;
    static final int RETR = 11;
    static final int STOR = 12;
    static final int APPE = 13;
    static final int MLFL = 14;
    static final int MAIL = 15;
    static final int MSND = 16;
    static final int MSOM = 17;
    static final int MSAM = 18;
    static final int MRSQ = 19;
    static final int MRCP = 20;
    static final int ALLO = 21;
    static final int REST = 22;
    static final int RNFR = 23;
    static final int RNTO = 24;
    static final int ABOR = 25;
    static final int DELE = 26;
    static final int CWD = 27;
    static final int LIST = 28;
    static final int NLST = 29;
    static final int SITE = 30;
    static final int SYST = 31;
    static final int STAT = 32;
    static final int HELP = 33;
    static final int NOOP = 34;
    static final int MKD = 35;
    static final int RMD = 36;
    static final int PWD = 37;
    static final int CDUP = 38;
    static final int STOU = 39;
    static final int SIZE = 40;
    static final int MDTM = 41;

    /**
     * Command table searched in order by lookup and helpcmd and printed column by column by
     * helplist. Entries with implemented false get nack from parse1 before any argument check.
     */
    static final CmdTab[] cmdtab = {
	new CmdTab("USER", USER, STR1, true,
		   "<sp> username"),
	new CmdTab("PASS", PASS, ZSTR1, true,
		   "<sp> password"),
	new CmdTab("ACCT", ACCT, STR1, false,
		   "(specify account)"),
	new CmdTab("SMNT", SMNT, ARGS, false,
		   "(structure mount)"),
	new CmdTab("REIN", REIN, ARGS, false,
		   "(reinitialize server state)"),
	new CmdTab("QUIT", QUIT, ARGS, true,
		   "(terminate service)"),
	new CmdTab("PORT", PORT, ARGS, true,
		   "<sp> b0, b1, b2, b3, b4"),
	new CmdTab("PASV", PASV, ARGS, true,
		   "(set server in passive mode)"),
	new CmdTab("TYPE", TYPE, ARGS, true,
		   "<sp> [ A | E | I | L ]"),
	new CmdTab("STRU", STRU, ARGS, true,
		   "(specify file structure)"),
	new CmdTab("MODE", MODE, ARGS, true,
		   "(specify transfer mode)"),
	new CmdTab("RETR", RETR, STR1, true,
		   "<sp> file-name"),
	new CmdTab("STOR", STOR, STR1, true,
		   "<sp> file-name"),
	new CmdTab("APPE", APPE, STR1, true,
		   "<sp> file-name"),
	new CmdTab("MLFL", MLFL, OSTR, false,
		   "(mail file)"),
	new CmdTab("MAIL", MAIL, OSTR, false,
		   "(mail to user)"),
	new CmdTab("MSND", MSND, OSTR, false,
		   "(mail send to terminal)"),
	new CmdTab("MSOM", MSOM, OSTR, false,
		   "(mail send to terminal or mailbox)"),
	new CmdTab("MSAM", MSAM, OSTR, false,
		   "(mail send to terminal and mailbox)"),
	new CmdTab("MRSQ", MRSQ, OSTR, false,
		   "(mail recipient scheme question)"),
	new CmdTab("MRCP", MRCP, STR1, false,
		   "(mail recipient)"),
	new CmdTab("ALLO", ALLO, ARGS, true,
		   "allocate storage (vacuously)"),
	new CmdTab("REST", REST, ARGS, true,
		   "(restart command)"),
	new CmdTab("RNFR", RNFR, STR1, true,
		   "<sp> file-name"),
	new CmdTab("RNTO", RNTO, STR1, true,
		   "<sp> file-name"),
	new CmdTab("ABOR", ABOR, ARGS, true,
		   "(abort operation)"),
	new CmdTab("DELE", DELE, STR1, true,
		   "<sp> file-name"),
	new CmdTab("CWD", CWD, OSTR, true,
		   "[ <sp> directory-name ]"),
	new CmdTab("XCWD", CWD, OSTR, true,
		   "[ <sp> directory-name ]"),
	new CmdTab("LIST", LIST, OSTR, true,
		   "[ <sp> path-name ]"),
	new CmdTab("NLST", NLST, OSTR, true,
		   "[ <sp> path-name ]"),
	new CmdTab("SITE", SITE, SITECMD, true,
		   "site-cmd [ <sp> arguments ]"),
	new CmdTab("SYST", SYST, ARGS, true,
		   "(get type of operating system)"),
	new CmdTab("STAT", STAT, OSTR, true,
		   "[ <sp> path-name ]"),
	new CmdTab("HELP", HELP, OSTR, true,
		   "[ <sp> <string> ]"),
	new CmdTab("NOOP", NOOP, ARGS, true,
		   ""),
	new CmdTab("MKD", MKD, STR1, true,
		   "<sp> path-name"),
	new CmdTab("XMKD", MKD, STR1, true,
		   "<sp> path-name"),
	new CmdTab("RMD", RMD, STR1, true,
		   "<sp> path-name"),
	new CmdTab("XRMD", RMD, STR1, true,
		   "<sp> path-name"),
	new CmdTab("PWD", PWD, ARGS, true,
		   "(return current directory)"),
	new CmdTab("XPWD", PWD, ARGS, true,
		   "(return current directory)"),
	new CmdTab("CDUP", CDUP, ARGS, true,
		   "(change to parent directory)"),
	new CmdTab("XCUP", CDUP, ARGS, true,
		   "(change to parent directory)"),
	new CmdTab("STOU", STOU, STR1, true,
		   "<sp> file-name"),
	new CmdTab("SIZE", SIZE, OSTR, true,
		   "<sp> path-name"),
	new CmdTab("MDTM", MDTM, OSTR, true,
		   "<sp> path-name")
    };

    /**
     * Hooks the subclass supplies for replies, login checks, session end and the file operations
     * that parse1 dispatches to.
     */
    abstract void check_login() throws ParseException;
    abstract void nack(String cmd_name); // reply not implemented
    /**
     * parse1 calls this with each condition its input must meet; a ParseException thrown here ends
     * the current command, and parse discards it.
     */
    abstract void syntax(boolean tf) throws ParseException;
    abstract void reply(int num, String str);
    abstract void lreply(int num, String str);
    abstract void logout(int code);

    abstract void user(String name);
    abstract void pass(String passwd);
    abstract void passive();

    // retrieve (get)
    abstract void retrieve(String name);
    // store (put)
    abstract void store(String name, boolean append, boolean unique);

    // rename
    abstract void renamefrom(String old_name);
    abstract void renameto(String new_name);
    abstract void delete(String name);

    abstract void chdir(String path);
    abstract void list(String path);
    abstract void nlst(String path);
    abstract void statcmd();
    abstract void statfile(String path);
    abstract void makedir(String path);
    abstract void removedir(String path);
    abstract void pwd();
    abstract void sizecmd(String path);
    abstract void modtimecmd(String path);

    /**
     * Reads a string of decimal digits, handing each character's digit test to syntax; "123" gives
     * ((1*10)+2)*10+3 = 123, and an empty string gives 0.
     */
    long getnum(String str) throws ParseException
    {
	char c;
	long result = 0;
	for (int i = 0; i < str.length(); i++) {
	    c = str.charAt(i);
	    syntax(c >= '0' && c <= '9');
	    result = result * 10 + c - '0';
	}
	return result;
    }

    /**
     * Linear, case-insensitive search; returns the first matching entry, or null when none
     * matches.
     */
    public CmdTab lookup(String cmd)
    {
	for (int i = 0; i < cmdtab.length; i++)
	    if (cmd.equalsIgnoreCase(cmdtab[i].name))
		return cmdtab[i];
	return null;
    }

    /**
     * The whole last command line as received, or "" when parse was given null.
     */
    public String params;

    /**
     * Entry point for one command line; a ParseException from any check is swallowed here, so the
     * caller never sees it and the command simply stops.
     */
    public void parse(String params1)
    {
	try {
	    parse1(params1);
	}
	catch (ParseException e) {
	}
    }

    /**
     * Offset set by REST; it stays in place for the one command that follows REST and is cleared
     * to 0 at the start of any other.
     */
    public long restart_point;
    
    private void parse1(String params1)
	throws ParseException
    {
	if (params1 == null)
	    params1 = "";
	params = params1;
        StringTokenizer st = new StringTokenizer(params1);
        int paramcount = st.countTokens();
        CmdTab cmd = null;
	// A blank or all-whitespace line leaves cmd null, so syntax receives false.
	if (paramcount > 0)
	    cmd = lookup(st.nextToken());
	syntax(cmd != null);
	// Unimplemented commands return here before restart_point and last_cmd are touched, so they do
	// not break an RNFR/RNTO pair or a pending REST.
	if (!cmd.implemented) {
	    nack(cmd.name);
	    return;
	}
        
	// From here paramcount counts only the arguments after the command word.
	paramcount--;
	
	// Runs before the switch, so REST itself starts from 0 and then sets the new value, while the
	// command right after REST still sees it.
	if (last_cmd != REST)
	    restart_point = 0;

	switch (cmd.token) {

	case USER : {
	    // Exactly one token is required, so a user name containing spaces is rejected.
	    syntax(paramcount == 1);
	    String username = st.nextToken();
	    cmdlog("USER " + username);
	    user(username);
	    break;
	}
	
	case PASS : {
	    syntax(paramcount <= 1);
	    // The password is never written to the command log.
	    cmdlog("PASS xxx");
	    // With no argument the hook receives null.
	    pass(paramcount == 1 ? st.nextToken() : null);
	    break;
	}
	
	case QUIT : {
	    syntax(paramcount == 0);
	    cmdlog("QUIT");
	    // The 221 reply goes out before logout ends the session.
	    reply(221,"Goodbye.");
	    logout(0);
	    break;
	}
	
	case PORT : {
	    // The whole h1,h2,h3,h4,p1,p2 list is one space-free token, so it counts as one argument.
	    syntax(paramcount == 1);
	    cmdlog("PORT");
	    use_PORT_addr = true;
	    PORT_addr = "";
	    for (int j = 0; j < 4; j++) {
		String element = st.nextToken(" ,");
		syntax(st.countTokens() == 5 - j);
		// Only validates the digits; the element text itself goes into the address.
		getnum(element);
		PORT_addr += element;
		if (j < 3)
		    PORT_addr += ".";
	    }
	    // The last two numbers form the port, high byte first: 4,1 gives (4 << 8) + 1 = 1025.
	    PORT_port = 0;
	    for (int j = 0; j < 2; j++)
		PORT_port = (PORT_port << 8) + (int) getnum(st.nextToken());
	    reply(200,"PORT command successful.");
	    break;
	}
	
	case PASV : {
	    syntax(paramcount == 0);
	    cmdlog("PASV");
	    passive();
	    break;
	}
	
	case TYPE : {
	    syntax(paramcount == 1 || paramcount == 2);
	    String type_string = st.nextToken();
	    cmdlog("TYPE " + type_string);
	    if (type_string.equalsIgnoreCase("a")) {
		cmd_type = 'A';
		cmd_form = 'N';
		// "TYPE A N" is accepted, "TYPE A T" or "TYPE A C" gets 504, and any other form letter is
		// a syntax error.
		if (paramcount == 2) {
		    String paramstr = st.nextToken();
		    if (paramstr.equalsIgnoreCase("n"))
			reply(200,"Type set to A.");
		    else if (paramstr.equalsIgnoreCase("t") ||
			     paramstr.equalsIgnoreCase("c")) {
			reply(504,"Form must be N.");
		    }
		    else syntax(false);
		}
		else
		    reply(200,"Type set to A.");
	    }
	    else if (type_string.equalsIgnoreCase("e"))
		reply(504,"Type E not implemented.");
	    else if (type_string.equalsIgnoreCase("i")) {
		syntax(paramcount == 1);
		cmd_type = 'I';
		reply(200,"Type set to I.");
	    }
	    else if (type_string.equalsIgnoreCase("l")) {
		cmd_type = 'L';
		// Byte size defaults to 8 when omitted; "TYPE L 8" gets 200 and "TYPE L 7" gets 504.
		int paramlen = 8;
		if (paramcount == 2)
		    paramlen = (int) getnum(st.nextToken());
		if (paramlen == 8)
		    reply(200,"Type set to L (byte size 8).");
		else
		    reply(504,"Byte size must be 8.");
	    }
	    else if (type_string.equalsIgnoreCase("l8")) {
		syntax(paramcount == 1);
		cmd_type = 'L';
		reply(200,"Type set to L (byte size 8).");
	    }
	    else
		syntax(false);
	    break;
	}
	
	case STRU : {
	    syntax(paramcount == 1);
	    String type_string = st.nextToken();
	    cmdlog("STRU " + type_string);
	    // Only file structure F is supported; R and P get 504.
	    if (type_string.equalsIgnoreCase("f"))
		reply(200,"STRU F ok.");
	    else if (type_string.equalsIgnoreCase("r") || 
		     type_string.equalsIgnoreCase("p")) {
		reply(504,"Unimplemented STRU type.");
	    }
	    else
		syntax(false);
	    break;
	}
	
	case MODE : {
	    syntax(paramcount == 1);
	    String type_string = st.nextToken();
	    cmdlog("MODE " + type_string);
	    // Only stream mode S is supported; B and C get 504.
	    if (type_string.equalsIgnoreCase("s")) {
		reply(200,"MODE S ok.");
	    }
	    else if (type_string.equalsIgnoreCase("b") ||
		     type_string.equalsIgnoreCase("c")) {
		reply(504,"Unimplemented MODE type.");
	    }
	    else
		syntax(false);
	    break;
	}
	
	case STOR : {
	    syntax(paramcount == 1);
	    String name = st.nextToken();
	    check_login();
	    cmdlog("STOR " + name);
	    // store's flags are append and unique: STOR passes neither, STOU passes unique and APPE
	    // passes append.
	    store(name,false,false);
	    break;
	}

	case STOU : {
	    syntax(paramcount == 1);
	    check_login();
	    String name = st.nextToken();
	    cmdlog("STOU " + name);
	    store(name,false,true);
	    break;
	}
	
	case RETR : {
	    syntax(paramcount == 1);
	    String name = st.nextToken();
	    check_login();
	    cmdlog("RETR " + name);
	    retrieve(name);
	    break;
	}
	
	case APPE : {
	    syntax(paramcount == 1);
	    String name = st.nextToken();
	    check_login();
	    cmdlog("APPE " + name);
	    store(name,true,false);
	    break;
	}
	
	case ALLO : {
	    // Accepts one size, or a size plus "R" and a record size (three tokens), then replies 202
	    // without allocating anything.
	    syntax(paramcount == 1 || paramcount == 3);
	    cmdlog("ALLO");
	    reply(202,"ALLO command ignored.");
	    break;
	}
	
	case REST : {
	    syntax(paramcount == 1);
	    // Non-digit input goes to syntax through getnum; the value carries into the next command
	    // because of the last_cmd check before the switch.
	    restart_point = getnum(st.nextToken());
	    cmdlog("REST " + restart_point);
	    reply(350,"Restarting at " + restart_point + 
		       ". Send STORE or RETRIEVE to initiate transfer.");
	    break;
	}
	
	case RNFR : {
	    syntax(paramcount == 1);
	    check_login();
	    String name = st.nextToken();
	    cmdlog("RNFR " + name);
	    renamefrom(name);
	    break;
	}
	
	case RNTO : {
	    syntax(paramcount == 1);
	    String name = st.nextToken();
	    cmdlog("RNTO " + name);
	    // RNTO is honoured only directly after RNFR; since last_cmd then becomes RNTO, a second
	    // RNTO in a row gets 503.
	    if (last_cmd != RNFR) {
		reply(503,"Bad sequence of commands.");
	    }
	    else {
		renameto(name);
	    }
	    break;
	}
	
	case ABOR : {
	    syntax(paramcount == 0);
	    cmdlog("ABOR");
	    // Only replies 225; no transfer is touched here.
	    reply(225,"ABOR command successful.");
	    break;
	}
	case DELE : {
	    syntax(paramcount == 1);
	    String name = st.nextToken();
	    check_login();
	    cmdlog("DELE " + name);
	    delete(name);
	    break;
	}
	case CWD : {
	    syntax(paramcount <= 1);
            // With no argument chdir receives null.
            String path = null;
            if (paramcount == 1)
                path = st.nextToken();
	    check_login();
            if (paramcount == 0)
                cmdlog("CWD");
            else
                cmdlog("CWD " + path);
            chdir(path);
	    break;
	}
	
	case LIST : {
	    syntax(paramcount <= 1);
	    // LIST and NLST default to the current directory "." when no path is given.
	    String path = ".";
	    if (paramcount == 1)
		path = st.nextToken();
	    check_login();
	    if (paramcount == 0)
		cmdlog("LIST");
	    else
		cmdlog("LIST " + path);
	    list(path);
	    break;
	}
	
	case NLST : {
	    syntax(paramcount <= 1);
	    String path = ".";
	    if (paramcount == 1)
		path = st.nextToken();
	    check_login();
	    if (paramcount == 0)
		cmdlog("NLST");
	    else
		cmdlog("NLST " + path);
	    nlst(path);
	    break;
	}

	case SYST : {
	    syntax(paramcount == 0);
	    cmdlog("SYST");
	    // Reports the string held in the version class.
	    reply(215,"NetApp Type: L8 Version: " + version.str);
	    break;
	}
	case STAT : {
	    syntax(paramcount <= 1);
	    // STAT with no argument reports status without a login check; with a path it requires
	    // login and goes to statfile.
	    if (paramcount == 0) {
		cmdlog("STAT");
		statcmd();
	    }
	    else {
		check_login();
		String path = st.nextToken();
		cmdlog("STAT " + path);
		statfile(path);
	    }
	    break;
	}
	case HELP : {
	    syntax(paramcount <= 1);
	    // HELP alone lists every table entry; HELP with a name shows that entry's syntax line.
	    if (paramcount == 0) {
		cmdlog("HELP");
		helplist();
	    }
	    else {
		String cmd_name = st.nextToken();
		cmdlog("HELP " + cmd_name);
		helpcmd(cmd_name);
	    }
	    break;
	}	
	case NOOP : {
	    // Replies 200 and changes no session state other than last_cmd.
	    cmdlog("NOOP");
	    reply(200,"NOOP command successful.");
	    break;
	}
	case MKD : {
	    syntax(paramcount == 1);
	    String path = st.nextToken();
	    check_login();
	    cmdlog("MKD " + path);
            makedir(path);
	    break;
	}
	case RMD : {
	    syntax(paramcount == 1);
	    String path = st.nextToken();
	    check_login();
	    cmdlog("RMD " + path);
            removedir(path);
	    break;
	}
	case PWD : {
	    syntax(paramcount == 0);
	    check_login();
	    cmdlog("PWD");
            pwd();
	    break;
	}
	case CDUP : {
	    syntax(paramcount == 0);
	    check_login();
	    cmdlog("CDUP");
            // CDUP reuses chdir with "..".
            chdir("..");
	    break;
	}
	case SIZE : {
	    syntax(paramcount == 1);
	    check_login();
	    String path = st.nextToken();
	    cmdlog("SIZE " + path);
            sizecmd(path);
	    break;
	}
	case MDTM : {
	    syntax(paramcount == 1);
	    String path = st.nextToken();
	    cmdlog("MDTM " + path);
	    check_login();
            modtimecmd(path);
	    break;
	}
	// Tokens that have a table entry but no case here, SITE among them, end up at syntax(false).
	default :
	    syntax(false);
	}

	// Recorded only when the switch finishes without a ParseException, so a failed command leaves
	// the previous value for the RNTO and REST checks.
	last_cmd = cmd.token;
	return;
    }

    /**
     * Writes a timestamped line "MMM dd HH:mm:ss [pid]: cmd" unless logging is off for this kind
     * of session: sessions with guest set follow log_anon_commands, and the rest follow
     * log_real_commands. The Date is passed along so Logger can decide whether to flush.
     */
    private void cmdlog(String cmd)
    {
	if (guest != null && !config.log_anon_commands)
	    return;
	if (guest == null && !config.log_real_commands)
	    return;
	Date d = new Date();
	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss");
	cmdlogwriter.println(d,sdf.format(d)+" ["+pid+"]: "+cmd);
    }

    /**
     * Prints a 214 multi-line reply listing every table entry in column-major order, with '*'
     * after the unimplemented names.
     */
    void helplist()
    {
	lreply(214,"The following commands are recognized (* =>'s unimplemented)");
	int columns = 76;
	int colwidth = 8;
	// 76 / 8 gives 9 columns; 47 entries then need (47 + 8) / 9 = 6 rows, so row 0 shows entries
	// 0, 6, 12 and so on.
	int ncols = columns / colwidth;
	int rows = (cmdtab.length + ncols - 1) / ncols;
	for (int row = 0; row < rows; row++) {
	    String bufline = "   ";
	    for (int col = 0; col < ncols; col++) {
		int item = row + col * rows;
		if (item >= cmdtab.length)
		    break;
		CmdTab ct = cmdtab[item];
		// j starts at the name length plus one for the marker character, and spaces pad each cell
		// to 8 characters: "CWD" becomes "CWD " followed by four spaces.
		int j = ct.name.length() + 1;
		bufline += ct.name + (ct.implemented ? " " : "*");
		for ( ; j < colwidth; j++)
		    bufline += " ";
	    }
	    // Lines go straight to out, with an explicit \r placed before println's line separator.
	    out.println(bufline +"\r");
	}
	// This final 214 reply closes the multi-line reply opened by lreply.
	reply(214,"Direct comments to support@vendor.example");
    }

    /**
     * Uses the same case-insensitive linear search as lookup; an unknown name gets 502, and an
     * unimplemented one gets its syntax line marked unimplemented.
     */
    void helpcmd(String cmd)
    {
	int i;
	for (i = 0; 
	     i < cmdtab.length  && !cmd.equalsIgnoreCase(cmdtab[i].name);
	     i++);
	if (i == cmdtab.length)
	    reply(502,"Unknown command "+cmd+".");
	else if (cmdtab[i].implemented)
	    reply(214,"Syntax: "+cmdtab[i].name+"  "+cmdtab[i].help);
	else
	    reply(214,"Syntax: "+cmdtab[i].name+"  "+cmdtab[i].help+
			   "; unimplemented.");
	return;
    }
    
    /**
     * Shared command logger, configuration and session number that cmdlog uses.
     */
    public Logger cmdlogwriter;
    public Ftpaccess config;
    public int pid;

    /**
     * Control-connection writer that helplist prints its continuation lines to.
     */
    public PrintWriter out;
    public String guest;
    /**
     * Token of the last command that finished its switch case; it starts at 0, the USER token, so
     * neither the RNTO rule nor the REST carry-over applies at first.
     */
    private int last_cmd;
    /**
     * Data-connection target set by PORT for the subclass to use.
     */
    public boolean use_PORT_addr;
    public String PORT_addr;
    public int PORT_port;
    /**
     * Transfer type and form letters set by TYPE, for example 'A' and 'N'.
     */
    public char cmd_type;
    public char cmd_form;
    public int timeout;
}
