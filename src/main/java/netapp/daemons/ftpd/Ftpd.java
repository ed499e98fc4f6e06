/*
 * Runs one FTP control session on its own thread. run reads command lines from the socket and
 * hands each to parse, which calls back into the command methods here, and every answer goes out
 * through reply or lreply. Login state (askuser, user, guest, root, home, cwd) decides how client
 * paths are mapped: vpath makes a path absolute and drops . and .., and file places it under root,
 * so a guest's paths stay inside the ftp home. Transfers and listings get a data connection from
 * dataconn, and REST points and ASCII line ends are handled by restart and copy. The loop ends on
 * timeout, end of input, an I/O error or logout, and run's finally closes the session on each of
 * these paths.
 */
package netapp.daemons.ftpd;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import netapp.io.waflFile;
import netapp.util.DirGlob;
import netapp.util.Login;

// one FTP session: the commands FtpdParser reads, done on the files
class Ftpd extends FtpdParser {

    private Logger xferlog;
    private Socket con;
    private BufferedReader in;
    private String hostname;
    /**
     * Set by logout; run's loop tests it after each command, so a command that logs out ends the
     * session.
     */
    private boolean done = false;

    private String askuser;	// name given by USER, waiting for PASS
    private String user;	// logged in as; null when nobody is
    private String root = "/";	// a guest sees the ftp home as /
    private String cwd = "/";
    private String home = "/";
    /**
     * Listening socket from PASV; it accepts one data connection and is then closed and set to
     * null, and a new PASV or a PORT replaces it.
     */
    private ServerSocket pasv;
    /**
     * Name from an RNFR that existed; RNTO uses it and clears it, and a failed RNFR clears it too.
     */
    private String rnfr;

    /**
     * The thread starts at once, so every field run needs is set before start().
     */
    Ftpd(Logger cmdlog, Logger xferlog, int pid, Socket con)
    {
	this.cmdlogwriter = cmdlog;
	this.xferlog = xferlog;
	this.pid = pid;
	this.con = con;
	setName("FTP " + pid);
	start();
    }

    public void run()
    {
	try {
	    config = new Ftpaccess();
	    timeout = config.default_timeout;
	    cmd_type = 'A';
	    cmd_form = 'N';
	    in = new BufferedReader(new InputStreamReader(con.getInputStream()));
	    out = new PrintWriter(new OutputStreamWriter(con.getOutputStream()));
	    hostname = con.getLocalAddress().getHostName();
	    // Reads give up after timeout seconds; readLine then throws InterruptedIOException, which
	    // is answered with 421 below.
	    con.setSoTimeout(timeout * 1000);
	    reply(220, hostname + " FTP server (NetApp Release " +
		  version.str + ") ready.");
	    while (!done) {
		String line;
		try {
		    line = in.readLine();
		}
		catch (InterruptedIOException e) {
		    reply(421, "Timeout (" + timeout +
			  " seconds): closing control connection.");
		    break;
		}
		// null is end of stream: the client closed the connection.
		if (line == null)
		    break;
		parse(line);
	    }
	}
	catch (IOException e) {
	}
	finally {
	    // Runs on every exit from the loop, including an IOException ignored above, so the sockets
	    // get closed and the logs flushed.
	    logout(0);
	}
    }

    /**
     * Last line of an answer: code, space, text, CR LF, flushed at once so the client is not left
     * waiting.
     */
    void reply(int num, String str)
    {
	out.print(num + " " + str + "\r\n");
	out.flush();
    }

    /**
     * A continuation line: the dash after the code tells the client more lines follow, until a
     * reply with the same code.
     */
    void lreply(int num, String str)
    {
	out.print(num + "-" + str + "\r\n");
	out.flush();
    }

    /**
     * Replies 530 first, then throws to stop the command that called it.
     */
    void check_login() throws ParseException
    {
	if (user == null) {
	    reply(530, "Please login with USER and PASS.");
	    throw new ParseException("not logged in", 0);
	}
    }

    void nack(String cmd_name)
    {
	reply(502, cmd_name + " command not implemented.");
    }

