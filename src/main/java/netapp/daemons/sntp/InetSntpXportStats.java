package netapp.daemons.sntp;

import java.io.PrintStream;

/**
 * InetSntpXportStats
 * <ul><li>
 *  Provided for debugging: interface to print statistics
 * </ul><br>
 */
public class InetSntpXportStats implements SntpStats {

  // Members
  // -------

  /** Socket exceptions */
  public int nSocketException;

  /** Illegal thread state exceptions */
  public int nIllegalThreadStateException;

  /** Number of IO Excetptions */
  public int nIOException;

  /** Encoder exceptions */
  public int nSntpEncoderException;

  /** Transport exceptions */
  public int nSntpXportException;

  /** Interrupted exceptions */
  public int nInterruptedException;

  /** Unknown exceptions */
  public int nUnknownException;


  // Methods
  // -------

  /** Print debug statistics */
  public void printStatistics(PrintStream str) {
    // The counters are public fields bumped by the receive thread and by send callers; this prints
    // their current values.
    str.println("Socket exceptions " + nSocketException);
    str.println("Illegal thread state exceptions "
                     + nIllegalThreadStateException);
    str.println("IO Exceptions " + nIOException);
    str.println("SNTP encoder exceptions " + nSntpEncoderException);
    str.println("SNTP transport exceptions "+ nSntpXportException);
    str.println("Interrupted exceptions "+ nInterruptedException);
    str.println("Unknown exceptions "+ nUnknownException);
  }


}
