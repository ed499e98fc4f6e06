/*
 * Returns the entries of the named directory as an array of strings.
 */
package netapp.daemons.ftpd;

public interface Dir {
    public String [] list(String dirname);
}
