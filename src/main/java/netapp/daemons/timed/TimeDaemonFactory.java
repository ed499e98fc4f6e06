/*
 * Hands out a new TimeDaemon instance on every newDaemon call.
 */
package netapp.daemons.timed;

public class TimeDaemonFactory
{
   public TimeDaemon newDaemon()
   {
      return new TimeDaemon();
   }
}