    /**
     * When tf is false, answers 500 quoting params and throws to abandon the command.
     */
    void syntax(boolean tf) throws ParseException
    {
	if (!tf) {
	    reply(500, "'" + params + "': command not understood.");
	    throw new ParseException(params, 0);
	}
    }

    void logout(int code)
    {
	done = true;
	cmdlogwriter.flush();
	xferlog.flush();
	try {
	    // Closing the passive socket frees a port left open by a PASV that never got its
	    // connection.
	    if (pasv != null)
		pasv.close();
	    con.close();
	}
	catch (IOException e) {
	}
    }

    /**
     * Any USER drops a current login and the guest root, so the next PASS starts from scratch;
     * anonymous and ftp both count as the guest name.
     */
    void user(String name)
    {
	user = null;
	guest = null;
	root = "/";
	cwd = "/";
	askuser = name;
	if (name.equals("anonymous") || name.equals("ftp"))
	    reply(331, "Guest login ok, type your name as password.");
	else
	    reply(331, "Password required for " + name + ".");
    }

    void pass(String passwd)
    {
	// PASS is taken only after a USER and only while nobody is logged in.
	if (askuser == null || user != null) {
	    reply(503, "Login with USER first.");
	    return;
	}
	String name = askuser;
	// Cleared before the check, so after a wrong password a new USER is needed.
	askuser = null;
	boolean anon = name.equals("anonymous") || name.equals("ftp");
	Login login;
	try {
	    // A guest logs in as the ftp account with no password; what the client typed is kept only
	    // as the guest's name for the transfer log.
	    if (anon)
		login = new Login("ftp", null);
	    else
		login = new Login(name, passwd == null ? "" : passwd);
	}
	catch (IOException e) {
	    reply(530, anon ? "Guest login not available." : "Login incorrect.");
	    return;
	}
	home = login.home;
	if (anon) {
	    if (!new File(home).isDirectory()) {
		reply(550, "Can't set guest privileges.");
		return;
	    }
	    // The ftp account's home becomes root, and inside it the guest starts at /.
	    root = home;
	    home = "/";
	}
	else if (!new File(home).isDirectory()) {
	    // A user whose home is missing still logs in, starting at the real /.
	    lreply(230, "No directory! Logging in with home=/");
	    home = "/";
	}
	// user is set last, so every failing branch above leaves the session logged out.
	cwd = home;
	user = name;
	if (anon) {
	    guest = passwd == null ? "" : passwd;
	    reply(230, "Guest login ok, access restrictions apply.");
	}
	else
	    reply(230, "User " + name + " logged in.");
    }

    // the path a name has as the client sees it: absolute, no . or ..
    private String vpath(String name)
    {
	// A relative name is joined to cwd and then rebuilt piece by piece: with cwd /pub, ../../etc
	// gives tokens pub, .., .., etc, which push pub, pop it, ignore the extra .. on the empty
	// stack and push etc, ending as /etc. StringTokenizer skips empty tokens, so doubled slashes
	// collapse.
	StringTokenizer st = new StringTokenizer(name.startsWith("/") ?
						 name : cwd + "/" + name, "/");
	Vector v = new Vector();
	while (st.hasMoreTokens()) {
	    String s = st.nextToken();
	    if (s.equals(".."))  {
		if (v.size() > 0)
		    v.removeElementAt(v.size() - 1);
	    }
	    else if (!s.equals("."))
		v.addElement(s);
	}
	String p = "";
	for (int i = 0; i < v.size(); i++)
	    p += "/" + v.elementAt(i);
	// A path with nothing left is the root, shown as /.
	return p.length() == 0 ? "/" : p;
    }

    private File file(String name)
    {
	String p = vpath(name);
	// For a guest the client path is appended to root, so /etc above becomes root followed by
	// /etc; with root / the client path is the real path.
	return new File(root.equals("/") ? p : root + p);
    }

    private String[] entries(String dirname)
    {
	// list returns null for a missing or unreadable folder; the empty array spares callers a null
	// check.
	String[] l = file(dirname).list();
	return l == null ? new String[0] : l;
    }

    private void perror(int num, String name, String why)
    {
	reply(num, name + ": " + why + ".");
    }

