package netapp.daemons.sntp;

/**
 * Abstract class defines behavior for message encoding and decoding.
 */

public abstract class SntpEncoder
{
    /**
     * Off until setDebugOn is called. Subclasses read it to decide whether to trace.
     */
    protected boolean debugOn_ = false;

    public SntpEncoder()
    {
    }

    /**
     * Encode messages from an SntpMessage object to a byte array for
     * transport across the wire. This is the packet that is to be sent.
     */
    public abstract byte[] encode(SntpXport xport, SntpMessage msg) throws SntpEncoderException;

    /**
     * Decode messages from a byte array to a SntpMessage object.
     * This is the packet that we have just received.
     */
    public abstract SntpMessage decode(SntpXport xport, byte[] msg) throws SntpEncoderException;

    /**
     * SntpClient.main passes its -verbose setting here before sending.
     */
    public void setDebugOn(boolean on)
    {
	debugOn_ = on;
    }
}
