/*
 * Lets a component write its statistics to a given print stream.
 */
package netapp.daemons.sntp;

import java.io.PrintStream;

public interface SntpStats {
    public void printStatistics(PrintStream ps);
}
