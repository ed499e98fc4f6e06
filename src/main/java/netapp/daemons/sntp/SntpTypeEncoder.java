/*
 * Declares native codecs that read and write times and ints in a byte buffer at a given offset;
 * the factory supplies the little-endian subclass.
 */
package netapp.daemons.sntp;

/**
 * A native encoder
 */
public abstract class SntpTypeEncoder
{
    public SntpTypeEncoder()
    {
    }

    public static SntpTypeEncoder getEncoder()
    {
	    // Each call builds a new encoder instance.
	    return (new JavaSntpLittleEndianEncoder());
    }

    public native void encodeTime(byte[] encodedMsg, int off, long time) 
      throws SntpEncoderException;

    public native long decodeTime(byte[] encodedMsg, int off)
      throws SntpEncoderException;

    public native void encodeInt(byte[] encodedMsg, int off, int val)
      throws SntpEncoderException;

    public native int decodeInt(byte[] encodedMsg, int off)
      throws SntpEncoderException;
}
