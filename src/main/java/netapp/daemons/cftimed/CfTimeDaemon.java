/*
 * Runs a time daemon in which the target named "cluster" is the partner node. Replies from that
 * target are accepted whatever their leap indicator, with a printed notice when it is not
 * LI_ALARM. Other targets use the base trust check. Targets are built as CfTimeDaemonTarget, and a
 * node that is not cluster master waits an extra slop interval between polls.
 */
package netapp.daemons.cftimed;

import netapp.daemons.sntp.SntpMessage;
import netapp.daemons.sntp.SntpXport;
import netapp.daemons.sntp.SntpXportException;
import netapp.daemons.timed.TimeDaemon;
import netapp.daemons.timed.TimeDaemonOption;
import netapp.daemons.timed.TimeDaemonTarget;
import netapp.util.ONTAP;

public class CfTimeDaemon extends TimeDaemon {

    public static final String PARTNER_IP_ADDRESS = "127.0.0.2";
    public static final String CLUSTER_KEYWORD = "cluster";
    
    protected Thread poll_;
    
    protected boolean timeTrusted(SntpMessage m) {
	if(activeTarget_.addr().equals(CLUSTER_KEYWORD)) {
	    if(m.leapIndicator != SntpMessage.LI_ALARM) {
		System.out.println("CfTimeDaemon.timeTrusted: expected LI_ALARM"
				   + ", got " + m.leapIndicator);
	    }
	    return true;
	} else {
	    return super.timeTrusted(m);
	}
    }

    public static synchronized void main(String argv[]) {
	TimeDaemon.main_(argv, new CfTimeDaemonFactory());
    }

    protected synchronized void setupDaemon() {
    }
    public TimeDaemonTarget optionToTarget(SntpXport x, String host,
						    int port, TimeDaemonOption []op)
	throws SntpXportException {
	return new CfTimeDaemonTarget(x, host, port, op);
    }

    /**
     * poll_ is cleared before the thread is stopped, so a second discard finds null and goes
     * straight to super.discard.
     */
    public synchronized void discard() {
	if(poll_ != null) {
	    Thread p = poll_;
	    poll_ = null;
	    p.stop();
	}
	super.discard();
    }

    /**
     * On a non-master the base timeout is lengthened by scheduleSlopMsec_; the master keeps the
     * base value unchanged.
     */
    protected long getNextTimeout() {
	long nextTimeout = super.getNextTimeout();
	if(!ONTAP.isCfMaster()) {
	    // not the cluster master: relax the schedule by the slop interval
	    nextTimeout += scheduleSlopMsec_;
	}
	return nextTimeout;
    }

    public String myName() {
	return "CfTimeDaemon";
    }
}
