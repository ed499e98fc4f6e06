package netapp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletOutputStream;

import netapp.io.waflFile;

/**
*
* Implements a self-contained unzipit routine.
*
* Directories can be created either as regular java File
* objects or as waflFile objects with permissions set.
*/
public class UnZipIt
{
    private ServletOutputStream out;
    private int sofar;
    private InputStream in;
    private int contleng;

    //----------------------------------------
    /**
    * Unzips the specified zipfile, setting all file permissions
    * to 0644 and all directory permissions to 0755 and
    * returns a Vector of strings with the unzipped pathnames.
    * 
    * If anything goes wrong, an exception is thrown instead of just
    * returning the names of files that were correctly read.
    * 
    * Entry names that do not start with "/" are put into the
    * root directory, which is taken as "/".
    * 
    * @param zipfile The name of the zipfile to read.
    * 
    * @return A Vector of strings with the unzipped pathnames.
    * 
    * @exception IOException on any type of error.
    */
    public static Vector unzipit(String zipfile)
    throws IOException
    {
	return unzipit(zipfile, true);
    }

    //----------------------------------------
    /**
    * Unzips the specified zipfile, optionally setting
    * file permissions and returns a Vector of strings
    * with the unzipped pathnames.
    * 
    * @param zipfile The name of the zipfile to read.
    * 
    * @param setperms If true set files to 0644 and dirs to 0755
    * 
    * @return A Vector of strings with the unzipped pathnames.
    * 
    * @exception IOException on error.
    */
    public static Vector unzipit(String zipfile, boolean setperms)
      throws IOException
    {
	return unzipit(zipfile, setperms, "/");
    }

    //----------------------------------------
    /**
    * Unzips the specified zipfile, optionally setting
    * file permissions, and returns a Vector of strings
    * with the unzipped pathnames.  Entry names are
    * put into relDir if they are not already absolute
    * starting with a "/".
    * 
    * @param zipfile The name of the zipfile to read.
    * 
    * @param setperms If true set files to 0644 and dirs to 0755
    * 
    * @param relDir The pathname to use for
    *    the root directory.  However, this is only used
    *    if the entry name is relative.  Thus if a zipped file
    *    has a NAME that is absolute (like "/foo/bar.txt") then
    *    this parameter is NOT used to build its pathname;
    *    either way the pathname must lie inside relDir.
    * 
    * @return A Vector of strings with the unzipped pathnames.
    * 
    * @exception IOException on error.
    */
    public static Vector unzipit(String zipfile, boolean setperms, String relDir)
      throws IOException
    {
	int count = 0;
	Vector ret = new Vector();

	String mif = "META-INF/";

	if (relDir == null) {
	    throw new IOException("reldir==null in unzipit!?");
	}

	ZipEntry ze;		// temp

	File zipf = new File(zipfile);
	if (!zipf.isFile()) {
	    throw new IOException("Can't read path="+zipfile);
	}

	FileInputStream fin = new FileInputStream(zipf);
	ZipInputStream zin = new ZipInputStream(fin);
	String fc, fn;
	// The canonical form resolves ".." and symbolic links, so the containment check compares
	// resolved paths.
	String root = new File(relDir).getCanonicalPath();
	// With relDir "/" the canonical path is already "/", so nothing is appended.
	if (!root.endsWith(File.separator)) root += File.separator;

	try {
	while (true) {

	    try {
		ze = zin.getNextEntry();
	    }
	    catch (Exception ex) {
		// Callers see only IOException; only the message of the original exception is kept.
		throw new IOException("Exception trying to read zip: "+ex.getMessage());
	    }

	    if (ze == null) {
		break;
	    }

	    fc = ze.getName();
	    // The match is case-sensitive, and skipped entries are neither counted nor returned.
	    if (fc.startsWith(mif)) {
		zin.closeEntry();
		continue;
	    }
	    // strip a trailing "/" from the entry name
	    if (fc.endsWith("/")) {
		// The returned path has no trailing "/", while ze.isDirectory() still sees the original
		// name.
		fc = fc.substring(0, fc.length()-1);
	    }

	    //---------------------------------------------
	    // compute fn = pathname for the file to unzip.
	    // Relative entry names are put below relDir,
	    // absolute ones are used as they are; neither
	    // may lead out of relDir.
	    //---------------------------------------------
	    if (fc.charAt(0) != '/') {
		// For example, relDir "/vol" and entry "a/b.txt" give "/vol/a/b.txt".
		fn = relDir + File.separator + fc;
	    } else {
		fn = fc;
	    }
	    // Both sides end in a separator, so a prefix such as root "/vol/a/" never matches
	    // "/vol/ab/x", and an entry naming relDir itself ("/vol/a" + "/") still passes.
	    if (!(new File(fn).getCanonicalPath() + File.separator).startsWith(root)) {
		throw new IOException("Entry outside of "+relDir+": "+fc);
	    }

	    count++;
	    ret.addElement(fn);

	    if (ze.isDirectory()) {
		doDirectory(fn, setperms);
	    } 
	    else {
		doFile(fn, setperms, zin);
	    }
	    zin.closeEntry();
	}
	}
	finally {
	    zin.close();
	}
	//-------------------------------------------
	// success
	//-------------------------------------------
	return ret;
    }

