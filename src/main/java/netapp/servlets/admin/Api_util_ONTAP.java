/*
 * Splits the cmd parameter on whitespace into an argument array and runs it through ONTAP.system.
 */
package netapp.servlets.admin;

import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import netapp.util.ONTAP;
import netapp.util.Pairs;

//---
//---
//---			class Api_util_ONTAP
//---
//---

//	Execute ONTAP commands.
//
//	Input:  cmd="name  opt1  opt2  ....."
//	Output:  none; error=msg on errors.

class Api_util_ONTAP implements ApiCall {

	public String invoke(HttpServletRequest request, Pairs outpairs) {
		String cmd = request.getParameter("cmd");
		if (cmd==null || cmd.equals("")) return "No cmd parameter";
		// Default StringTokenizer delimiters collapse runs of spaces and tabs, so "name  opt1"
		// becomes {"name", "opt1"}.
		StringTokenizer st = new StringTokenizer(cmd);
		// countTokens is read before the loop consumes tokens, so the array is sized exactly.
		String a[] = new String[st.countTokens()];
		int ii = 0;
		while(st.hasMoreTokens()) {
			a[ii] = st.nextToken();
			ii++;
		}
		try {
			ONTAP.system(a);
		} catch (Exception e) {
			return "Exception while executing cmd=" + cmd + " msg=" + e.getMessage();
		}
		return null;
	}
}
