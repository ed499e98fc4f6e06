/*
 * Stand-in for the SNMP library's variable value (Snmp.SnmpVar): Type is the
 * value's SNMP type tag (2 integer, 4 string, 65 counter, 66 gauge, 67 time
 * ticks, ...); toValue() gives counters, gauges and time ticks as Long,
 * integers as Integer.  Wraps an SNMP4J Variable.
 */
package Snmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;

public class SnmpVar {
	public byte Type;
	Variable var;

	SnmpVar(Variable v) {
		var = v;
		Type = (byte) v.getSyntax();
	}

	public Object toValue() {
		if (var instanceof UnsignedInteger32)
			return new Long(((UnsignedInteger32) var).getValue());
		if (var instanceof Integer32)
			return new Integer(((Integer32) var).getValue());
		return var.toString();
	}

	public String toString() {
		return var.toString();
	}
}
