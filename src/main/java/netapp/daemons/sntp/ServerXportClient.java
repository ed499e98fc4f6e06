package netapp.daemons.sntp;

import java.io.IOException;
import java.net.InetAddress;

/**
 * ServerXportClient
 * <ul><li>
 *  Implements server side functionality for SNTP. If you have configured
 * and instantiated a InetSntpXport in server mode, and register this
 * client, you'll have an RFC868 server for free!
 * </ul><br>
 */
public class ServerXportClient implements SntpXportClient {

  // Members
  // -------

  /** Verbosity */
  protected boolean verbose_;


  // Methods
  // -------

  /** Constructor */
  public ServerXportClient() {
    verbose_ = false;
  }

  /** Upcall interface */
  public void upcall(SntpXport xport, InetAddress source, int port,
   SntpMessage msg) {

    // Only answer client requests
    if (msg.mode != SntpMessage.MODE_CLIENT) {
      // Only client requests get a reply, so server replies arriving here never trigger further
      // replies.
      return;
    }

    // Only answer on the RFC868 or NTP default port
    int p_port = xport.getLocalPort();
    // The check uses the transport's own local port, not the sender's port.
    if (p_port != InetSntpXport.RFC868_PORT
     && p_port != InetSntpXport.NTP_PORT) {
      return;
    }

    // Build the reply
    SntpMessage reply =
     new SntpMessage(SntpMessage.LI_ALARM, msg.version, /* leap ind, version */
     SntpMessage.MODE_SERVER, SntpMessage.STRATUM_DEFAULT, /* mode, stratum */
     (byte) 0, (byte) 0xF6, /* poll, precision */
     0, 0, 0, 0,              /* root delay/dispersion, ref ID, ref time */
     msg.transmitTimestamp,   /* originate timestamp - from client */
     0, 0, 0, null);          /* receive, transmit, no extentions */

    // Receive and transmit are set to the same instant. The originate field echoes the client's
    // transmit timestamp so the client can match the reply.
    long currentNTPTime = SntpDate.convertToNtpTime(System.currentTimeMillis());
    reply.receiveTimestamp = currentNTPTime;
    reply.transmitTimestamp = currentNTPTime;

    // Send a packet
    try {
      xport.send(reply, source, port);
    } catch (SntpXportException te) {
      // Send failures are dropped: the requester gets no reply and the upcall returns normally.
      return;
    } catch (SntpEncoderException ee) {
      return;
    } catch (IOException ioe) {
      return;
    }

  }


}
