package netapp.daemons.sntp;

/**
 * JavaRfc868Encoder
 * <br>
 * Maps RFC868 time packets to and from SNTP messages.
 */
public class JavaRfc868Encoder extends SntpEncoder {

  // Members
  // -------

  /** Encoder for RFC868 types */
  protected SntpTypeEncoder typeEncoder_ = SntpTypeEncoder.getEncoder();


  // Methods
  // -------

  /** Decode bytes into SNTP message type */
  public SntpMessage decode(SntpXport xport, byte[] b)
   throws SntpEncoderException {

    // Only InetSntpXport is accepted, because the decoding depends on its local port. A failed
    // cast becomes an SntpEncoderException.
    InetSntpXport x = null;
    try {
      x = (InetSntpXport) xport;
    } catch (Exception e) {
      throw new SntpEncoderException(e.toString());
    }

    // Dump bytes
    if (debugOn_) {
      // The dump always asks for 48 bytes. For a 4-byte RFC868 packet, DumpBytes prints its length
      // error instead.
      DumpBytes.dump(b, 0, 48, 0);
    }

    // Message
    SntpMessage msg = new SntpMessage();

    // On port 37 the payload is ignored and turned into a client request. On any other port the
    // first 4 bytes are read as whole seconds into the upper 32 bits of an NTP timestamp, with a
    // zero fraction. For example, 00 00 00 01 gives 0x0000000100000000. The int's sign extension
    // is shifted out, so values of 2^31 and above survive. Fewer than 4 bytes makes decodeInt
    // throw.
    if (x.getLocalPort() == InetSntpXport.RFC868_PORT) {
      msg.leapIndicator = SntpMessage.LI_ALARM; // Alarm condition (clock not synch)
      msg.version = SntpMessage.NTP_V4; // NTP v4
      msg.mode = SntpMessage.MODE_CLIENT; // Client

    } else {

      // Current time
      long timeNow = ((long) typeEncoder_.decodeInt(b, 0)) << 32;

      msg.leapIndicator = SntpMessage.LI_NO_WARNING;

      // Protocol version, default to V4
      msg.version = SntpMessage.NTP_V4;

      // Mode: server
      msg.mode = SntpMessage.MODE_SERVER;

      // Packet's stratum: return 0 - unspecified and unavaialbe
      msg.stratum = (byte) 0;

      // Packet poll
      msg.poll = (byte) 0;

      // Packet's precision: return 0 value
      msg.precision = (byte) 0;

      // Packet's rootDelay: one second in 16.16 fixed point
      msg.rootDelay = 1 << 16;

      // Packet's rootDispersion: one second in 16.16 fixed point
      msg.rootDispersion = 1 << 16;

      // Reference clock ID: not used, set to 0
      msg.referenceId = 0;

      // Reference timestamp: not used
      msg.referenceTimestamp = 0;

      // Originate timestamp: ignored by RFC868
      msg.originateTimestamp = 0;

      // Receive timestamp
      msg.receiveTimestamp = timeNow;

      // Transmit timestamp
      msg.transmitTimestamp = timeNow;

    }

    return msg;
  }

  /** Encode SNTP message type into bytes */
  public byte[] encode(SntpXport xport, SntpMessage msg)
   throws SntpEncoderException {

    byte[] b = new byte[4];

    InetSntpXport x = null;
    try {
      x = (InetSntpXport) xport;
    } catch (Exception e) {
      throw new SntpEncoderException(e.toString());
    }

    if (x.getLocalPort() == InetSntpXport.RFC868_PORT) {
      // Only the seconds half of the transmit timestamp is sent; the fraction is dropped. On any
      // other port, four zero bytes are sent.
      int t = ((int)(msg.transmitTimestamp >> 32 & 0xFFFFFFFFL));
      typeEncoder_.encodeInt(b, 0, t);
    } else {
      typeEncoder_.encodeInt(b, 0, 0);
    }

    return b;
  }

}