    /**
     * Answers 550 and returns false unless f exists and is a regular file.
     */
    private boolean plainfile(File f, String name)
    {
	if (!f.exists())
	    perror(550, name, "No such file or directory");
	else if (!f.isFile())
	    perror(550, name, "not a plain file");
	else
	    return true;
	return false;
    }

    void passive()
    {
	try {
	    if (pasv != null)
		pasv.close();
	    // Port 0 lets the system pick a free port, backlog 1 as one connection is awaited, bound
	    // to the address the client reached, which is also the address advertised.
	    pasv = new ServerSocket(0, 1, con.getLocalAddress());
	}
	catch (IOException e) {
	    pasv = null;
	    reply(425, "Can't open passive connection.");
	    return;
	}
	// PASV cancels an earlier PORT.
	use_PORT_addr = false;
	reply(227, "Entering Passive Mode (" +
	      hostport(con.getLocalAddress(), pasv.getLocalPort()) + ")");
    }

    private String hostport(InetAddress a, int port)
    {
	byte[] b = a.getAddress();
	String s = "";
	for (int i = 0; i < b.length; i++)
	    s += (b[i] & 0xff) + ",";
	return s + (port >> 8) + "," + (port & 0xff);
    }

    // the data connection, by PASV, by PORT, or to the client's own port
    private Socket dataconn(String name, long size)
    {
	Socket s;
	try {
	    // A PORT serves one transfer: the flag is cleared and any passive socket dropped, so the
	    // next transfer needs a new PORT or PASV.
	    if (use_PORT_addr) {
		use_PORT_addr = false;
		if (pasv != null)
		    pasv.close();
		pasv = null;
		s = new Socket(PORT_addr, PORT_port);
	    }
	    else if (pasv != null) {
		// Waits at most the session timeout for the client; the listener is closed whatever
		// happens, as one PASV serves one transfer.
		pasv.setSoTimeout(timeout * 1000);
		try {
		    s = pasv.accept();
		}
		finally {
		    pasv.close();
		    pasv = null;
		}
	    }
	    else
		s = new Socket(con.getInetAddress(), con.getPort());
	}
	catch (IOException e) {
	    // Failures are answered here and signalled by null, so callers just return.
	    reply(425, "Can't build data connection: " + e.getMessage() + ".");
	    return null;
	}
	// 150 goes out only once the connection is open; size is -1 for uploads and listings and is
	// then left out.
	reply(150, "Opening " + (cmd_type == 'A' ? "ASCII" : "BINARY") +
	      " mode data connection for " + name +
	      (size >= 0 ? " (" + size + " bytes)." : "."));
	return s;
    }

    // where the REST point falls in a file: in ASCII each newline
    // counts twice, as it goes over the wire as CR LF
    private long restart(RandomAccessFile f) throws IOException
    {
	// In binary the REST point is a plain byte offset and f is not read.
	if (cmd_type != 'A')
	    return restart_point;
	// Walks the file, taking 2 off n for each newline and 1 for any other byte, and returns where
	// it stopped: REST 5 on a, b, newline, c, d counts 4, 3, 1, 0 and stops after c, at offset 4.
	// A point past the end stops at end of file, and a point between the CR and the LF resumes
	// after the newline.
	long n = restart_point;
	int c;
	while (n > 0 && (c = f.read()) >= 0)
	    n -= c == '\n' ? 2 : 1;
	return f.getFilePointer();
    }

