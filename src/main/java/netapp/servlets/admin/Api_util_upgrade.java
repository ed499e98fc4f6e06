/*
 * Installs an uploaded boot-image zip. It renames the existing netapp-x86 and netapp-alpha images
 * in /etc/boot to .old, unzips the upload under relativedir (default /etc), and puts the renamed
 * images back through restoreBoot if the unzip throws or yields nothing. When an extracted path
 * starts with /etc/boot/netapp_, the /etc/boot/netapp-x86 or netapp-alpha symlink is pointed at
 * that image's file name, and nfound reports how many entries were extracted.
 */
package netapp.servlets.admin;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import netapp.io.waflException;
import netapp.io.waflFile;
import netapp.util.Pairs;

//---
//---
//---			class Api_util_upgrade
//---
//---

class Api_util_upgrade implements ApiCall {

	//	Processes a previous upload.

	public String invoke(HttpServletRequest request, Pairs outpairs) {

		String inname = request.getParameter("file");
		if (inname==null) return "No file parameter";

		String relDir = request.getParameter("relativedir");
		if (relDir==null) relDir = "/etc";

		String unzipname = UploadUtil.incomingPathOf(inname);
		File ff = new File(unzipname);
		if (!ff.exists()) return "No such file: " + unzipname;

		//	Move old boot images out of the way,  netapp-x86 and netapp-alpha.

		boolean x86 = false, alpha = false;
		// renameTo returns false rather than throwing when an image is absent, and those flags
		// limit restoreBoot to images that were actually moved.
		try {
			File xx = new File(bootdir + "netapp-x86");
			File yy = new File(bootdir + "netapp-x86.old");
			x86 = xx.renameTo(yy);			
			xx = new File(bootdir + "netapp-alpha");
			yy = new File(bootdir + "netapp-alpha.old");
			alpha = xx.renameTo(yy);
		}catch (Exception ee) {
			return "Error removing boot files: " + ee.getMessage();
		}

		//	Do the unzip.

		Vector v;
		try {
			v = UploadUtil.unzipit(unzipname, null, relDir);
		} catch (IOException ee) {
			restoreBoot(x86, alpha);
			return "IOException while unzipping: " + ee.getMessage();
		}

		if (v.size()==0) {
			restoreBoot(x86, alpha);
			return "No files found, perhaps the file is not a zip.";
		}

		//	Reset the symlinks, to point to the new boot image.

		String bootImage = null;
		String pseudoImage = bootdir + "netapp_";

		// Each matching path overwrites bootImage, so the last one in the vector wins.
		for(Enumeration e=v.elements(); e.hasMoreElements(); ) {
			String thisname = (String) e.nextElement();
			if (thisname.startsWith(pseudoImage)) {
				bootImage = thisname;
			}
		} // for
		if (bootImage!=null) {

			String suffix = null;
			if (bootImage.endsWith("-x86")) {
				suffix = "-x86";
			} else if (bootImage.endsWith("-alpha")) {
				suffix = "-alpha";
			}

			if (suffix==null)
				return "Unrecognized suffix on " + bootImage;

			String symlinkname =  "/etc/boot/netapp" + suffix;
			waflFile xx = new waflFile(symlinkname);

			String relname = bootImage;
			// The symlink gets just the base name, e.g. /etc/boot/netapp_new-x86 becomes
			// netapp_new-x86, resolved relative to /etc/boot.
			int slash = relname.lastIndexOf("/");
			relname = relname.substring(slash+1);
			if (Api.debug) System.out.println("Upgrade, symlink from " + symlinkname
				+ " to " + relname);

			try {
				xx.symlink(relname);
			} catch (waflException e) {
				return "Symlink error: " + e.getMessage();
			}
		}

		outpairs.set("nfound", Integer.toString(v.size()));
		return null;

	}

	//	Moves the boot images moved out of the way above back in place.

	private static void restoreBoot(boolean x86, boolean alpha) {
		if (x86) new File(bootdir + "netapp-x86.old").renameTo(new File(bootdir + "netapp-x86"));
		if (alpha) new File(bootdir + "netapp-alpha.old").renameTo(new File(bootdir + "netapp-alpha"));
	}

	/**
	 * The trailing slash is needed because every path here is built by plain concatenation.
	 */
	private static final String bootdir = "/etc/boot/";
}
