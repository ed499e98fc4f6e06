package netapp.servlets.admin;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_util_debug
//---
//---

class Api_util_debug implements ApiCall {

	//	Set or unset the debug parameter.
	//
	//	Inputs: enable=bool
	//	Outputs:  none

	public String invoke(HttpServletRequest request, Pairs outpairs) {
		String enable = request.getParameter("enable");
		// A missing enable turns debugging on. Any value other than exactly "true" turns it off.
		if (enable==null || enable.equals("true")) {
			Api.debug = true;
		} else
			Api.debug = false;
		return null;
	}
}
