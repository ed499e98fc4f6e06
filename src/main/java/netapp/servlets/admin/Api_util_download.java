/*
 * Runs the download command via ONTAP.system, ignoring request parameters; no result pairs are
 * set.
 */
package netapp.servlets.admin;

import javax.servlet.http.HttpServletRequest;

import netapp.util.ONTAP;
import netapp.util.Pairs;

//---
//---
//---			class Api_util_download
//---
//---

class Api_util_download implements ApiCall {

	//	Runs the ONTAP "download" command.

	public String invoke (HttpServletRequest request, Pairs outp) {
		ONTAP.system("download");
		return null;
    }
}
