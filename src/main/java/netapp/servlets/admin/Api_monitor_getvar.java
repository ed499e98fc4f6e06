/*
 * Forwards every request parameter to the AppStatServer get command, which writes its results
 * straight into outpairs.
 */
package netapp.servlets.admin;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import netapp.daemons.appstats.AppStatServer;
import netapp.util.Pairs;

//---
//---
//---			class Api_monitor_getvar
//---
//---

class Api_monitor_getvar implements ApiCall {

	//	Runs the AppStatServer "get" command, which fetches values from
	//	the statistics variable list.

	public String  invoke(HttpServletRequest request, Pairs outpairs) {
		Pairs pp = Api.parameterPairs(request);
		try {
			// A false status with no error pair in outpairs yields a generic message; otherwise
			// the server's own error text is returned.
			boolean stat = AppStatServer.doCommand("get", pp, outpairs);
			if (!stat) {
				String errormsg = outpairs.get("error");
				if (errormsg==null)
					return "Unknown error from AppStatServer";
				else
					return errormsg;
			}
		} catch (IOException ee) {
			return "IOException in cmd_getvar msg=" + ee.getMessage();
		}
		return null;
	}
}
