/*
 * Stand-in for the SNMP library's exception (Snmp.SnmpException), with the
 * text of an SNMP error status as SNMP4J words it.
 */
package Snmp;

import org.snmp4j.PDU;

public class SnmpException extends Exception {
	public SnmpException(String msg) {
		super(msg);
	}

	public static String exceptionString(byte errstat) {
		return PDU.toErrorStatusText(errstat);
	}
}
