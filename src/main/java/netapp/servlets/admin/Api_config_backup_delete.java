/*
 * Deletes one saved configuration backup, resolving the file parameter to a path through
 * BackupConfig.backupFilepath.
 */
package netapp.servlets.admin;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_config_backup_delete
//---
//---

class Api_config_backup_delete implements ApiCall {

	//	Deletes the named backup.
	//
	//	Inputs	file=name
	//	Outputs error=msg

	public String invoke(HttpServletRequest request, Pairs outpairs) {
		String name = request.getParameter("file");
		if (name==null) return "No file parameter";

		String path = BackupConfig.backupFilepath(name);
		File ff = new File(path);
		// Existence is checked first so a missing backup gets its own message rather than the
		// generic delete failure.
		if (!ff.exists()) return "File does not exist: " + name;
		if (!ff.delete()) return "Unable to delete: " + name;
		return null;
	}
}
