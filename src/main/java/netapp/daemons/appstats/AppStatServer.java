/*
 * Serves SNMP readings over TCP, both live from a host and as stored history under a data
 * directory. main parses the options, then hands each accepted socket to a connection thread,
 * which calls doOneCommand for "hosts" and "get" and doHistory for "history". A "get" replaces
 * each requested name with its alias from the alias file, sends one SNMP GET to the host, and
 * stores each reply value in the output pairs under the name that was sent. A "history" request
 * walks one directory per GMT day, laid out as datadir/host/yyyy.MM.dd, and streams matching lines
 * from the "snmp" file in each. The data directory, the alias table and the debug flag are static,
 * so every connection thread shares them.
 */
package netapp.daemons.appstats;

import Snmp.SnmpAPI;
import Snmp.SnmpException;
import Snmp.SnmpOID;
import Snmp.SnmpPDU;
import Snmp.SnmpSession;
import Snmp.SnmpVar;
import Snmp.SnmpVarBind;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import netapp.servlets.admin.Api;
import netapp.util.Pairs;

public class AppStatServer {
    /**
     * doOneCommand overrides this for the length of one request and then restores the earlier
     * value. As a static field, every thread sees the current value.
     */
    public static boolean _debug=false;
    static final int _defaultPort = 1383;
    static MibAliases _aliases = null;
    /**
     * -1, together with a null _aliases, makes the first mibAlias call read the file.
     */
    static long _aliasesModified = -1;
    static String _aliasesFname = "/etc/http/snmp.aliases";
    static TimeZone _gmt = TimeZone.getTimeZone("GMT");
    static String _datadir;

    /**
     * The recognised options are -debug, -p port, -d datadir (required) and -a aliasfile; other
     * arguments are ignored. For example, "-p 9000 -d /data" listens on 9000 and reads history
     * from /data/host/day/snmp.
     */
    public static void main(String[] args) {
        // This makes default-zone output, such as Date.toString in the debug lines, use GMT, the
        // same zone as the day directory names.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT"));
        int port = -1;
        _datadir = null;
	int i;
        for (i=0; i<args.length; i++) {
            if (args[i].equals("-debug")) {
                _debug = true;
                continue;
            }
            if (args[i].equals("-p") && (i+1) < args.length) {
                String pa = args[i+1];
                i++;
                try {
		    port = Integer.parseInt(pa);
                } catch (Exception e) {
                    System.err.println("Bad port: "+pa);
                }
            }
            if (args[i].equals("-d") && (i+1) < args.length) {
                _datadir = args[i+1];
                i++;
            }
            if (args[i].equals("-a") && (i+1) < args.length) {
                _aliasesFname = args[i+1];
                i++;
            }
        }
        // This also covers a port that failed to parse, which leaves port at -1.
        if (port < 0) port = _defaultPort;
        if (_datadir == null) {
            System.err.println("-d option must be used to specify data directory");
            return;
        }
        File ddir = new File(_datadir);
        if (!(ddir.exists() && ddir.isDirectory())) {
            System.err.println("Data directory "+_datadir+" doesn't exist (or isn't a directory)!");
            return;
        }
        System.err.println("Listening on port: "+port);
	try {
	    ServerSocket sock = new ServerSocket(port);
	    // The loop ends only through an exception, and main then returns.
	    while (true) {
		Socket s = sock.accept();
		// The constructor starts the connection's SnmpAPI on this accepting thread, so each accept
		// can wait up to about 5 seconds in getSnmpAPI before the next one.
		AppStatServerConnection t = new AppStatServerConnection(s);
                t.start();
	    }
	} catch (Exception e) {
	    System.err.println("Exception e="+e.getMessage());
	    if (Api.debug) e.printStackTrace();
	}
    }

