package netapp.servlets.admin;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_util_help
//---
//---

class Api_util_help implements ApiCall {

	//	Gives help, just a list of all available commands.
	//
	//	Inputs: none
	//	Outputs:  api<N>  lists possible APIs by number.
	//			error=msg

	public String invoke(HttpServletRequest request, Pairs outpairs) {
		// Lists every registered entry, including ones whose class failed to load, as api0, api1,
		// ... in table order.
		for(int ii=0; ii<Api.apis.length; ii++) {
			String outname = "api" + ii;
			outpairs.set(outname, Api.apis[ii].getName());
		}
		return null;
	}
}
