/*
 * Stand-in for the SNMP library's protocol data unit (Snmp.SnmpPDU): the
 * command is the PDU type tag as a signed byte (-96 is GetRequest), the OIDs
 * are added with null values; an answer carries errstat, errindex and its
 * variables (SnmpVarBind).  Turned into an SNMP4J PDU by SnmpSession.
 */
package Snmp;

import java.util.Vector;

public class SnmpPDU {
	public int command;
	public int errstat;
	public int errindex;
	public Vector variables = new Vector();
	Vector oids = new Vector();

	public SnmpPDU(SnmpAPI api) {
	}

	public void addNull(SnmpOID oid) {
		oids.addElement(oid);
	}
}
