/*
 * Holds one command table entry: its name, token, state value, implemented flag and help text.
 */
package netapp.daemons.ftpd;

class CmdTab {
    String name;
    int token;
    int state;
    boolean implemented;
    String help;

    CmdTab(String n, int t, int s, boolean i, String h) {
	name = n;
	token = t;
	state = s;
	implemented = i;
	help = h;
    }
}
