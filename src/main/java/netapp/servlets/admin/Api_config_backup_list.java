package netapp.servlets.admin;

import java.io.File;

import javax.servlet.http.HttpServletRequest;

import netapp.util.Pairs;

//---
//---
//---         class Api_config_backup_list
//---
//---         Input:  none
//---         Output:  listN=backup,  etc.
//---

class Api_config_backup_list implements ApiCall {

	//	List backups in the backupDir directory.
	//	Inputs: none
	//	Outputs: listN=name

    public String invoke(HttpServletRequest request, Pairs outpairs)
    {
		File dd = new File(Parameters.backupDir);
		// Creates the directory on first use so a fresh system lists nothing.
		if (!dd.exists()) dd.mkdir();
		String []a = dd.list();
		// Names are list0, list1, ... in the order File.list returns them, which is unspecified.
		for(int ii=0; ii<a.length; ii++) {
			String outname = "list" + ii;
			outpairs.set(outname, a[ii]);
		}
		return null;
    }
}
