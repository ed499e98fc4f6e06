/*
 * Resolves the "cluster" keyword to the fixed partner address and hands every other host name to
 * the base resolver. When cluster failover is not licensed, or this node is itself the master, the
 * keyword is refused with TimedIgnoreHostException. The caller can then skip that target instead
 * of polling itself.
 */
package netapp.daemons.cftimed;

import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.daemons.sntp.SntpXport;
import netapp.daemons.timed.TimeDaemonOption;
import netapp.daemons.timed.TimeDaemonTarget;
import netapp.daemons.timed.TimedIgnoreHostException;
import netapp.util.ONTAP;

public class CfTimeDaemonTarget extends TimeDaemonTarget {

    public CfTimeDaemonTarget(SntpXport sntpXport,
				   String addr, int t_ip, TimeDaemonOption [] options) {

	super(sntpXport, addr, t_ip, options);
    }

    public InetAddress getByName(String host)
	throws UnknownHostException, TimedIgnoreHostException {

	// The match is exact and case-sensitive, so "Cluster" falls through to super.getByName.
	if(host.equals(CfTimeDaemon.CLUSTER_KEYWORD)) {
	    // is cluster failover supported?
	    if(!ONTAP.isCf()) {
		throw new TimedIgnoreHostException("Not licensed");
	    } else if(ONTAP.isCfMaster()) {
		throw new TimedIgnoreHostException("I am master");
	    } else {
		return InetAddress.getByName(CfTimeDaemon.PARTNER_IP_ADDRESS);
	    }
	} else {
	    return super.getByName(host);
	}
    }
}
