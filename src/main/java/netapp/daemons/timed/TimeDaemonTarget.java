/*
 * Describes one SNTP peer reached through a shared SntpXport. The constructor fixes the host
 * string and port and reads the allowableSkew option. send resolves the host and passes messages
 * to the transport, and match tests whether a reply came from this peer. A send must get past name
 * resolution before match is called, because match compares against the address stored in myAddr_,
 * which is null until then.
 */
package netapp.daemons.timed;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.UnknownHostException;

import netapp.daemons.sntp.SntpEncoderException;
import netapp.daemons.sntp.SntpMessage;
import netapp.daemons.sntp.SntpXport;
import netapp.daemons.sntp.SntpXportException;

public class TimeDaemonTarget
{
    protected SntpXport xport_;
    protected String addr_;
    /**
     * Last address resolved by send; null until the first send resolves the host.
     */
    protected InetAddress myAddr_;
    protected int port_;

    protected TimeDaemonOption[] options_;
    protected long allowableSkew_;

    public TimeDaemonTarget(SntpXport xport, String addr, int port, TimeDaemonOption[] options)
    {
        xport_ = xport;
        addr_ = addr;
        port_ = port;
        options_ = options;

        // A missing option, a null value or non-numeric text all fall back to
        // TimeDaemon.DEFAULT_SKEW, while "500" gives 500.
        TimeDaemonOption o = TimeDaemon.lookupOption(options_, "allowableSkew");

        if (o != null) {
            try {
                allowableSkew_ = Long.parseLong(o.value);
            }
            catch (NumberFormatException e) {
                allowableSkew_ = TimeDaemon.DEFAULT_SKEW;
            }
        }
        else {
            allowableSkew_ = TimeDaemon.DEFAULT_SKEW;
        }
    }

    public String addr()
    {
        return addr_;
    }

    public long getAllowableSkew()
    {
        return allowableSkew_;
    }

    public void setAllowableSkew(long skew)
    {
        allowableSkew_ = skew;
    }

    public void send(SntpMessage m)
        throws SntpEncoderException, SntpXportException, TimedIgnoreHostException
    {
        try {
            // The host name is resolved again on every send, so myAddr_ tracks the latest
            // resolution.
            InetAddress addr = getByName(addr_);
            myAddr_ = addr;
            xport_.send(m, addr, port_);
        } catch (TimedIgnoreHostException e) {
            throw e;
        } catch (UnknownHostException e) {
            throw new SntpXportException("Unknown host");
        } catch (SntpXportException e) {
            throw e;
        } catch (SntpEncoderException e) {
            throw e;
        } catch (IOException e) {
            throw new SntpXportException("IOException :" + e);
        } catch (Exception e) {
            throw new SntpXportException("Unknown exception: " + e.toString());
        }
    }

    public boolean match(InetAddress addr, int port)
    {
        if (port == port_ && myAddr_.equals(addr))
            return true;
        return false;
    }

    /**
     * Declares TimedIgnoreHostException so an override can reject a host; this version only
     * resolves through InetAddress.
     */
    public InetAddress getByName(String host)
        throws UnknownHostException, TimedIgnoreHostException
    {
        return InetAddress.getByName(host);
    }

    public InetAddress getAddr()
    {
        return myAddr_;
    }

    public int getPort()
    {
        return port_;
    }

    public String name()
    {
        // Yields "type [localPort, addr, port]".
        return (xport_.type() + " [" + xport_.getLocalPort() + ", " + addr_
            + ", " + port_ +
            "]");
    }

    public void print(PrintStream out)
    {
        out.println("Local transport: " + xport_.type() + ", port " + xport_.getLocalPort());
        out.println("\tTarget: " + addr_ + ", port " + port_);
    }
}
