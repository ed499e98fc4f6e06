package netapp.daemons.sntp;

import java.io.PrintStream;
import java.net.InetAddress;
import java.util.Date;

/**
 * DebugXportClient
 * <br>
 * Dumps all messages. Useful for debugging.
 */
public class DebugXportClient implements SntpXportClient {

  // Members
  // -------

  protected PrintStream str_;


  // Methods
  // -------

  /** Constructor */
  public DebugXportClient(PrintStream str) {
    // The stream is kept as given; every later upcall prints to it.
    str_ = str;
  }

  /** Upcall interface */
  public void upcall(SntpXport xport, InetAddress source, int port,
   SntpMessage msg) {

    // Print some general info
    str_.println("Received: "+xport.type()+", " +
     source.getHostAddress() + ", "+port);

    // Print the message
    msg.print(str_);

    // When the converted value is 0, only the raw 0 is printed and no Date is built from it.
    long t_long = SntpDate.convertToDate(msg.receiveTimestamp);
    if (t_long != 0) {
      Date d = new Date(t_long);
      str_.println("Date (long) "+t_long);
      str_.println("Date is : "+d.toString());
    } else {
      str_.println("Date (long) 0");
    }

  }


}
