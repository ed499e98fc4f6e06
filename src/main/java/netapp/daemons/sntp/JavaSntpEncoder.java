package netapp.daemons.sntp;

/**
 *     0                   1                   2                   3
 *     0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |LI | VN  |Mode |    Stratum     |     Poll      |   Precision   |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                          Root Delay                             |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                       Root Dispersion                           |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                        Reference ID                             |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                       Reference Timestamp (64)                  |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                       Originate Timestamp (64)                  |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                        Receive Timestamp (64)                   |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                        Transmit Timestamp (64)                  |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |            Extension Field 1 (variable length, optional)        |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |            Extension Field 2 (variable length, optional)        |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |          Key Identifier         (not used in this profile)      |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                                                                 |
 *     |                         dgst[0]                                 |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                                                                 |
 *     |                         dgst[1]                                 |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *     |                               .                                 |
 *     |                                                                 |
 *     +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
 *
 */
public class JavaSntpEncoder extends SntpEncoder {

  // Members
  // -------

  /** Encoder for SNTP types */
  protected SntpTypeEncoder typeEncoder_ = SntpTypeEncoder.getEncoder();


  // Methods
  // -------

  /** Decode bytes into SNTP message type */
  public SntpMessage decode(SntpXport xport, byte[] b)
   throws SntpEncoderException {

    // Get length and verify for simplified processing
    int local_sz = b.length;
    // Anything shorter than MIN_LENGTH is rejected. Only the fixed header up to offset 47 is read,
    // so bytes after it are ignored.
    if (local_sz < SntpMessage.MIN_LENGTH) {
      throw new SntpEncoderException("Message too short");
    }

    // Only the header is dumped, even if the datagram was longer.
    if (debugOn_) {
      DumpBytes.dump(b, 0, SntpMessage.MIN_LENGTH, 0);
    }

    // Leap indicator (2 bits): Top two bits of first byte, mask with 0x3
    byte p_leapInd = (byte)((b[0] >> 6) & 0x3);

    // Version number (3 bits): Middle three bits, mask with 0x7
    byte p_version = (byte)((b[0] >> 3) & 0x7);

    // Mode (3 bits): Last three bits, mask with 0x7
    byte p_mode = (byte)((b[0] >> 0) & 0x7);

    // Stratum  (0 is bad, 1 is most accurate)
    byte p_stratum = b[1];

    // Poll interval
    byte p_poll = b[2];

    // Precision
    byte p_precision = b[3];

    // Root delay
    int p_rootDelay = typeEncoder_.decodeInt(b, 4);

    // Root dispersion: 16 bit fix fraction & 2^16 seconds int
    int p_rootDispersion = typeEncoder_.decodeInt(b, 8);

    // It's just deprecated. just get the bits out
    int p_referenceId = typeEncoder_.decodeInt(b, 12);

    // Reference timestamp as a long
    long p_referenceTimestamp = typeEncoder_.decodeTime(b, 16);

    // Originate timestamp
    long p_originateTimestamp = typeEncoder_.decodeTime(b, 24);

    // Receive timestamp
    long p_receiveTimestamp = typeEncoder_.decodeTime(b, 32);

    // Transmit timestamp
    long p_transmitTimestamp = typeEncoder_.decodeTime(b, 40);

    // Right now we don't handle these
    int p_nExtensions = 0;
    // Example of the first-byte split above: 0x23 gives leap 0, version 4, mode 3. Shifting a
    // negative byte sign-extends it, and the masks remove those bits.
    byte[] p_extensions = null;

    // Create a message
    SntpMessage msg = new SntpMessage(p_leapInd, p_version, p_mode,
                                      p_stratum, p_poll, p_precision,
                                      p_rootDelay, p_rootDispersion,
                                      p_referenceId, p_referenceTimestamp,
                                      p_originateTimestamp,
                                      p_receiveTimestamp, p_transmitTimestamp,
                                      p_nExtensions, p_extensions);

    // A decoded message never carries extensions.
    return msg;
  }

  /** Encode SNTP message type into bytes */
  public byte[] encode(SntpXport xport, SntpMessage msg)
   throws SntpEncoderException {

    // For now just encode 48 bytes
    byte[] b = new byte[SntpMessage.MIN_LENGTH];

    // Encode leap indciator, version and mode:
    //  Leap indicator in top 2 bits, version in next 3, mode in last 3
    b[0] = (byte) ((msg.leapIndicator << 6) & 0xC0 | (msg.version << 3) & 0x38
                   | (msg.mode & 0x7));

    // Encode other data: one byte each
    b[1] = msg.stratum;
    // Stratum, poll and precision are copied as raw signed bytes; (byte) 0xF6 goes out as 0xF6.
    b[2] = msg.poll;
    b[3] = msg.precision;

    // Root delay & dispersion
    typeEncoder_.encodeInt(b, 4, msg.rootDelay);
    // All offsets, up to 40 + 8, must fit in b, so this relies on MIN_LENGTH being at least 48;
    // otherwise the type encoder throws.
    typeEncoder_.encodeInt(b, 8, msg.rootDispersion);

    // Reference ID
    typeEncoder_.encodeInt(b, 12, msg.referenceId);

    // Timestamps
    typeEncoder_.encodeTime(b, 16, msg.referenceTimestamp);
    // Each timestamp takes 8 bytes at 16, 24, 32 and 40, seconds first, then fraction.
    typeEncoder_.encodeTime(b, 24, msg.originateTimestamp);
    typeEncoder_.encodeTime(b, 32, msg.receiveTimestamp);
    typeEncoder_.encodeTime(b, 40, msg.transmitTimestamp);

    // If debugging, dump to standard out
    if (debugOn_) {
      DumpBytes.dump(b, 0, b.length, 0);
    }

    // The output is always exactly MIN_LENGTH bytes. Extension fields of msg are never written.
    return b;
  }

}
