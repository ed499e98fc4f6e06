/*
 * Lists files reported by UploadUtil.filesUploaded with their sizes, checking each one under its
 * incoming path.
 */
package netapp.servlets.admin;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_util_listuploaded
//---
//---

class Api_util_listuploaded implements ApiCall {

	//	List the uploaded files.
	//
	//	Inputs: none
	//	Outputs: file<N>=name, size<N>=<nnn>
	//				nfiles=nnn

	public String invoke (HttpServletRequest request, Pairs outpairs) {
		UploadUtil uu = new UploadUtil();
		String []a = uu.filesUploaded();
		// nfiles counts every name returned, while file<N>/size<N> pairs are set only for names
		// that exist, so the indexes can have gaps.
		outpairs.set("nfiles", Integer.toString(a.length));
		for(int ii=0; ii<a.length; ii++) {
			File ff = new File(UploadUtil.incomingPathOf(a[ii]));
			if (ff.exists()) {
				String fname = "file" + ii;
				outpairs.set(fname, a[ii]);
				String size = "size" + ii;
				outpairs.set(size, Long.toString(ff.length()));
			}
		}
		return null;
    }
}
