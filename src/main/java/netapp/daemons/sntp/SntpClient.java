package netapp.daemons.sntp;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import netapp.util.ONTAP;

/**
 * This is a client used to test the sntp daemon.
 * Setting the time is refused on the simulator.
 */
public class SntpClient implements SntpXportClient {
    /** Maximum skew value meaning no upper limit is applied */
    public static final long DEFAULT_SKEW = -1L;

    /** If an sntp skew is below this many milliseconds, don't set the time */
    public static final long MINIMUM_SNTP_SKEW = 100L;

    /** If an rfc868 skew is below this many milliseconds, don't set the time */
    public static final long MINIMUM_RFC868_SKEW = 1500L;

    /** Object waiting for the reply, plus printing settings */
    protected Object waiter_;
    /**
     * setTime_ decides whether upcall adjusts the clock or only prints the date. done_ is written
     * by upcall and read by main, both while holding this object's lock.
     */
    protected String target_;
    protected boolean setTime_;
    protected PrintStream str_;
    protected boolean verbose_;
    protected boolean done_;

    /**
     * Local time in milliseconds when the request was sent. It is used as the originate time when
     * the reply echoes a zero originate timestamp.
     */
    protected long activeOriginateTimestamp_;

    /**
     * Bit flags ORed into haveSwitch in main to record which switches were seen.
     */
    public static final int HAVE_NOTHING = 0x0;
    public static final int HAVE_VERBOSE = 0x1;
    public static final int HAVE_SET = 0x2;
    public static final int HAVE_TARGET = 0x4;

