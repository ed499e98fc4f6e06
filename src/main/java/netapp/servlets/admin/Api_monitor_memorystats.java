package netapp.servlets.admin;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_monitor_memorystats
//---
//---

class Api_monitor_memorystats implements ApiCall {

	//	Get memorystats from the current set
	//	Input:  none
	//	Output:  total=nnn,  free=mmm

	public String  invoke(HttpServletRequest request, Pairs outpairs) {
		Runtime rr = Runtime.getRuntime();
		// Byte counts as decimal strings; total is the current heap size, not the maximum.
		outpairs.set("total", Long.toString(rr.totalMemory()));
		outpairs.set("free", Long.toString(rr.freeMemory()));
		return null;
	}
}
