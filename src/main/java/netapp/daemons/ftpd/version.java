/*
 * Holds the version string that the SYST reply reports.
 */
package netapp.daemons.ftpd;

class version {
    public static final String str = "1.0";
}
