package netapp.servlets.admin;

    /**
     * Paths are absolute. backupFiles entries need their leading "/" because doBackup removes the
     * first character to form archive names.
     */
    public class Parameters {
	/**
	 * The servlet package name.
	 */
  static String servletspkg= "netapp.servlets.admin.";
  /**
	 * The directory into which configuration backups are archived.
	 */
  static String backupDir = "/etc/backups";
  /**
	 * The directory in which the uploaded files are archived.
	 */
   static String uploadDir = "/etc/incoming";
   /**
    * The servlet main menu
    */
  static String mainmenu  = "/na_admin/servlets.html";
  /**
	 * The standard set of files that constitute a Filer configuration.
	 */
  static String[] backupFiles = {
    "/etc/rc",
    "/etc/netcache.conf",
    "/etc/access.conf",
    "/etc/resolv.conf",
    "/etc/hosts",
    "/etc/nc_passwd",
    "/etc/exports",
    "/etc/dgateways",
  };
}
