/*
 * Restores a configuration backup by unzipping the named backup file with UploadUtil.unzipit,
 * rooted at '/'.
 */
package netapp.servlets.admin;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_config_backup_restore
//---
//---

class Api_config_backup_restore implements ApiCall {

	//	Restore the named backup.
	//
	//	Inputs	file=name
	//	Outputs	error=msg


	public String invoke(HttpServletRequest request, Pairs outpairs) {
		// The file parameter is required; no default backup is chosen here.
		String name = request.getParameter("file");
		if (name==null) return "No file parameter";

		String path = BackupConfig.backupFilepath(name);
		Vector v;
		try {
			v = UploadUtil.unzipit(path, null, "/");
		} catch (IOException ee) {
			if (Api.debug) ee.printStackTrace();
			return "IOException while doing backup, msg=" + ee.getMessage();
		}
		// An empty result vector is treated as failure, since it means nothing was extracted.
		if (v.size()==0) return "No files were found in the backup";

		return null;
	}
}
