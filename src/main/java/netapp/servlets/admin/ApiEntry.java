package netapp.servlets.admin;

//---
//---
//---			class ApiEntry
//---				Has the command name, and package prefix
//---				which are combined to get the class.
//---
//---

class ApiEntry {

	String name, className;
	/**
	 * Null until loadAll loads this entry's class.
	 */
	Class theClass;

	public ApiEntry(String name, String className) {
		this.name = name;
		this.className = className;
        this.theClass = null;
	}

	//	Combine name and prefix to make className

	public ApiEntry(String name) {
		this.name = name;
		// Reads apiClassPrefix at construction. For example "/config/backup/list" gives
		// "netapp.servlets.admin.Api_config_backup_list".
		className = Api.apiClassPrefix + ".Api" + name.replace('/','_');
	}

	public String getName() { return name; }
	public String getClassName() { return className; }
	public void setClass(Class theClass) { this.theClass = theClass; }
	public Class getClassValue() { return theClass; }
}
