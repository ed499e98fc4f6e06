/*
 * Checked exception that TimeDaemonTarget.send rethrows unchanged instead of wrapping it as a
 * transport error.
 */
package netapp.daemons.timed;

public class TimedIgnoreHostException extends Exception
{
    public TimedIgnoreHostException()
    {
        super();
    }

    public TimedIgnoreHostException(String descrip)
    {
        super(descrip);
    }
}
