package netapp.io;

import java.io.File;
import java.io.OutputStream;
import java.net.Socket;

/**
 *
 * An extension of the java.io.File class to access
 * WAFL resources.
 */
public class waflFile extends File {
    /**
     * Set only by the waflFile(waflFile, String) constructor; null for every other constructor.
     */
    private waflFile parent;

    private int fh_snapid;
    private int fh_flags;

    /**
     * No Java code here assigns these attribute fields. They change only through the native stat
     * calls, so each getter calls stat first instead of trusting old values.
     */
    protected int type;
    protected int qtreeSecurity;
    protected int fileSecurity;
    protected int perm;
    protected int flags;
    protected int nlink;
    protected int uid;
    protected int gid;
    protected int tid;
    protected long size;
    protected int blocksize;
    protected int specdata1;
    protected int specdata2;
    protected int blocks;
    protected int fsid;
    protected int fileid;
    protected int generation;
    protected long atime;
    protected long mtime;
    protected long ctime;
    protected long crtime;

    /**
     * When true, getters report the link target's attributes; when false, the link itself.
     * isSymlink ignores this and always uses lstat.
     */
    public boolean followLink = true; // Follow sym links to get the file attr by default.


    /* File types */
    public static final int WF_INVALID      = 0;
    public static final int WF_REG          = 1;
    public static final int WF_DIR          = 2;
    public static final int WF_BLK          = 3;
    public static final int WF_CHR          = 4;
    public static final int WF_SYMLNK       = 5;
    public static final int WF_SOCKET       = 6;
    public static final int WF_FIFO         = 7;
    private static final int WF_ZOMBIE	    = 8;
    private static final int WF_TRANSIENT   = 9;
    private static final int WF_EXT         = 10;
    private static final int WF_EXT_SHARED  = 11;

    /* File attributes (stored in permissions) */
    protected static final int PERM_SYSATTR        = 0x4000;
    protected static final int PERM_HIDDENATTR     = 0x2000;
    protected static final int PERM_ARCHIVE_ATTR   = 0x1000;
    /**
     * The union of the three attribute bits: 0x4000 | 0x2000 | 0x1000 = 0x7000.
     */
    protected static final int PERM_HIDDEN         = 0x7000;

    /* flags - NB: These are shifted 16 bit in getDosAttributes */
    protected static final int FLAG_READONLY       = 0x0001;
    protected static final int FLAG_DOSATTRS_OK    = 0x0002;
    protected static final int FLAG_NFSREADONLY    = 0x0004;

    private void init(String path) {
        // waflFile is protected by wafl permission
	SecurityManager sm = System.getSecurityManager();

	// With no SecurityManager installed there is no check. Otherwise a missing "wafl" security
	// permission throws SecurityException and construction fails.
	if (sm != null)
            // Security check against wafl permission
	    sm.checkSecurityAccess("wafl");
    }

    /**
     * Creates a waflFile using given file descriptions
     * @param pathname A pathname that must name an existing WAFL entry
     *
     * @exception NullPointerException
     *
     */
    public waflFile(String pathname) {
	super(pathname);

	this.init(pathname);
    }

    /**
     * Creates a waflFile using given file descriptions
     * @param pathname A pathname that must name an existing WAFL entry
     *
     * @exception NullPointerException
     *
     */
    public waflFile(String pathname, boolean followLink) {
	super(pathname);

	this.init(pathname);
    	// Assigned after the security check, so a denied check never reaches this line.
    	this.followLink	= followLink;
    }

    /**
     * Creates a waflFile using given file descriptions
     * @param parent A pathname representing the parent WAFL directory
     * @param child A entry within the directory specified by parent
     *
     * @exception NullPointerException
     *
     */
    public waflFile(String parent, String child) {
	super(parent, child);

	this.init(getPath());
    }

    /**
     * Creates a waflFile using given file descriptions
     * @param dir A WAFL directory that must represent an existing WAFL entry
     * @param child A entry within the directory specified by parent
     *
     * @exception NullPointerException
     *
     */
    public waflFile(File dir, String child) {
	super(dir, child);

	this.init(getPath());
    }

