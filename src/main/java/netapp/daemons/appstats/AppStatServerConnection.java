/*
 * Serves one client socket on its own thread, reading newline-terminated commands until end of
 * input or an I/O error. Each reply line starts with the request's tag. The connection owns an
 * SnmpAPI, started in the constructor and stopped when run ends, and uses it for every "get".
 * "history" output streams through AppStatServerConnectionOutput, and any other command gets a
 * single "tag ack|nak pairs" line.
 */
package netapp.daemons.appstats;

import Snmp.SnmpAPI;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import netapp.util.Pairs;

class AppStatServerConnection extends Thread {
    Socket _s;
    BufferedReader _i;
    BufferedWriter _o;
    SnmpAPI _snmp;

    public AppStatServerConnection(Socket s) {
        _s = s;
	_snmp = AppStatServer.getSnmpAPI();
    }

    public void run() {
        System.err.println("Connection accepted (sock="+_s+")");
	try {
	    _i = new BufferedReader(new InputStreamReader(_s.getInputStream()));
	    _o = new BufferedWriter(new OutputStreamWriter(_s.getOutputStream()));
	    String cmd;
	    while ((cmd = _i.readLine()) != null) {
		command(cmd);
	    }
	    System.err.println("ServeConnection finished.");
	} catch (IOException e) {
	    System.err.println("AppStatServerConnection has been closed");
	}
	// This cleanup runs after either end of input or an I/O error.
	try {
	    _s.close();
	} catch (IOException e) {
	}
	_snmp.stop();
     
    }

    /**
     * The reply is flushed at once, so the client sees it without waiting for more output.
     */
    void ack(String tag, boolean ok, Pairs op) throws IOException {
        String out = tag+" "+ (ok ? "ack" : "nak");
        if (op != null) out += " "+op.toEncodedString();
        _o.write(out);
        _o.newLine();
        _o.flush();
    }

    // A command line is: <tag> <command> [<encoded pairs>]
    void command(String cmd) throws IOException {
        // Tokens are split on whitespace, and only the third token becomes the pairs, so encoded
        // pairs must contain no whitespace. Anything after the third token is ignored, and a blank
        // line gets the tag "???".
        StringTokenizer t = new StringTokenizer(cmd);
        String tag = null;
        if (t.hasMoreTokens()) tag = t.nextToken();
        if (tag == null) {
            ack("???",false,new Pairs("error=No Tag?"));
            return;
        }
        String action = null;
        if (t.hasMoreTokens()) action = t.nextToken();
        if (action == null) {
            ack(tag,false,new Pairs("error=No command?"));
            return;
        }
        String pairstr = t.hasMoreTokens() ? t.nextToken() : null;
        Pairs ip = new Pairs(pairstr);
        if (action.equals("history")) {
            AppStatServerOutput out = new AppStatServerConnectionOutput(tag,_o);
            AppStatServer.doHistory(ip, out);
        } else {
            Pairs op = new Pairs();
            boolean r = AppStatServer.doOneCommand(_snmp, action, ip, op);
            ack(tag,r,op);
        }
    }
}
