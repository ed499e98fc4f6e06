/*
 * Requests a JVM garbage collection through Runtime.gc and returns without setting any output
 * pairs.
 */
package netapp.servlets.admin;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_util_gc
//---
//---

class Api_util_gc implements ApiCall {

	//	Invokes the Runtime.gc() method.

	public String invoke (HttpServletRequest request, Pairs outp) {
			Runtime rr = Runtime.getRuntime();
			rr.gc();
			return null;
	}
}
