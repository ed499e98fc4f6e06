package netapp.daemons.sntp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * InetSntpXport
 * <ul><li>
 *   Can be used as both client and server side transport. Listens to the
 * appropriate port for server functionality, and sends from a ephermeral port
 * if a port number is not specified. Thus, can be used in client mode as well.
 * If you create an instance of this class as a given port, you cannot create
 * another instance with the same port.
 * </ul><br>
 */
public class InetSntpXport extends SntpXport implements Runnable {

  // Members
  // -------

  /** Port for NTP servers */
  public static final int NTP_PORT = 123;

  /** Port for RFC868 servers */
  public static final int RFC868_PORT = 37;

  /** Maximum packet size to receive (for SNTP) */
  public static final int SNTP_PACKET_SZ = 1024;

  /** UDP socket */
  protected volatile DatagramSocket sock_;

  /** Thread */
  protected Thread thread_;

  /** Encoder */
  protected SntpEncoder encoder_;

  /** Port number */
  protected int port_;

  /** Discard the transport */
  protected volatile boolean discard_;

  /** Statistics object: for debugging */
  public InetSntpXportStats stats_;


  // Methods
  // -------

  /** Constructor for SNTP in interactive mode */
  public InetSntpXport(SntpEncoder encoder) throws SntpXportException {
    // Binds an ephemeral port and starts the receive thread at once. The thread is named after the
    // calling thread plus the local port.
    try {
    String name = Thread.currentThread().getName() + "_InetSntp_";
    stats_ = new InetSntpXportStats();

    // Create a socket
    encoder_ = encoder;
    sock_ = new DatagramSocket();
    port_ = sock_.getLocalPort();
    discard_ = false;
    thread_ = new Thread(this, name + port_);
    thread_.start();
    } catch (SocketException se) {
      // stats_ is created first so these handlers can count the failure before wrapping it.
      stats_.nSocketException++;
      throw new SntpXportException("Socket exception: " + se.toString());
    } catch (IllegalThreadStateException te) {
      stats_.nIllegalThreadStateException++;
      throw new SntpXportException("Thread state exception" + te.toString());
    } catch (Exception e) {
      stats_.nUnknownException++;
      throw new SntpXportException(e.toString());
    }
  }

  /** Constructor given a port */
  public InetSntpXport(SntpEncoder encoder, int port)
   throws SntpXportException {

    try {
    stats_ = new InetSntpXportStats();

    // Create a socket
    encoder_ = encoder;
    // Binding a fixed port throws SocketException if that port is already bound, so only one
    // instance per port can exist.
    sock_ = new DatagramSocket(port);
    port_ = sock_.getLocalPort();
    discard_ = false;
    thread_ = new Thread(this);
    thread_.start();
    } catch (SocketException se) {
      stats_.nSocketException++;
      throw new SntpXportException("SocketException" + se.toString());
    } catch (IllegalThreadStateException te) {
      stats_.nIllegalThreadStateException++;
      throw new SntpXportException("Thread state exception" + te.toString());
    } catch (Exception e) {
      stats_.nUnknownException++;
      throw new SntpXportException(e.toString());
    }
  }

  /** Send a datagram */
  public void send(SntpMessage msg, InetAddress dest, int port)
   throws SntpXportException, SntpEncoderException, IOException {

    // Verify socket
    if (sock_ == null) {
      stats_.nSntpXportException++;
      throw new SntpXportException("Socket uninitialized");
    }

    try {
      // Encode
      byte[] b = encoder_.encode(this, msg);

      if (debugOn_) {
        DumpBytes.dump(b, 0, b.length, 0);
      }

      // Send
      DatagramPacket pkt = new DatagramPacket(b, b.length, dest, port);
      sock_.send(pkt);

    } catch (SntpEncoderException ee) {
      // Encoder exceptions pass through unchanged. Any other failure, including an IOException
      // from the socket, is wrapped in SntpXportException.
      stats_.nSntpEncoderException++;
      throw ee;

    } catch (Exception e) {
      stats_.nUnknownException++;
      throw new SntpXportException(e.toString());
    }
  }

  /** Description */
  public String type() {
    return "UDP/IP";
  }

  /** Discard method */
  public synchronized void discard() {

    if (debugOn_) {
      System.out.println("InetSntpXport.discard called");
    }

    // Call client discard method
    try {
      // Failures of resetClient are ignored so the socket is still closed.
      resetClient();
    } catch (Exception e) {
    }

    // discard_ must be set before the socket is closed. Closing makes a blocked receive throw;
    // that is counted as an IOException, and the loop then sees discard_ and exits.
    discard_ = true;
    if (thread_ != null) {
      thread_.interrupt();
    }
    if (sock_ != null) {
      sock_.close();
      sock_ = null;
    }
  }

  /** Run */
  public void run() {

    // Get a place to store the packet
    byte[] b = new byte[SNTP_PACKET_SZ];
    // One receive buffer is reused for every datagram; longer datagrams are cut to SNTP_PACKET_SZ
    // bytes.
    DatagramPacket pkt = new DatagramPacket(b, SNTP_PACKET_SZ);

    // Read continuously
    while (!discard_ && sock_ != null) {
      try {

        // Receive the packet
        if (debugOn_) {
          System.out.println("InetSntpXport.run: waiting on receive");
        }

        sock_.receive(pkt);
        // Only the bytes actually received are copied into a new array. Decoders use its length
        // (for example, the minimum-length check), and the message does not share the reused
        // buffer.
        byte[] d = new byte[pkt.getLength()];
        System.arraycopy(b, 0, d, 0, d.length);
        SntpMessage msg = encoder_.decode(this, d);

        // Upcall
        clientUpcall(pkt.getAddress(), pkt.getPort(), msg);

      } catch (IOException ie) {
        if (debugOn_) {
          System.out.println("InetSntpXport.run: IOException received");
        }
        ++stats_.nIOException;

      } catch (SntpEncoderException ee) {
        if (debugOn_) {
          System.out.println("InetSntpXport.run: SntpEncoderException received");
        }
        ++stats_.nSntpEncoderException;

      } catch (Exception e) {
        if (debugOn_) {
          System.out.println("InetSntpXport.run: Exception received");
        }
        ++stats_.nUnknownException;
      }

    }

    // Close server socket
    try {
      // Closes the socket if the loop ended while sock_ was still set.
      if (sock_ != null) sock_.close();
    } catch (Exception e) {
    }
    thread_ = null;
  }


  /** Return the local socket port number */
  public int getLocalPort() {
    return port_;
  }

}
