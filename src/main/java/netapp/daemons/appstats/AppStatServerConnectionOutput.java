/*
 * Adapts a connection's writer to AppStatServerOutput, putting the request tag in front of every
 * line and flushing after each one, so history lines reach the client as they are found.
 */
package netapp.daemons.appstats;

import java.io.BufferedWriter;
import java.io.IOException;

class AppStatServerConnectionOutput implements AppStatServerOutput {
    String _tag;
    BufferedWriter _o;
    public AppStatServerConnectionOutput(String tag, BufferedWriter o) {
        _tag = tag;
        _o = o;
    }
    public void writeLine(String s) throws IOException {
        _o.write(_tag+" "+s);
        _o.newLine();
        _o.flush();
    }
}
