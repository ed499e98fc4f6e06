/*
 * Stand-in for the SNMP library's object identifier (Snmp.SnmpOID), parsed
 * by SNMP4J from dotted numbers; toValue() is null when it is malformed.
 */
package Snmp;

import org.snmp4j.smi.OID;

public class SnmpOID {
	OID oid;

	public SnmpOID(String s, SnmpAPI api) {
		try {
			OID o = new OID(s);
			if (o.isValid()) oid = o;
		} catch (RuntimeException e) {
		}
	}

	public Object toValue() {
		return oid == null ? null : oid.toIntArray();
	}
}
