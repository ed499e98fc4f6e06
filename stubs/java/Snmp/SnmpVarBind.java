/*
 * Stand-in for the SNMP library's variable binding (Snmp.SnmpVarBind) in an
 * answer: the value an agent gave for one requested OID.
 */
package Snmp;

public class SnmpVarBind {
	public SnmpVar variable;

	SnmpVarBind(SnmpVar v) {
		variable = v;
	}
}
