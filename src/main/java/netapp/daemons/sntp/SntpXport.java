package netapp.daemons.sntp;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This class defines APIs
 * used to send messages to the peer on the wire.
 * All this class has to do is send the message on the wire and
 * pick up any information which it feels is useful
 */

public abstract class SntpXport {
    /**
     * Fixed table size. addClient throws once eight clients are registered.
     */
    public static final int NUM_CLIENTS = 8;
    /**
     * Slots may be null after removal. numClients_ counts the non-null slots.
     */
    private SntpXportClient clients_[];
    private int numClients_;

    protected boolean debugOn_ = false;

    protected SntpXport()
    {
	clients_ = new SntpXportClient[NUM_CLIENTS];
	numClients_ = 0;
    }

    /**
     * Send an unreliable data packet.
     */
    public abstract void send(SntpMessage msg, InetAddress address, 
      int port) 
      throws SntpXportException, SntpEncoderException, IOException;

    public abstract String type();

    public abstract void discard();
    public abstract int getLocalPort();

    /**
     * Both mains also call discard explicitly, so discard can run twice and must tolerate a
     * repeated call.
     */
    public void finalize()
      throws Throwable {

	// Release the transport before collection
	discard();

	super.finalize();
    }

    /**
     * Not synchronized. Clients are called in slot order on the caller's thread, and the scan
     * stops once numClients_ clients have been seen. With clients in slots 0 and 3, slots 4 to 7
     * are never checked.
     */
    public void clientUpcall(InetAddress from, int port, SntpMessage msg) {
	int total = numClients_;

	for (int i = 0; i < NUM_CLIENTS && total > 0; i++) {
	    SntpXportClient client = clients_[i];

	    if (client != null) {
		total--;
		client.upcall(this, from, port, msg);
	    }
	}

    }

    /**
     * The first free slot is reused, so a client added after a removal can come before older ones
     * in upcall order. Adding the same client twice takes two slots, and that client then gets
     * every message twice.
     */
    public synchronized void addClient(SntpXportClient client)
      throws SntpXportException {

	for (int i = 0; i < NUM_CLIENTS; i++) {
	    if (clients_[i] == null) {
		clients_[i] = client;
		numClients_++;
		return;
	    }
	}
	throw new SntpXportException("Client table full");
    }

    /**
     * Clears only the first matching slot. An unregistered client is ignored without an error.
     */
    public synchronized void removeClient(SntpXportClient client)
      throws SntpXportException {

	for (int i = 0; i < NUM_CLIENTS; i++) {
	    if (clients_[i] == client) {
		clients_[i] = null;
		numClients_--;
		return;
	    }
	}
    }

    // Removes all clients; throws if the client count was inconsistent.
    public synchronized void resetClient()
      throws SntpXportException {

	for (int i = 0; i < NUM_CLIENTS; i++) {
	    if (clients_[i] != null) {
		clients_[i] = null;
		numClients_--;
	    }
	}

	if (numClients_ != 0) {
	    numClients_ = 0;
	    throw new SntpXportException("Client table error");
	}
    }

    public void setDebugOn(boolean on)
    {
	debugOn_ = on;
    }
}