    // copy in to out, converting line ends for ASCII; returns bytes sent
    private long copy(InputStream is, OutputStream os, boolean toNet)
	throws IOException
    {
	long count = 0;
	is = new BufferedInputStream(is);
	os = new BufferedOutputStream(os);
	// Binary: bytes pass unchanged in 8 KB blocks and count is the number copied.
	if (cmd_type != 'A') {
	    byte[] buf = new byte[8192];
	    int n;
	    while ((n = is.read(buf)) > 0) {
		os.write(buf, 0, n);
		count += n;
	    }
	}
	else if (toNet) {
	    // ASCII download: a CR goes before each LF and count includes those CRs, so a whole file
	    // gives the same number SIZE reports.
	    int c;
	    while ((c = is.read()) >= 0) {
		if (c == '\n') {
		    os.write('\r');
		    count++;
		}
		os.write(c);
		count++;
	    }
	}
	else {
	    // ASCII upload: a CR is held until the next byte shows whether a LF follows; CR LF is
	    // written as a bare LF, any other CR as is. For a, CR, LF, b, CR the output is a, LF, b,
	    // CR and count is 6, the bytes read from the wire.
	    boolean cr = false;
	    int c;
	    while ((c = is.read()) >= 0) {
		if (cr && c != '\n')
		    os.write('\r');
		cr = c == '\r';
		if (!cr)
		    os.write(c);
		count++;
	    }
	    // A CR at the very end has no byte after it, so it is written here.
	    if (cr)
		os.write('\r');
	}
	// The buffer must be flushed here, as the shown callers close the socket or the stream under
	// this wrapper, not the wrapper itself.
	os.flush();
	return count;
    }

    void retrieve(String name)
    {
	File f = file(name);
	if (!plainfile(f, name))
	    return;
	RandomAccessFile raf;
	try {
	    // Opened before any data connection, so an unreadable file gets 550 without a 150.
	    raf = new RandomAccessFile(f.getPath(), "r");
	}
	catch (IOException e) {
	    perror(550, name, "Permission denied");
	    return;
	}
	Socket s = null;
	try {
	    // The FileInputStream below shares raf's descriptor, so this seek makes the copy start at
	    // the REST point.
	    raf.seek(restart(raf));
	    long start = System.currentTimeMillis();
	    s = dataconn(name, f.length());
	    if (s == null)
		return;
	    long n = copy(new FileInputStream(raf.getFD()),
			  s.getOutputStream(), true);
	    s.close();
	    reply(226, "Transfer complete.");
	    // 'o' marks an outgoing transfer; in ASCII n counts wire bytes, not file bytes.
	    xferlog(start, n, f, 'o');
	}
	catch (IOException e) {
	    reply(426, "Data connection: " + e.getMessage() + ".");
	}
	finally {
	    // Closes the file and socket on every path, including the early return when no connection
	    // was made.
	    close(raf, s);
	}
    }

    void store(String name, boolean append, boolean unique)
    {
	File f = file(name);
	// STOU on a taken name tries name.1 up to name.99 and takes the first free one; if all exist
	// it answers 452.
	if (unique && f.exists()) {
	    String n = null;
	    for (int i = 1; i < 100 && n == null; i++)
		if (!file(name + "." + i).exists())
		    n = name + "." + i;
	    if (n == null) {
		reply(452, "Unique file name cannot be created.");
		return;
	    }
	    name = n;
	    f = file(name);
	}
	RandomAccessFile raf = null;
	OutputStream os;
	try {
	    // A REST point or an overwrite uses a read-write RandomAccessFile so the write position
	    // can be set; APPE without REST opens the file in append mode.
	    if (restart_point > 0 || !append) {
		raf = new RandomAccessFile(f.getPath(), "rw");
		raf.seek(restart(raf));
		os = new FileOutputStream(raf.getFD());
	    }
	    else
		os = new FileOutputStream(f.getPath(), append);
	}
	catch (IOException e) {
	    close(raf, null);
	    // The reason comes from the filesystem: a folder in the way, else an existing parent means
	    // permissions, else the parent is missing.
	    perror(553, name, f.isDirectory() ? "Is a directory" :
		   new File(f.getParent()).isDirectory() ?
		   "Permission denied" : "No such file or directory");
	    return;
	}
	Socket s = null;
	try {
	    long start = System.currentTimeMillis();
	    s = dataconn(name, -1);
	    if (s == null)
		return;
	    // Old contents are cut only once the data connection is up, so a failed connection leaves
	    // an existing file as it was.
	    if (restart_point == 0 && !append)
		raf.setLength(0);
	    long n = copy(s.getInputStream(), os, false);
	    if (unique)
		reply(226, "Transfer complete (unique file name:" + name + ").");
	    else
		reply(226, "Transfer complete.");
	    xferlog(start, n, f, 'i');
	}
	catch (IOException e) {
	    reply(426, "Data connection: " + e.getMessage() + ".");
	}
	finally {
	    try {
		// In the first branch os and raf share one descriptor; both are closed.
		os.close();
	    }
	    catch (IOException e) {
	    }
	    close(raf, s);
	}
    }