    /**
     * Returns null when the alias file is absent, when it can't be read, or when it has no entry
     * for nm. The file is read again whenever its modification time is newer than the last one
     * recorded. A failed reload returns null for this call only and keeps the earlier table, and
     * the next call retries because the recorded time has not moved.
     */
    public static String mibAlias(String nm) {
        if (_debug) System.err.println("mibAlias, nm="+nm);
        File fname = new File(_aliasesFname);
        if (!fname.exists()) return null;
        // reload the aliases when the file has changed since the last read
        if (_aliases == null || fname.lastModified() > _aliasesModified) {
            try {
                MibAliases a = new MibAliases(_aliasesFname);
                if (_debug) System.err.println("MibAliases read!");
                // The table and its timestamp are replaced only after a full read succeeds.
                _aliases = a;
                _aliasesModified = fname.lastModified();
            } catch (IOException e) {
                System.err.println("IOException reading MibAliases: "+e.getMessage());
                return null;
            }
        }
        return _aliases.get(nm);
    }

    /**
     * An input pair debug=true turns debug output on for this command, and any other value turns
     * it off. The earlier setting comes back once the command returns.
     */
    static boolean doOneCommand(SnmpAPI api, String cmd, Pairs ip, Pairs op) throws IOException {
        boolean oldDebug = _debug;
        String v = ip.get("debug");
        if (v != null) _debug = v.equals("true");
        if (Api.debug) System.err.println("AppStatServer, cmd="+cmd+" inpairs="+ip.toEncodedString());
        boolean r = doCommandPrivate(api, cmd, ip, op);
        _debug = oldDebug;
        if (Api.debug) System.err.println("AppStatServer, after cmd="+cmd+" r="+r+" thread="+Thread.currentThread().toString());
	return r;
    }
    /**
     * "hosts" lists the data directory's entries as host0, host1, and so on, and returns true.
     * "get" returns true only when getsnmp reports no error, and otherwise sets "error". Any other
     * command sets "error" and returns false.
     */
    private static boolean doCommandPrivate(SnmpAPI api, String cmd, Pairs ip, Pairs op) throws IOException {
        if (cmd.equals("hosts")) {
            File data = new File(_datadir);
            // The entries come in the order File.list gives, which has no defined sort.
            String[] hosts = data.list();
            int i;
            for (i=0; i<hosts.length; i++) {
                op.set("host"+i,hosts[i]);
            }
        } else if (cmd.equals("get")) {
            String host = ip.get("host");
            String vals = ip.get("vals");
            if (host == null || vals == null) {
                op.set("error","Missing host/vals argument");
                return false;
            }
            // vals is comma-separated, and each name is replaced by its alias when one exists. For
            // example, vals "x,y" with an alias line "x=z" requests z and y, and the results come
            // back keyed z and y.
            Vector v_vals = new Vector();
            StringTokenizer t = new StringTokenizer(vals,",");
            while (t.hasMoreTokens()) {
                String val = t.nextToken();
                String alias = mibAlias(val);
                if (alias != null) val = alias;
                v_vals.addElement(val);
            }
            String e = null;
	    SnmpAPI liveApi = api;
	    boolean createdApi = false;
	    // A connection passes its own API. doCommand passes null, so a temporary API is started
	    // here and stopped below.
	    if (api == null) {
	        createdApi = true;
	        if (Api.debug) System.err.println("AppStatServer.doCommandPrivate is going to start snmpAPI");
	        liveApi = getSnmpAPI();
	    }
            try {
                e = getsnmp(liveApi, op, host, v_vals);
            } catch (Exception ex) {
                e = "Exception in getsnmp, msg="+ex.getMessage();
            }
            if (createdApi) {
	        if (Api.debug) System.err.println("AppStatServer.doCommandPrivate should be stopping snmpAPI, thread="+liveApi.toString());
	        liveApi.stop();
	    }
            if (e != null) {
                op.set("error",e);
            } else {
                return true;
            }
            return false;
        } else {
            op.set("error", "Unrecognized command: "+cmd);
            return false;
        }
        return true;
    }

