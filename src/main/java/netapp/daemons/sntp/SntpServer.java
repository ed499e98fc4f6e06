/*
 * Runs a test SNTP responder: binds a transport on the NTP port, registers a debug client and a
 * server client, keeps the process alive for a timeout, then discards the transport.
 */
package netapp.daemons.sntp;

public class SntpServer
{
    public static void main(String args[])
    {
	int timeOut = 20;

	// The timeout in seconds comes from the second argument, not the first; a non-numeric value
	// throws NumberFormatException out of main, outside the try block.
	if (args.length > 1) {
	    timeOut = (new Integer(args[1])).intValue();
	}

	System.out.println("Entered main");
	DebugXportClient debug = new DebugXportClient(System.out);
	ServerXportClient server = new ServerXportClient();
	JavaSntpEncoder enc = new JavaSntpEncoder();

	SntpXport xport = null;
	try {
	    xport = new InetSntpXport(enc, InetSntpXport.NTP_PORT);
	    xport.addClient(debug);
	    System.out.println("Client added (debug)");
	    xport.addClient(server);
	    System.out.println("Client added (server)");
	    System.out.println("Transport created");
	    System.out.println("Waiting for timeout");
	    Thread.sleep(timeOut * 1000);
	} catch (SntpXportException ex) {
	    System.out.println("Transport exception: " + ex.toString());
	} catch (InterruptedException ex) {
	    System.out.println("Interrupt");
	} catch (Exception ex) {
	    System.out.println("Exception");
	}

	if (xport != null) {
	    System.out.println("Discard xport");
	    xport.discard(); 
	}
	System.out.println("Exit");
    }
}