    private void close(RandomAccessFile raf, Socket s)
    {
	try {
	    if (raf != null)
		raf.close();
	    if (s != null)
		s.close();
	}
	catch (IOException e) {
	}
    }

    // a line as wu-ftpd writes to its xferlog
    private void xferlog(long start, long bytes, File f, char direction)
    {
	// The config decides twice: by guest or real user, then by direction.
	if (!(guest != null ? config.log_anon_xfers : config.log_real_xfers))
	    return;
	if (!(direction == 'o' ? config.log_outgoing_xfers :
	      config.log_incoming_xfers))
	    return;
	Date d = new Date();
	SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy",
						    Locale.US);
	// Fields in order: date, seconds taken rounded up (1500 ms gives 2), remote address, bytes,
	// path, a or b for the type, _, direction, a or r for guest or real user, the guest's password
	// or the user name, then ftp 0 *.
	xferlog.println(d, sdf.format(d) + " " +
			(d.getTime() - start + 999) / 1000 + " " +
			con.getInetAddress().getHostAddress() + " " + bytes +
			" " + f.getPath() + " " + (cmd_type == 'A' ? 'a' : 'b') +
			" _ " + direction + " " + (guest != null ? 'a' : 'r') +
			" " + (guest != null ? guest : user) + " ftp 0 *");
    }

    void renamefrom(String old_name)
    {
	// Each RNFR forgets the previous one, even when this name does not exist.
	rnfr = null;
	if (!file(old_name).exists()) {
	    perror(550, old_name, "No such file or directory");
	    return;
	}
	rnfr = old_name;
	reply(350, "File exists, ready for destination name");
    }

    void renameto(String new_name)
    {
	// RNTO needs a pending RNFR; rnfr is cleared whatever the result, so each rename needs its own
	// RNFR.
	if (rnfr == null)
	    reply(503, "Bad sequence of commands.");
	else if (file(rnfr).renameTo(file(new_name)))
	    reply(250, "RNTO command successful.");
	else
	    perror(550, "rename", "Permission denied");
	rnfr = null;
    }

    void delete(String name)
    {
	File f = file(name);
	// Folders are refused here; RMD removes them.
	if (!f.exists())
	    perror(550, name, "No such file or directory");
	else if (f.isDirectory())
	    perror(550, name, "Is a directory");
	else if (!f.delete())
	    perror(550, name, "Permission denied");
	else
	    reply(250, "DELE command successful.");
    }

    void chdir(String path)
    {
	// CWD with no argument goes home, which for a guest is the ftp root, /.
	if (path == null)
	    path = home;
	File f = file(path);
	if (!f.exists())
	    perror(550, path, "No such file or directory");
	else if (!f.isDirectory())
	    perror(550, path, "Not a directory");
	else {
	    // cwd keeps the client-side path, never the one under root.
	    cwd = vpath(path);
	    reply(250, "CWD command successful.");
	}
    }

    private boolean wild(String path)
    {
	// Any *, ? or [ makes the argument a glob pattern.
	return path.indexOf('*') >= 0 || path.indexOf('?') >= 0 ||
	    path.indexOf('[') >= 0;
    }

    // the names a LIST or NLST argument stands for; a folder given
    // by name stands for what is in it
    private String[] names(String path, boolean all)
    {
	// DirGlob reads directories through entries and so through file, seeing paths as the client
	// does.
	if (wild(path))
	    return new DirGlob(new Dir() {
		    public String[] list(String dirname) {
			return entries(dirname);
		    }
		}).glob(path);
	File f = file(path);
	// null only for a plain name that does not exist; callers answer it with 550.
	if (!f.exists())
	    return null;
	if (!f.isDirectory())
	    return new String[] { path };
	String[] l = entries(path);
	Vector v = new Vector();
	for (int i = 0; i < l.length; i++) {
	    // Dot files are hidden unless all is set; LIST passes true, NLST false.
	    if (!all && l[i].startsWith("."))
		continue;
	    // Listing . gives bare names; any other folder prefixes its path, adding a slash only if
	    // missing.
	    String n = path.equals(".") ? l[i] :
		(path.endsWith("/") ? path : path + "/") + l[i];
	    // An insertion sort by String.compareTo: each name goes before the first greater one, so
	    // b, a, c build b, then a b, then a b c.
	    int j = 0;		// kept in order, as ls does
	    while (j < v.size() && ((String) v.elementAt(j)).compareTo(n) < 0)
		j++;
	    v.insertElementAt(n, j);
	}
	String[] r = new String[v.size()];
	v.copyInto(r);
	return r;
    }

    private void sendlist(String path, boolean longform)
    {
	String[] names = names(path, longform);
	if (names == null) {
	    perror(550, path, "No such file or directory");
	    return;
	}
	Socket s = dataconn("file list", -1);
	if (s == null)
	    return;
	try {
	    OutputStreamWriter pw = new OutputStreamWriter(s.getOutputStream());
	    for (int i = 0; i < names.length; i++) {
		String n = names[i];
		// Only LIST formats lines, and for . or a named folder it shows just the last part of each
		// name.
		if (longform)
		    n = ls(n, path.equals(".") || !wild(path) &&
			   file(path).isDirectory());
		// Lines end in CR LF whatever the TYPE.
		pw.write(n + "\r\n");
	    }
	    pw.flush();
	    s.close();
	    reply(226, "Transfer complete.");
	}
	catch (IOException e) {
	    // The socket is closed before 426, as nothing else closes it on this path.
	    close(null, s);
	    reply(426, "Data connection: " + e.getMessage() + ".");
	}
    }

    void list(String path)
    {
	sendlist(path, true);
    }

    void nlst(String path)
    {
	sendlist(path, false);
    }

    private static String pad(String s, int width, boolean left)
    {
	// Pads with spaces on the right when left is true, else on the left; longer strings stay
	// whole.
	while (s.length() < width)
	    s = left ? s + " " : " " + s;
	return s;
    }

    // one line of "ls -l" for a name; short gives only its last part
    private String ls(String name, boolean shortname)
    {
	waflFile f = new waflFile(file(name).getPath(), false);
	// The short form keeps only what follows the last slash.
	String show = shortname ? name.substring(name.lastIndexOf('/') + 1) : name;
	try {
	    int type = f.type();
	    int perm = f.perm();
	    // The type indexes a letter string, 8 or more showing ?; the nine rwx bits are tested from
	    // 0400 down to 01. With perm 04755 the setuid bit turns the user x into s, giving
	    // rwsr-xr-x, and with 04644 it shows S; setgid does the same at the group x, sticky at the
	    // last x with t or T.
	    String m = type < 8 ? "?-dbclsp".substring(type, type + 1) : "?";
	    String rwx = "rwxrwxrwx";
	    for (int i = 0; i < 9; i++)
		m += (perm & (0400 >> i)) != 0 ? rwx.charAt(i) : '-';
	    if ((perm & 04000) != 0)
		m = m.substring(0, 3) + ((perm & 0100) != 0 ? 's' : 'S') + m.substring(4);
	    if ((perm & 02000) != 0)
		m = m.substring(0, 6) + ((perm & 010) != 0 ? 's' : 'S') + m.substring(7);
	    if ((perm & 01000) != 0)
		m = m.substring(0, 9) + ((perm & 01) != 0 ? 't' : 'T');
	    long mtime = f.lastModified();
	    // Files changed within the last 180 days show the time of day, older ones the year, as ls
	    // -l does.
	    boolean recent = mtime > System.currentTimeMillis() -
		180L * 24 * 60 * 60 * 1000;
	    SimpleDateFormat sdf = new SimpleDateFormat(recent ?
		"MMM dd HH:mm" : "MMM dd  yyyy", Locale.US);
	    String line = m + " " + pad("" + f.links(), 3, false) + " " +
		pad("" + f.owner(), 8, true) + " " + pad("" + f.group(), 8, true) +
		" " + pad("" + f.length(), 8, false) + " " +
		sdf.format(new Date(mtime)) + " " + show;
	    if (type == waflFile.WF_SYMLNK)
		line += " -> " + f.readlink();
	    return line;
	}
	catch (IOException e) {
	    // An unreadable entry still gives a line with its name and the error, so the listing goes
	    // on.
	    return show + ": " + e.getMessage();
	}
    }

    void statcmd()
    {
	lreply(211, hostname + " FTP server status:");
	out.print("     Version " + version.str + "\r\n");
	out.print("     Connected to " + con.getInetAddress().getHostAddress() + "\r\n");
	if (user != null)
	    out.print(guest != null ? "     Logged in anonymously\r\n" :
		      "     Logged in as " + user + "\r\n");
	else if (askuser != null)
	    out.print("     Waiting for password\r\n");
	else
	    out.print("     Waiting for user name\r\n");
	out.print("     TYPE: " + (cmd_type == 'A' ? "ASCII, FORM: Nonprint" :
			       cmd_type == 'I' ? "BINARY" : "LOCAL, byte size 8") +
		  "; STRUcture: File; transfer MODE: Stream\r\n");
	// Shows the pending data setup in the same order dataconn uses it.
	if (use_PORT_addr)
	    out.print("     PORT (" + PORT_addr.replace('.', ',') + "," +
		      (PORT_port >> 8) + "," + (PORT_port & 0xff) + ")\r\n");
	else if (pasv != null)
	    out.print("     in Passive mode (" +
		      hostport(con.getLocalAddress(), pasv.getLocalPort()) + ")\r\n");
	else
	    out.print("     No data connection\r\n");
	reply(211, "End of status");
    }

    void statfile(String path)
    {
	// STAT with a path sends its listing over the control connection, dot files included.
	String[] names = names(path, true);
	if (names == null) {
	    perror(550, path, "No such file or directory");
	    return;
	}
	lreply(211, "status of " + path + ":");
	for (int i = 0; i < names.length; i++)
	    out.print(" " + ls(names[i], !wild(path) && file(path).isDirectory()) +
		      "\r\n");
	reply(211, "End of Status");
    }

    void makedir(String path)
    {
	File f = file(path);
	// On failure the reason is worked out afterwards: an existing name, then a parent that path/..
	// shows is missing, else permissions.
	if (f.mkdir())
	    reply(257, "\"" + vpath(path) + "\" new directory created.");
	else
	    perror(550, path, f.exists() ? "File exists" :
		   !file(path + "/..").isDirectory() ?
		   "No such file or directory" : "Permission denied");
    }

    void removedir(String path)
    {
	File f = file(path);
	if (!f.exists())
	    perror(550, path, "No such file or directory");
	else if (!f.isDirectory())
	    perror(550, path, "Not a directory");
	else if (!f.delete())
	    perror(550, path, entries(path).length > 0 ? "Directory not empty" :
		   "Permission denied");
	else
	    reply(250, "RMD command successful.");
    }

    void pwd()
    {
	reply(257, "\"" + cwd + "\" is current directory.");
    }

    void sizecmd(String path)
    {
	File f = file(path);
	if (!plainfile(f, path))
	    return;
	long size = f.length();
	// In ASCII the size is what a download sends, one more per newline for the added CR: two lines
	// of 3 bytes each, newline included, give 6 + 2 = 8.
	if (cmd_type == 'A') {
	    try {
		InputStream is = new BufferedInputStream(new FileInputStream(f.getPath()));
		int c;
		while ((c = is.read()) >= 0)
		    if (c == '\n')
			size++;
		is.close();
	    }
	    catch (IOException e) {
		perror(550, path, "Permission denied");
		return;
	    }
	}
	reply(213, "" + size);
    }

    void modtimecmd(String path)
    {
	File f = file(path);
	if (!plainfile(f, path))
	    return;
	// MDTM answers in GMT as yyyyMMddHHmmss.
	SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	reply(213, sdf.format(new Date(f.lastModified())));
    }
}