    /**
     * All four arguments are required, and from/to must be in the form toDate accepts. Each
     * matching reading is written as its own line, and a final ack or nak line follows. Unlike
     * "get", names here are matched as given, without alias lookup.
     */
    public static void doHistory(Pairs ip, AppStatServerOutput outStream) throws IOException {
        String host = ip.get("host");
        String vals = ip.get("vals");
        String from = ip.get("from");
        String to = ip.get("to");
        if (host == null || vals == null || from == null || to == null) {
            ack(outStream,false,"Missing host/vals/from/to argument");
            return;
        }
        Vector v_vals = new Vector();
        StringTokenizer t = new StringTokenizer(vals,",");
        while (t.hasMoreTokens()) {
            String val = t.nextToken();
            v_vals.addElement(val);
        }
        Date d_from = toDate(from);
        Date d_to = toDate(to);
        if (d_from == null || d_to == null) {
            ack(outStream,false,"Unable to parse from/to date strings");
            return;
        }
        // nak is sent when no reading was written.
        int nout = getHistory(outStream, host, v_vals, d_from, d_to);
        if (nout <= 0) {
            ack(outStream,false,"No data found for that host and/or dates");
        } else {
            ack(outStream,true);
        }
    }

    static void ack(AppStatServerOutput outStream, boolean ok) throws IOException {
        ack(outStream, ok,null);
    }

    /**
     * Writes "ack" or "nak" with an optional message. A connection output adds the request tag in
     * front.
     */
    static void ack(AppStatServerOutput outStream, boolean ok, String msg) throws IOException {
        String s = ok ? "ack" : "nak";
        if (msg != null) s += " "+msg;
        writeLine(outStream,s);
    }

    static void writeLine(AppStatServerOutput outStream, String s) throws IOException {
        outStream.writeLine(s);
    }

    /**
     * Scans day directories starting at d_from and stepping by 24 hours. The loop stops after
     * scanning the directory named for d_to's GMT day, or once the current date is past d_to. For
     * example, a range from late on one day to early two days later scans three directories.
     */
    static int getHistory(AppStatServerOutput outStream, String host, Vector v_vals, Date d_from, Date d_to) {
        Date spanning_date = new Date(d_from.getTime());
        String enddir = dataDirName(host, d_to);
        if (_debug) System.err.println("getHistory, enddir = "+enddir);
        int nout = 0;
        // This is 86,400,000 ms, one day.
        long nmsec_in_day = 1000*60*60*24L;
        // walk the per-day directories from the start date up to the end date's directory
        while (true) {
            Date next_date = new Date(spanning_date.getTime() + nmsec_in_day);
            String dir = dataDirName(host, spanning_date);
            if (_debug) {
                System.err.println("spanningDate = "+spanning_date+" next="+next_date);
                System.err.println("  dir = "+dir);
            }
            nout += scanHistory(outStream, dir, v_vals, d_from, d_to);
            // The test comes after the scan, so the end day's directory is read too.
            if (dir.equals(enddir) || spanning_date.after(d_to)) break;
            spanning_date = next_date;
        }
        return nout;
    }

