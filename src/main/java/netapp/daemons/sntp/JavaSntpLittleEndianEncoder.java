package netapp.daemons.sntp;

/**
 * JavaSntpLittleEndianEncoder
 * <br>
 */
public class JavaSntpLittleEndianEncoder extends SntpTypeEncoder {

  /** Decode an integer from network byte stream */
  public final int decodeInt(byte[] b, int offset) throws SntpEncoderException {

    // Sanity check
    if (b.length < (offset + 4)) {
      throw new SntpEncoderException("Illegal offset");
    }

    // Most significant byte first
    return ((b[offset + 0] << 24) & 0xFF000000
            | (b[offset + 1] << 16) & 0x00FF0000
            | (b[offset + 2] <<  8) & 0x0000FF00
            | (b[offset + 3] <<  0) & 0x000000FF );
  }

  /** Decode a 8 byte time from network byte stream */
  public final long decodeTime(byte[] b, int offset) throws SntpEncoderException {

    // Sanity check
    if (b.length < (offset + 8)) {
      throw new SntpEncoderException("Illegal offset");
    }

    // Get msb & lsb
    long msb = decodeInt(b, offset + 0);
    // decodeInt can return a negative int. The masks below remove the sign extension, so
    // 0x80000000 stays in the top 32 bits without filling them with ones.
    long lsb = decodeInt(b, offset + 4);

    // Return converted value
    return (msb & 0xFFFFFFFFL) << 32 | (lsb & 0xFFFFFFFFL);
  }


  /** Encode an integer into the network byte stream */
  public final void encodeInt(byte[] b, int offset, int value)
   throws SntpEncoderException {

    // Sanity check
    if (b.length < (offset + 4)) {
      throw new SntpEncoderException("Illegal offset");
    }

    // Encode
    b[offset + 3] = (byte) ((value >>  0) & 0x000000FF);
    // Together these write the value most significant byte first, the order decodeInt reads:
    // 0x01020304 becomes 01 02 03 04.
    b[offset + 2] = (byte) ((value >>  8) & 0x000000FF);
    b[offset + 1] = (byte) ((value >> 16) & 0x000000FF);
    b[offset + 0] = (byte) ((value >> 24) & 0x000000FF);
  }

  /** Encode a time into the network byte stream */
  public final void encodeTime(byte[] b, int offset, long value)
   throws SntpEncoderException {

    // Sanity check
    if (b.length < (offset + 8)) {
      throw new SntpEncoderException("Illegal offset");
    }

    // Get msb & lsb
    int lsb = (int) value;
    // The cast keeps the low 32 bits (fraction); the shift gives the high 32 (seconds). For
    // example, 0x0000000100008000 splits into msb 1 and lsb 0x8000.
    int msb = (int) (value >> 32);

    // Encode
    encodeInt(b, offset, msb);
    encodeInt(b, offset + 4, lsb);
  }
}
