/*
 * Pairs an ftpaccess keyword with its token and an implemented flag.
 */
package netapp.daemons.ftpd;

class AccessTab {
    String name;
    int token;
    boolean implemented;

    AccessTab(String n, int t, boolean i) {
	name = n;
	token = t;
	implemented = i;
    }
}