    /**
     * A missing snmp file contributes 0. Each line must start with a timestamp that toDate can
     * parse, and only readings strictly after d_from and strictly before d_to are kept. For each
     * requested name that appears surrounded by spaces, the method writes "millis name value",
     * where value is the text after the first "= ". For example, a line "<timestamp> x = 42" with
     * x requested writes "<millis> x 42". If several names match one line, each gets its own
     * output line with that same value.
     */
    static int scanHistory(AppStatServerOutput outStream, String dir, Vector v_vals, Date d_from, Date d_to) {
        String fname = dir+File.separator+"snmp";
        if (_debug) {
            System.err.println("scanHistory, dir="+dir+" from="+d_from+" to="+d_to+" looking ing fname="+fname);
        }
        File f = new File(fname);
        if (!f.exists()) return 0;
        int nout = 0;
	// This loop only logs the requested names in debug mode.
	Enumeration e2 = v_vals.elements();
        while (e2.hasMoreElements()) {
            String s = (String)e2.nextElement();
            if (_debug) System.err.println("Looking for s="+s);
        }
        try {
	    BufferedReader itable = new BufferedReader(new FileReader(fname));
	    try {
	    String in;
            while ((in = itable.readLine()) != null) {
            
                Date d = toDate(in);
                // toDate reads the whole line, so the token after the seconds is taken as a time
                // zone ID. TimeZone.getTimeZone returns GMT for an ID it doesn't recognise.
                if (d == null || !d.after(d_from)) continue;
                if (!d.before(d_to)) continue;
                
                Enumeration e = v_vals.elements();
                while (e.hasMoreElements()) {
                    String s = (String)e.nextElement();
                    // The spaces on both sides keep a name from matching inside a longer name.
                    if (in.indexOf(" "+s+" ") <= 0) continue;
                    int j;
                    j = in.indexOf("= ");
                    if (j <= 0) continue;
                    String v = in.substring(j+2);
                    // The timestamp is written as milliseconds since the epoch.
                    String sdate = Long.toString(d.getTime());
                    writeLine(outStream,sdate+" "+s+" "+v);
                    nout++;
                }
            }
	    } finally {
	    itable.close();
	    }
        } catch (IOException e) {
            System.err.println("Exception reading fname="+fname+" msg="+e.getMessage());
	    if (Api.debug) e.printStackTrace();
        }
        if (_debug) System.err.println("nvals in fname="+fname+" nvals="+nout);
        return nout;
    }

    /**
     * Splits on . / , : ; space and tab, then reads year, month, day, hour, minute and second,
     * plus an optional time zone ID (default GMT). Returns null when there are fewer than six
     * tokens or any of the six is not an integer. Calendar is lenient, so out-of-range fields roll
     * over; for example, month 13 becomes January of the next year.
     */
    static Date toDate(String s) {
        String yyyy,mm,dd,hh,mi,ss;
        TimeZone tz;
        StringTokenizer t = new StringTokenizer(s,"./,:; \t");
        yyyy = t.hasMoreTokens() ? t.nextToken() : null;
        mm = t.hasMoreTokens() ? t.nextToken() : null;
        dd = t.hasMoreTokens() ? t.nextToken() : null;
        hh = t.hasMoreTokens() ? t.nextToken() : null;
        mi = t.hasMoreTokens() ? t.nextToken() : null;
        ss = t.hasMoreTokens() ? t.nextToken() : null;
        String tzstr = t.hasMoreTokens() ? t.nextToken() : null;
        tz = tzstr == null ? _gmt : TimeZone.getTimeZone(tzstr);
        if (ss == null) return null;
        Calendar ca = Calendar.getInstance(tz);
        int nyyyy,nmm,ndd,nhh,nmi,nss;
        try {
            nyyyy = Integer.parseInt(yyyy);
            nmm = Integer.parseInt(mm);
            ndd = Integer.parseInt(dd);
            nhh = Integer.parseInt(hh);
            nmi = Integer.parseInt(mi);
            nss = Integer.parseInt(ss);
        } catch (NumberFormatException e) {
            System.err.println("NumberFormatException e="+e.getMessage());
	    if (Api.debug) e.printStackTrace();
            return null;
        }
        // Calendar months are zero-based, hence nmm-1.
        ca.set(nyyyy,nmm-1,ndd,nhh,nmi,nss);
        // Clearing the milliseconds makes equal text give equal Dates, which the strict
        // before/after tests depend on.
        ca.set(Calendar.MILLISECOND,0);
        if (tz != _gmt) {
            Calendar gmtCal = Calendar.getInstance(_gmt);
            gmtCal.setTime(ca.getTime());
            ca = gmtCal;
        }
        return ca.getTime();
    }

    /**
     * Polls every 10 ms, up to 500 times (about 5 seconds), for api.client to be set. The api is
     * returned even if client is still null.
     */
    static SnmpAPI getSnmpAPI() {
	SnmpAPI api = new SnmpAPI();
        api.start();
	if (Api.debug) System.err.println("AppStatServer.getSnmpAPI has started snmpAPI, thread="+api.toString());
	// wait up to about 5 seconds for the API's client to come up
	int wait = 0;
	while (api.client == null) {
	    wait++;
	    if (wait >= 500) break;
	    try {
	        Thread.sleep(10);
	    } catch (Exception e) {}
	}
	return api;
    }

