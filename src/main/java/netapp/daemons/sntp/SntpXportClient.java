/*
 * Callback a transport invokes with a received message, its sender address and port.
 */
package netapp.daemons.sntp;

import java.net.InetAddress;

public interface SntpXportClient {
     public void upcall(SntpXport xport, InetAddress from, int port, SntpMessage m);
}
