package netapp.servlets.admin;

import javax.servlet.ServletRequest;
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
		String os = ((ServletRequest) request).getParameter("enable");
		if (os==null || os.equals("true")) {
			Api.debug = true;
		} else
			Api.debug = false;
		return null;
	}
}
