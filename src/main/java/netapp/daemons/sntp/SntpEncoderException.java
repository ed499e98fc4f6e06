package netapp.daemons.sntp;

/**
 * Exceptions thrown by the encoder.
 */
public class SntpEncoderException extends Exception
{
    /**
     * Thrown by encode or decode. SntpClient.main prints it and skips the wait for a reply.
     */
    public SntpEncoderException()
    {
	super();
    }

    public SntpEncoderException(String s)
    {
	super(s);
    }
}
