/*
 * Stand-in for the SNMP library's API object (Snmp.SnmpAPI): started once,
 * it holds the client that sends requests to agents and reads their answers.
 * The SNMP work is handed on to SNMP4J; the client is an SNMP4J Snmp over UDP.
 */
package Snmp;

import org.snmp4j.Snmp;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class SnmpAPI {
	public Snmp client;

	public void start() {
		try {
			Snmp s = new Snmp(new DefaultUdpTransportMapping());
			s.listen();
			client = s;
		} catch (java.io.IOException e) {
			System.err.println("SnmpAPI: cannot start: " + e.getMessage());
		}
	}

	public void stop() {
		Snmp s = client;
		client = null;
		if (s != null) {
			try {
				s.close();
			} catch (java.io.IOException e) {
			}
		}
	}
}
