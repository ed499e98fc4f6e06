package netapp.daemons.sntp;

/**
 * Exceptions thrown by the transport layer.
 */
public class SntpXportException extends Exception
{
    /**
     * Raised by addClient when every slot is taken and by resetClient when the client count does
     * not match.
     */
    public SntpXportException()
    {
	super();
    }

    public SntpXportException(String s)
    {
	super(s);
    }
}
