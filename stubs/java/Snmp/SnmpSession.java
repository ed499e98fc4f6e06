/*
 * Stand-in for the SNMP library's session (Snmp.SnmpSession): sends a PDU
 * to the agent on peername, UDP port 161, with the community given, as
 * SNMPv1 through SNMP4J, and waits for the answer; syncSend gives null when
 * the agent does not answer in time.
 */
package Snmp;

import java.io.IOException;
import java.net.InetAddress;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

public class SnmpSession {
	static final int TIMEOUT = 1000, RETRIES = 1;
	public String peername;
	public String community;
	SnmpAPI api;
	CommunityTarget target;

	public SnmpSession(SnmpAPI api) {
		this.api = api;
	}

	public void open() throws SnmpException {
		if (api.client == null) throw new SnmpException("SNMP API not started");
		try {
			target = new CommunityTarget(new UdpAddress(InetAddress.getByName(peername), 161),
				new OctetString(community));
		} catch (IOException e) {
			throw new SnmpException("Unknown host: " + peername);
		}
		target.setVersion(SnmpConstants.version1);
		target.setTimeout(TIMEOUT);
		target.setRetries(RETRIES);
	}

	public SnmpPDU syncSend(SnmpPDU pdu) throws SnmpException {
		if (target == null) throw new SnmpException("Session not open");
		PDU p = new PDU();
		p.setType(pdu.command & 0xff);
		for (int i = 0; i < pdu.oids.size(); i++)
			p.add(new VariableBinding(((SnmpOID) pdu.oids.elementAt(i)).oid));
		ResponseEvent ev;
		try {
			ev = api.client.send(p, target);
		} catch (IOException e) {
			throw new SnmpException(e.getMessage());
		}
		PDU r = ev == null ? null : ev.getResponse();
		if (r == null) return null;
		SnmpPDU ret = new SnmpPDU(api);
		ret.command = (byte) r.getType();
		ret.errstat = r.getErrorStatus();
		ret.errindex = r.getErrorIndex();
		for (int i = 0; i < r.size(); i++)
			ret.variables.addElement(new SnmpVarBind(new SnmpVar(r.get(i).getVariable())));
		return ret;
	}

	public void close() {
		target = null;
	}
}