    //----------------------------------------
    private static void doFile(String fn, boolean setperms, ZipInputStream zin)
      throws IOException
    {
	String parent = "";
	// Only "/" is treated as a separator here; "/x.txt" gives idx 0, an empty parent, and so "/".
	int idx = fn.lastIndexOf("/");
	if (idx >= 0) {
	    parent = fn.substring(0, idx);
	}
	if (parent.equals("")) {
	    parent = "/";
	}

	//----------------------------------------------
	// Create the parent directories with a plain File
	//----------------------------------------------
	try {
	    File pf = new File(parent);
	    // The result is ignored; a directory that could not be made shows up when the
	    // FileOutputStream is opened.
	    pf.mkdirs();
	}
	catch (SecurityException ex) {
	    throw new IOException("SecurityException trying to create directory: "+parent+" msg="+ex.getMessage());
	}

	//------------------------------------------
	// make an existing file writable so that
	// it can be overwritten.
	//------------------------------------------
	waflFile f = new waflFile(fn);
	// This runs before the stream is opened, so a read-only file can be replaced even when
	// setperms is false.
	if (f.exists()) {
	    f.chmod(0644);
	}

	// An existing file is truncated.
	OutputStream out = new FileOutputStream(fn);
	int bsize = 4096;
	byte b[] = new byte[bsize];
	int len;
	try {
	while (true) {
	    // A return of -1 marks the end of the current entry, not of the archive, so only this
	    // entry is copied.
	    len = zin.read(b, 0, bsize);
	    if (len < 0) {
		break;
	    }
	    out.write(b, 0, len);
	}
	}
	finally {
	    out.close();
	}

	// Permissions are set only after all content is written.
	if (setperms) {
	    f = new waflFile(fn);
	    f.chmod(0644);
	}
	//----------------------------------
	// success
	//----------------------------------
    }
    //----------------------------------------
    private static void doDirectory(String fn, boolean setperms)
      throws IOException
    {
	//----------------------------------
	// Only the last path component is
	// created here (no "mkdirs").
	//----------------------------------
	try {
	    if (setperms) {
		waflFile f = new waflFile(fn);
		// The result of mkdir is ignored, so an existing directory is accepted and still gets
		// 0755.
		f.mkdir();
		f.chmod(0755);
	    } else {
		File f = new File(fn);
		f.mkdir();
	    }
    	}
    	catch (SecurityException ex) {
	    throw new IOException("SecurityException trying to create directory: "+fn+" msg="+ex.getMessage());
	}
    }

    //----------------------------------------
    /**
    * Test this utility unzipping an argument-specified
    * zipfile and printing out the paths unzipped!
    * 
    * @param args The argument list from the shell, where
    *  args[0] should be the name of the zip file to unzip
    */
    public static void main(String[] args)
    {
	if (args.length < 1) {
	    System.err.println("usage: UnZipIt {zipfile}");
  	    System.exit(1);
	}

	String zipfile = args[0];
	try {
	    // Passing false leaves permissions unchanged.
	    Vector names = UnZipIt.unzipit(zipfile, false);
	    Enumeration e = names.elements();
	    while (e.hasMoreElements()) {
		String fn = (String) e.nextElement();
		System.out.println(fn);
	    }
	}
	catch (IOException e) {
	    System.err.println("IOException while unzipping: "+e.getMessage());
	    e.printStackTrace();
	}
    }
    //----------------------------------------
}
