package netapp.util;

import netapp.daemons.ftpd.Dir;

// a Glob that reads its directories through a Dir
public class DirGlob extends Glob {
    private Dir dir;

    public DirGlob(Dir dir)
    {
	this.dir = dir;
    }

    String[] dirlist(String path)
    {
	return dir.list(path);
    }
}