    /**
     * SntpClient operation is:
     *     usage: -target <host> [-verbose] [-set]
     * Once this thread blocks, it remains until the received message is
     * dispatched. Dispatch either notifies this thread, or ten seconds
     * time out and a message is printed.
     */
    public static void main(String args[]) {
        Thread currThread;

        InetAddress targetAddr;

        /*
         * Set user supplied argments to defaults
         */
        currThread = Thread.currentThread();
        currThread.setName("SntpClient");

        String targetName = "???";
        int haveSwitch = HAVE_NOTHING;

        /*
         * Process user input
         */
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-target")) {
		// A second -target is rejected. Repeating -verbose or -set is harmless because ORing the
		// same bit again changes nothing.
		if ((haveSwitch & HAVE_TARGET) != 0) {
	            usage(System.err, args[i]);
		    return;
		}
                // -target needs a following value, otherwise args[++i] would run past the end of
                // the array.
                if (i + 1 >= args.length) {
                    usage(System.err, args[i]);
                    return;
                }
                targetName = args[++i];

		haveSwitch |= HAVE_TARGET;
            } else if (args[i].equals("-verbose")) {
		haveSwitch |= HAVE_VERBOSE;
            } else if (args[i].equals("-set")) {
		haveSwitch |= HAVE_SET;
            } else {
                // Any unrecognised argument prints the general usage line and exits without
                // contacting a host.
                usage(System.err);
                return;
            }
        }

	/*
	 * If the user did not specify which host to contact, bail.
	 */
	if ((haveSwitch & HAVE_TARGET) == 0) {
	    usage(System.err, "-target not specified");
	    return;
	}

	/*
	 * Setting the time is not allowed on the simulator, bail.
	 */
	if (((haveSwitch & HAVE_SET) != 0) && ONTAP.isSimulator()) {
	    usage(System.err, "-set specified on simulator");
	    return;
	}

        boolean toSet;
        boolean verbose;
        try {
            // The name is resolved before any transport exists, so an unknown host exits with
            // nothing to discard.
            targetAddr = InetAddress.getByName(targetName);

            toSet = (haveSwitch & HAVE_SET) != 0;
            verbose = (haveSwitch & HAVE_VERBOSE) != 0;
        } catch (UnknownHostException ex) {
            System.out.println("Unknown host: " + targetName);
            return;
        }

        /*
         * The constructor is passed information to print results.
         * The debug flags are set.
         * Chose Java time routines (JavaSntpEncoder)
         */
        boolean debugOn = verbose;
        // sleep and upcall both synchronize on this client, so its monitor carries the wakeup.
        SntpClient client = new SntpClient(currThread, targetName, toSet, System.out, debugOn);
        SntpEncoder enc = new JavaSntpEncoder();
        SntpXport net = null;
        enc.setDebugOn(debugOn);
        try {
            net = new InetSntpXport(enc);
            net.setDebugOn(debugOn);
            // The client is registered before send so that a reply cannot arrive with no listener.
            net.addClient(client);

            /*
             * Create a request type packet and get the current time.
             * Send the packet out the port.
             */
            SntpMessage m = new SntpMessage();
            // Read just before send so the round trip measured in SntpClientInfo covers as little
            // local work as possible.
            client.activeOriginateTimestamp_ = System.currentTimeMillis();
            net.send(m, targetAddr, InetSntpXport.NTP_PORT);

            /*
             * Sleep for 10 seconds or until woken somehow
             */
            client.sleep(10 * 1000);
            // wait can return on notify, on timeout or spuriously, so done_ is what tells a reply
            // apart from no reply.
            if (!client.done_) {
                System.out.println("No response from " + targetName);
            }
        } catch (SntpXportException ex) {
            System.out.println("Transport exception: " + ex);
        } catch (SntpEncoderException ex) {
            System.out.println("Encoder exception: " + ex);
        } catch (IOException ex) {
            System.out.println("IOException");
        } catch (InterruptedException ex) {
            System.out.println("Interrupt");
        }

        // net stays null only if the InetSntpXport constructor threw. Every other path, including
        // the caught exceptions, reaches discard.
        if (net != null) {
            net.discard();
        }
    }

    SntpClient(Object waiter, String target, boolean setTime, 
      PrintStream str, boolean verbose) {

        waiter_ = waiter;
        target_ = target;
        setTime_ = setTime;
        str_ = str;
        verbose_ = verbose;
        done_ = false;
    }

    /**
     * done_ is checked under the lock so that a reply handled before sleep is called is not waited
     * for. The wait happens at most once, and callers recheck done_.
     */
    public synchronized void sleep(long timeout) throws InterruptedException {
        if (!done_) {
            wait(timeout);
        }
    }

    public synchronized void upcall(SntpXport xport, InetAddress from, 
      int port, SntpMessage m) {

        // Taken before printing or any other work so that the receive time excludes that
        // processing.
        long currentTime = System.currentTimeMillis();

        long date = SntpDate.convertToDate(m.transmitTimestamp);
        Date res = new Date(date);

        if (verbose_) {
            m.print(str_);
        }

        // A single sample is used, with the SNTP minimum and no upper limit on the skew.
        if (setTime_) {
            SntpClientInfo cinfo = new SntpClientInfo(m, activeOriginateTimestamp_, currentTime);
            SntpClientInfo cinfos[] = new SntpClientInfo[1];
            cinfos[0] = cinfo;

            adjTime(cinfos, target_, from, DEFAULT_SKEW, MINIMUM_SNTP_SKEW, str_, true, verbose_);
        } else {
            str_.println("Date: " + res.toString());
        }

        // Set before notify and under the same lock, so the woken thread sees done_ true.
        done_ = true;
        notify();
    }

    /**
     * After receiving time samples, one can average them to arrive at a new
     * time to which the local time should be adjusted.
     */
    public static boolean adjTime(SntpClientInfo[] cinfos, String srvName,
      InetAddress srvAddr, long maxSkew, long minSkew, PrintStream str, 
      boolean isSntp, boolean verbose) {

        // Returns true only when the clock was set. Null entries and samples with negative
        // displacement are skipped. A maxSkew of DEFAULT_SKEW disables the upper bound.
        int i;
        int numSamples;
        long tmpSkew;
        long aveSkew;
        long absAveSkew;
        String skewAsString;
        SntpClientInfo cinfo;

        numSamples = 0;
        tmpSkew = 0L;

        for (i = 0; i < cinfos.length; i++) {
            if (cinfos[i] == null) {
                continue;
            }

            cinfo = cinfos[i];

            if (verbose) {
                str.println("originateTime " + cinfo.originateTimestamp);
                str.println("transmitTime " + cinfo.transmitTimestamp);
                str.println("receiveTime " + cinfo.receiveTimestamp);
                str.println("displacement " + cinfo.displacement);
            }

            /*
             * A negative displacement means the local clock went
             * backwards while the request was outstanding, so the
             * sample is not usable.
             */
            if (cinfo.displacement < 0) {
                ONTAP.syslog(6,
                  "Time update from " + srvAddr + 
                  " arrived during a backward clock " + " change, ignoring");
                continue;
            }

            tmpSkew += cinfo.skew;
            numSamples++;
        }

        // No usable samples means no change and no log message.
        if (numSamples == 0) {
            return (false);
        }

        /*
         * The skew is local time minus server time, so the
         * correction to apply is its negation.
         */
        aveSkew = -(tmpSkew / numSamples);

        // Example: skews of 1200 and 1301 sum to 2501, and integer division gives 1250, so aveSkew
        // is -1250 and absAveSkew is 1250.
        if (aveSkew < 0) {
            absAveSkew = -aveSkew;
        } else {
            absAveSkew = aveSkew;
        }

        skewAsString = printableSecs(true, aveSkew);

        // The upper bound is checked before the tolerance, so an oversized offset is always
        // reported as an error.
        if (maxSkew != DEFAULT_SKEW) {
            if (absAveSkew > maxSkew) {
                String maxSkewAsString = printableSecs(false, maxSkew);

                String err = "Time offset unacceptably large to modify " + 
                  "local time [" + srvAddr + "]: actual " + 
                  skewAsString + ", acceptable " + 
                  maxSkewAsString;

                ONTAP.syslog(6, err);
                if (verbose) {
                    System.out.println("allowable " + maxSkew + ", abs " + absAveSkew);
                }
                return (false);
            }
        }

        // The comparison is strict, so an offset exactly equal to minSkew, such as 100 ms for
        // SNTP, is applied.
        if (absAveSkew < minSkew) {
            String minSkewAsString = printableSecs(false, minSkew);
            String ok = "Time offset within tolerance [" + srvAddr + 
              "]: actual " + skewAsString + ", tolerance " + 
              minSkewAsString;

            if (verbose) {
                str.println(ok);
            }
            // The within-tolerance case is logged only for SNTP callers.
            if (isSntp) {
                ONTAP.syslog(7, ok);
            }
            return (false);
        }

        // The offset is added to the clock as read now rather than to the receive time, so time
        // spent processing since the reply arrived is not lost.
        long currTime = System.currentTimeMillis();
        long origTime = currTime;
        long newTime = currTime + aveSkew;

        ONTAP.setCurrentTimeMillis(newTime);

        if (verbose) {
            long isTime = System.currentTimeMillis();
            System.out.println("Was " + origTime + ", intended " + newTime + ", actual + " + isTime);
        }

        if (isSntp) {
            ONTAP.syslog(7, "Date adjusted by [" + srvAddr + "]: " + skewAsString);
        }

        return (true);
    }

    /**
     * Formats milliseconds as seconds with three decimals. For example, 1234 gives "+1.234 secs"
     * and -50 gives "-0.050 secs". Zero is not positive, so it prints as "-0.000 secs" when sign
     * is true.
     */
    public static String printableSecs(boolean sign, long skew) {
        String pos_neg = "+";
        long aveSkew;

        if (skew > 0) {
            aveSkew = skew;
        } else {
            aveSkew = -skew;
            pos_neg = "-";
        }

        long aveSecs = aveSkew / 1000;
        long accMSecs = aveSkew - aveSecs * 1000;
        long accHSecs = accMSecs / 100;
        long accRemain = accMSecs - accHSecs * 100;
        long accTSecs = accRemain / 10;
        long accUSecs = accRemain - accTSecs * 10;

        String newSkew = aveSecs + "." + accHSecs + accTSecs + 
          accUSecs + " secs";

        if (sign) {
            newSkew = pos_neg + newSkew;
        }
        return (newSkew);
    }

    public static void usage(PrintStream out, String what) {
        out.println("Usage is incorrect ... " + what);
    }

    public static void usage(PrintStream out) {
        out.println("Usage: SntpClient -target <host> [-verbose] [-set]");
    }
}