    /**
     * Entry point for callers with no connection: each "get" made this way starts and stops its
     * own SnmpAPI.
     */
    public static boolean doCommand(String cmd, Pairs ip, Pairs op) throws IOException {
        return doOneCommand(null, cmd, ip, op);
    }

    /**
     * Returns null on success and an error message otherwise. The request uses community "public"
     * and one PDU with a null-valued binding per OID. An OID that fails to parse aborts the
     * request before anything is sent.
     */
    static String getsnmp(SnmpAPI api, Pairs op, String peerName, Vector s_oids)  throws IOException {
	// make a session
	SnmpSession sess = new SnmpSession(api);
	sess.peername = peerName;
	sess.community = "public";
	// allocate a PDU
	SnmpPDU pdu = new SnmpPDU(api);
	// add oids to the PDU and give it the GET command (GetRequest PDU type)
	pdu.command = -96;
        Enumeration e = s_oids.elements();
	while (e.hasMoreElements()) {
	    String s_oid = (String)e.nextElement();
	    SnmpOID oid = new SnmpOID(s_oid, api);
	    if (oid.toValue() == null) return "Invalid OID argument: "+s_oid;
	    pdu.addNull(oid);
	}
	SnmpPDU ret = null;
	// open the session and send the GET pdu
	try {
	    sess.open();
	    ret = sess.syncSend(pdu);
	} catch (SnmpException ex) {
	    // The session is closed on both the failure path and the success path.
	    sess.close();
	    return "Exception sending PDU: "+ex.getMessage();
	} 
	sess.close();
	// copy the responses into op, keyed by the requested oids
	if (ret == null) {
	    return "Request timed out to: "+peerName;
	} else {
	    // When the agent reports an error, the message includes the status and the index of the
	    // failing binding, and op is left unchanged.
	    if (ret.errstat != 0) {
		String errs = "Error Indication in response: "+SnmpException.exceptionString((byte)ret.errstat)+"\n";
		errs += "Errindex: "+ret.errindex;
                return errs;
	    }
	    
            // Reply bindings are paired with the requested names by position, and pairing stops
            // when either list runs out.
            Enumeration ed = ret.variables.elements();
            Enumeration es = s_oids.elements();
	    while (ed.hasMoreElements() && es.hasMoreElements()) {
		SnmpVarBind var = (SnmpVarBind)ed.nextElement();
		SnmpVar val = var.variable;
                String s = valueToString(val);
                String oid = (String)es.nextElement();
                op.set(oid,s);
	    }
	}
        return null;
    }
    /**
     * The numeric types become plain decimal strings, other types use SnmpVar.toString, and a null
     * value becomes "NULL".
     */
    private static String valueToString(SnmpVar val) {
        String t;
        // SNMP type tags: 67 timeticks, 65 counter, 66 gauge, 2 integer
        if (val == null) t = "NULL";
        else if (val.Type == 67)
            t=Long.toString(((Long)val.toValue()).longValue());
        else if (val.Type == 65)
            t=Long.toString(((Long)val.toValue()).longValue());
        else if (val.Type == 66)
            t=Long.toString(((Long)val.toValue()).longValue());
        else if (val.Type == 2)
            t=Integer.toString(((Integer)val.toValue()).intValue());
        else t=val.toString();
        return t;
    }

    /**
     * The result is the day directory followed by fname.
     */
    static String dataFileName(String host, String fname, Date d) {
        return dataDirName(host, d)+File.separator+fname;
    }

    /**
     * For example, with -d /data and host h1, the result is /data/h1/ followed by the date as
     * yyyy.MM.dd in GMT. A new SimpleDateFormat is made on each call because one instance is not
     * thread-safe.
     */
    static String dataDirName(String host, Date d) {
        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy.MM.dd");
        sdf.setTimeZone(_gmt);
        String datestr = sdf.format(d);
        return _datadir+File.separator+host+File.separator+datestr;
    }
}
