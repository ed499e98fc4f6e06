package netapp.servlets.admin;

import java.io.File;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---			class Api_config_backup_save
//---
//---

class Api_config_backup_save implements ApiCall {

	//	Does a backup, and returns the name of the file holding
	//	the backup.  You should move this file off the ONTAP
	//	system to a safe place.  Do not put it on the web server.
	//
	//	Inputs:  file=name (optional)
	//	Outputs:  backupname=name,   error=msg

       
	public String invoke(HttpServletRequest request, Pairs outpairs) {
		String name = request.getParameter("file");
		// An absent or empty file parameter gets a generated name.
		if (name==null || name.equals("")) name = BackupConfig.newBackupName();

		// Set before the backup runs, so backupname is returned even when the backup fails.
		outpairs.set("backupname", name);

		String path = BackupConfig.backupFilepath(name);


		//	Let's make sure that the backup dir exists.

		File ff = new File(Parameters.backupDir);
		// mkdir creates only the last directory, so the parent of backupDir must already exist.
		if (!ff.exists()) ff.mkdir();

        try {
            BackupConfig.doBackup(path, null);
        } catch (IOException ee) {
			if (Api.debug) ee.printStackTrace();
			return "IOException while backing up config, msg=" + ee.getMessage();
        }

		return null;
	}
}
