/*
 * Command contract: fill outpairs, return null on success, else an error message.
 */
package netapp.servlets.admin;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			ApiCall
//---
//---

interface ApiCall {
	public String invoke(HttpServletRequest request, Pairs outpairs);
}
