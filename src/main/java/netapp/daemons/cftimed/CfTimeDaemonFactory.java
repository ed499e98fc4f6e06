/*
 * Supplies CfTimeDaemon instances when CfTimeDaemon.main hands this factory to TimeDaemon.main_.
 */
package netapp.daemons.cftimed;

import netapp.daemons.timed.TimeDaemon;
import netapp.daemons.timed.TimeDaemonFactory;

public class CfTimeDaemonFactory extends TimeDaemonFactory {
    public TimeDaemon newDaemon() {
	return new CfTimeDaemon();
    }
}