    /**
     * Creates a waflFile using given file descriptions
     * @param dir A WAFL directory that must represent an existing WAFL entry
     * @param child A entry within the directory specified by parent
     *
     * @exception NullPointerException
     *
     */
    public waflFile(waflFile dir, String child) {
	super(dir, child);

	this.init(getPath());
        // Only this constructor records the parent object; waflFile(File, String) does not, even
        // when given a waflFile.
        parent = dir;
    }

    /**
     * Sets whether operations performed on this object be 
     * applied to thelink rather follow them to files.
     *
     */
    protected void followLinks(boolean follow) {
        followLink = follow;
    }

    protected void stat(boolean followLinks) throws waflException {
	// A nonzero status becomes the exception's errno, so its message comes from the waflException
	// table.
	int status = followLinks?stat0():lstat0();

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int stat0();

    private native int lstat0();

    /**
     * Writes content of this file to the specified socket stream.
     *          This is shorthand for calling
     *  <OL>
     *    <OL>
     *      <li>
     *      Get InputStream as
     *           <tt>java.io.InputStream i=s.getInputStream()
     *      </tt>where <tt>s</tt> is the given Socket
     *</li>
     *      <li>Open this file of type java.io.File as
     *             <tt>java.io.File f(path)
     *</tt></li>
     *      <li>Read from this file and write to s.getOutputStream()</li>
     *    </OL>
     </OL>
     * @return Number of bytes transferred
     *
     */
    public int writeSocket(Socket s) throws waflException {
 	// A negative count becomes a waflException with errno 0 and the method name as message. Zero
 	// bytes counts as success.
 	int n = writeSocket0(s);

	if (n < 0) {
	    throw new waflException("writeSocket");
	}

	return n;
    }

    /**
     * Writes content of this file to the specified OutputStream
     *          This is shorthand for calling
     *  <OL>
     *    <OL>
     *      <li>Open this file of type java.io.File as
     *             <tt>java.io.File f(path).
     *</tt></li>
     *      <li>Read from this file and write to s.getOutputStream()
     *</li>
     *    </OL>
     </OL>
     *
     * @return Number of bytes transferred
     *
     */
    public int writeStream(OutputStream os) throws waflException {
	int n = writeStream0(os);

	if (n < 0) {
	    throw new waflException("writeStream");
	}

	return n;
    }

    /**
     * Writes content of this file to the specified OutputStream
     *          This is shorthand for calling
     *  <OL>
     *    <OL>
     *      <li>Open this file of type java.io.File as
     *             <tt>java.io.File f(filename)</tt></li>
     *      <li>Read from this file and write to s.getOutputStream()
     *</li>
     *    </OL>
     </OL>
     *
     * @return     Number of bytes transferred
     *
     */
    public static int writeFile(File file, OutputStream os) throws waflException {
	int n = writeFile0(file, os);

	if (n < 0) {
	    throw new waflException("writeFile");
	}

	return n;
    }

    private native int writeSocket0(Socket s);
    private native int writeStream0(OutputStream os);
    private static native int writeFile0(File file, OutputStream os);

    /**
     * Sets the owner of this file.
     *
     */
    public void chown(int owner, int group) throws waflException {
	int status = chown0(owner, group);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int chown0(int owner, int group);

    /**
     * Sets the modes of this file.
     *
     * @param modes The bits that define file modes
     *
     */
    public void chmod(int modes) throws waflException {
	int status = chmod0(modes);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int chmod0(int modes);

    /**
     * Creates a link
     *
     * @param target target for the link
     *
     */
    public void link(String target) throws waflException {
	int status = link0(target);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int link0(String target);

    /**
     * Sets the symbolic link
     *
     */
    public void symlink(String target) throws waflException {
	int status = symlink0(target);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int symlink0(String target);

    /**
     * Creates the device
     *
     * @param type Type of the file, for example, WF_FIFO, WF_SOCKET,
     *      WF_CHR etc
     *
     */
    public void mknod(int type, int major, int minor, int owner, int group)
	throws waflException {
	int status = mknod0(type, major, minor, owner, group);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int mknod0(int type, int major,
                              int minor, int owner,
                              int group);

    /**
     * @return      <code>true</code> if the file is a special
     file, that is FIFO, socket, char
     *device, block device etc. <code>false</code> if the file is
     *a plain file.
     *
     */
    public boolean isSpecial() {
	try {
	    stat(followLink);
	}
	catch (Exception e) {
	    return false;
	}

	// Any type other than regular file or directory counts as special, including symlinks when
	// followLink is false. A failed stat returns false, so a missing path is not special.
	if (type == WF_REG || type == WF_DIR) {
	    return false;
	}
	else {
	    return true;
	}
    }


    /**
     * @return      <tt>true</tt> if the file is a block device;
     *                  <tt>false</tt> otherwise.
     */
    public boolean isBlockDev() {
	try {
	    stat(followLink);
	}
	catch (Exception e) {
	    return false;
	}

	if (type != WF_BLK) {
	    return false;
	}

	return true;
    }


    /**
     * @return      <tt>true</tt> if the file is a character device;
     *                  <tt>false</tt> otherwise.
     */
    public boolean isCharDev() {
	try {
	    stat(followLink);
	}
	catch (Exception e) {
	    return false;
	}

	if (type != WF_CHR) {
	    return false;
	}

	return true;
    }

    /**
     *@return <tt>true</tt> if the file is a symbolic link;
     *                  <tt>false</tt> otherwise.
     */
    public boolean isSymlink() {
 	try {
	    // Always lstat: following the link would report the target's type and never WF_SYMLNK.
	    stat(false);
	}
	catch (Exception e) {
	    return false;
	}

	if (type != WF_SYMLNK) {
	    return false;
	}

	return true;
    }

    /**
     * @return      <tt>true</tt> if the file is a socket;
     *                  <tt>false</tt> otherwise.
     */
    public boolean isSocket() {
 	try {
	    stat(followLink);
	}
	catch (Exception e) {
	    return false;
	}

	if (type != WF_SOCKET) {
	    return false;
	}

	return true;
    }

    /**
     * @return      <tt>true</tt> if the file is fifo;
     *                  <tt>false</tt> otherwise.
     */
    public boolean isFifo() {
	try {
	    stat(followLink);
	}
	catch (Exception e) {
	    return false;
	}

	if (type != WF_FIFO) {
	    return false;
	}

	return true;
    }

    /**
     * @return      type of the file or directory represented by this object;
     *                  <tt>waflFile.WF_REG</tt> or <tt>waflFile.WF_DIR</tt> for plain files with read/write or
     *                  directories with read/write/execute; otherwise,
     *                  one among  <tt>waflFile.WF_REG,
     *                  WF_FIFO, WF_SYMLNK, WF_CHR, WF_BLK, WF_SOCKET</tt>
     */
    public int type() throws waflException {
        stat(followLink);
	return type;
    }

 
    /**
     * @return      <tt>access mode</tt> if the file or directory represented by this object;
     */
    public int perm() throws waflException {
        stat(followLink);
	return perm;
    }

    /**
     * @return      <tt>number of links for regular files, if the file</tt>
     *              represented by this object; <tt>number of entries</tt>
     *              in the directory, if it is a directory, otherwise <tt>0.</tt>
     */
    public int links() throws waflException {
        stat(followLink);
	return nlink;
    }

    /**
     * @return      <tt>owner of the file or directory</tt> represented by this object;
     */
    public int owner() throws waflException {
        stat(followLink);
	return uid;
    }

    /**
     * @return      <tt>group of the file or directory</tt> represented by this object;
     */
    public int group() throws waflException {
        stat(followLink);
	return gid;
    }

    /**
     * @return      <tt>number of bytes in each data block</tt>
     */
    public int blocksize() throws waflException {
        stat(followLink);
	return blocksize;
    }

    /**
     * @return      <tt>total number of data blocks for this file;
     *              <tt>0</tt> for chr, blk, fifo, or sock</tt>
     */
    public int blocks() throws waflException {
        stat(followLink);
	return blocks;
    }

    /**
     * @return      <tt>file system id</tt> of the file
     */
    public int fsid() throws waflException {
        stat(followLink);
	return fsid;
    }

    /**
     * @return      <tt>file id</tt> of the file
     */
    public int fileid() throws waflException {
        stat(followLink);
	return fileid;
    }

    /**
     * @return      <tt>major (most significant 16 bits) and
     *	            minor (least significant 16 bits) numbers</tt> for chr and blk entries
     */
    public int major_minor() throws waflException {
	stat(followLink);
	return specdata2;
    }

    /**
     *
     * @return      <tt>time</tt> at which file or directory represented by this
     *	            object has been last read.
     */
    public long lastAccessed() {
	try {
            stat(followLink);
        }
	catch (Exception e) {
	    // A failed stat returns 0, which callers cannot tell apart from a stored time of 0. The
	    // same holds for lastChanged and created.
	    return 0;
	}

	return this.atime;
    }

    /**
     *
     * @return      <tt>time</tt> at which file or directory represented by this
     *	            object has been last changed.
     */
    public long lastChanged() {
	try {
            stat(followLink);
        }
	catch (Exception e) {
	    return 0;
	}

	return this.ctime;
    }

    /**
     *
     * @return      <tt>time</tt> at which file or directory represented by this
     *	            object has been created.
     */
    public long created() {
	try {
            stat(followLink);
        }
	catch (Exception e) {
	    return 0;
	}

	return this.crtime;
    }

    private native String readlink0();

    /**
     * Reads the symbolic link target
     * @return  Returns symbolic link otherwise <tt>null</tt>
     *
     */
    public String readlink() {
	// Returns null both for non-links and when the lstat fails.
	if (isSymlink()) {
	    return readlink0();
	}
	else return null;
    }

    /**
     * Sets the modification  time
     *
     */
    public void setModTime(long time) throws waflException {
	int status = setModTime0(time);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int setModTime0(long time);

    /**
     * Sets the access time
     *
     */
    public void setAccTime(long time) throws waflException {
	int status = setAccTime0(time);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int setAccTime0(long time);

    /**
     * Sets the inode chnage  time
     *
     */
    public void setInodeTime(long time) throws waflException {
	int status = setInodeTime0(time);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int setInodeTime0(long time);

    /**
     * Sets the creation  time
     *
     */
    public void setCreateTime(long time) throws waflException {
	int status = setCreateTime0(time);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int setCreateTime0(long time);

    /**
     * Gets the dos read-only, archive, system and hidden
     *    attributes
     *
     */
    public int getDosAttributes() throws waflException {
	stat(followLink);
        // The DOS attribute bits sit in the low half, flags in the high half. For example, perm
        // 0x2000 with FLAG_READONLY gives 0x00012000. Flag bits at 16 and above are lost in the
        // shift.
        return (this.perm & PERM_HIDDEN) | (this.flags << 16);
    }

    /**
     * Sets the dos bits
     *
     */
    public void setDosAttributes(int bits) throws waflException {
	int status = setDosBits0(bits);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int setDosBits0(int bits);

    /**
     * Gets the 8_3 name
     *
     */
    public String get8_3Name()  {
	// No status check; whatever the native call returns is passed straight to the caller.
	return get8_3Name0();
    }

    private native String get8_3Name0();

    /**
     * Sets the 8_3 name
     *
     */
    public void set8_3Name(String dosName) throws waflException {
	int status = set8_3Name0(dosName);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int set8_3Name0(String dosName);

    /**
     * Gets the access control list
     *
     */
    public byte[] getACL()  {
	// No status check; the native result is returned as is, with no copy made here.
	return getACL0();
    }

    private native byte[] getACL0();

    /**
     * Sets the access control list
     *
     */
    public void setACL(byte [] acl) throws waflException {
	int status = setACL0(acl);

	if (status != 0) {
	    throw new waflException(status);
	}
    }

    private native int setACL0(byte [] acl);
}
