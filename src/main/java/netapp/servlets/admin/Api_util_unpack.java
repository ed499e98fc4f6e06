/*
 * Unpacks a previously uploaded zip: the file parameter names an upload, resolved through
 * UploadUtil.incomingPathOf, and unzipit extracts it under relativedir, defaulting to '/'.
 */
package netapp.servlets.admin;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_util_unpack
//---
//---

class Api_util_unpack implements ApiCall {

	//	Processes a previous upload.

	public String invoke(HttpServletRequest request, Pairs outpairs) {

		String inname = request.getParameter("file");
		if (inname==null) return "No file parameter";

		String relDir = request.getParameter("relativedir");
		if (relDir==null) relDir = "/";

		String unzipname = UploadUtil.incomingPathOf(inname);
		return unpackit(unzipname, outpairs, relDir);
	}

	//	Does the actual unpack.

	static String unpackit(String localPathname, Pairs outpairs, String relDir) {
		// Returns null and sets nfound to the size of the unzipit result, or an error when unzipit
		// throws or returns an empty vector.
		Vector v;
		try {
			v = UploadUtil.unzipit(localPathname, null, relDir);
		} catch (IOException ee) {
			return "IOException while unzipping path=" + localPathname + " msg=" + ee.getMessage();
		}

		if (v.size()==0)
			return "No files found, perhaps the file is not a zip.";
		else
			outpairs.set("nfound", Integer.toString(v.size()));

		return null;

	}
}
