package netapp.security;

import java.io.FileDescriptor;
import java.net.InetAddress;
import java.net.URL;
import java.security.Permission;

import netapp.servlet.ServletLoader;

/**
 * Rules here mostly bite only on sandboxed servlet code. JVM exit, clipboard and event queue
 * access are refused to every caller.
 */
public class FilerSecurity extends SecurityManager 
{
	static private final int PRIVILEGED_PORT = 1024;
	// loaded now: loading it at its first use in a check would check again
	static private final Class servletLoader = ServletLoader.class;

	/**
	 * Sandboxed means the nearest non-system class on the stack came from a ServletLoader whose
	 * codebase contains "/servlets/sandbox". With only system classes on the stack, nothing is
	 * sandboxed.
	 */
	private boolean inSandbox() {
		boolean inSandbox = false;
		ClassLoader cl = currentClassLoader();
		if (cl == null) {
			return false; // allow everything
		}
		if (cl instanceof ServletLoader) {
			// This is a substring match, so a codebase such as ".../servlets/sandbox2/x" counts as
			// sandboxed too.
			if (((ServletLoader)cl).getCodeBase().
				indexOf("/servlets/sandbox") >=0 ) 
				inSandbox = true;
		} else 
			inSandbox = false;
    
		return (inSandbox);
	}

	/**
	 * The class loader of the most recent class on the stack that is not
	 * a system class (the JDK's own or the application's), or null.
	 */
	protected ClassLoader currentClassLoader() {
		// Only classes from a loader other than the bootstrap and application loaders count, so
		// this manager's own frames never make the caller look loaded.
		Class ctx[] = getClassContext();
		int i = loadedIndex(ctx);
		return i < 0 ? null : ctx[i].getClassLoader();
	}

	/**
	 * The stack depth of the most recent class that is not a system class,
	 * counted from the caller (0), or -1.
	 */
	protected int classLoaderDepth() {
		int i = loadedIndex(getClassContext());
		// Index 0 of the context is this class itself, so subtracting 1 makes the caller depth 0.
		return i < 0 ? -1 : i - 1;
	}

	protected boolean inClassLoader() {
		return currentClassLoader() != null;
	}

	/**
	 * Returns the first index whose class is outside a named module and whose loader is neither
	 * null (bootstrap) nor the application loader. An empty context gives -1.
	 */
	private static int loadedIndex(Class ctx[]) {
		ClassLoader app = ClassLoader.getSystemClassLoader();
		for (int i = 0; i < ctx.length; i++) {
			// a JDK class: its getClassLoader() would check back here
			if (ctx[i].getModule().isNamed())
				continue;
			ClassLoader cl = ctx[i].getClassLoader();
			if (cl != null && cl != app)
				return i;
		}
		return -1;
	}

	/**
	 * Checks the JDK routes here (no check of its own above) are
	 * disallowed for sandboxed code.
	 */
	public void checkPermission(Permission perm) {
		// Outside the sandbox every permission passes. Inside it every one is refused, whatever
		// its type.
		if (inSandbox())
			throw new SecurityException("checkPermission: "+perm);
	}

	/**
	 * Trust assessments may go here; everything is trusted.
	 */
	public boolean assessTrust(Object[] certificate) {
		return true;
	}

	public Object getSecurityContext() {
		return null;
	}
	
	public synchronized void checkCreateClassLoader() {
		if (inSandbox()) 
			throw new SecurityException("checkcreateclassloader");
	}
  
	public synchronized void checkAccess(Thread t) {
		if (inSandbox()) {
			// A sandboxed thread may only touch threads in its own group or in groups below it.
			if (!Thread.currentThread().getThreadGroup().parentOf(
				t.getThreadGroup())) 
				throw new SecurityException("checkaccess: Thread");
		}
	}

	public synchronized void checkAccess(ThreadGroup t) {
		if (inSandbox()) {
			if (!Thread.currentThread().getThreadGroup().parentOf(t))  
				throw new SecurityException("checkaccess: ThreadGroup");
		}
	}

	public synchronized void checkDelete(String filename) {
		if (inSandbox()) 
			throw new SecurityException("checkDelete: "+filename);  
	}

	public synchronized void checkExit(int status) {
		// never allow JVM exit, even when not in sandbox
		throw new SecurityException("checkExit");
	}

	public synchronized void checkExec(String cmd) {
		if (inSandbox()) 
			throw new SecurityException("checkExec: "+cmd);
	}

	public synchronized void checkLink(String libname) {
		if (inSandbox()) {
			int depth = classLoaderDepth();
			if (depth == 2 || depth == 3) 
				throw new SecurityException("checkLink: "+libname);
		}
	}

	public synchronized void checkPropertiesAccess() {
		if (inSandbox()) 
			throw new SecurityException("checkPropertiesAccess");
	}

	public synchronized void checkPropertyAccess(String key) {
		if (inSandbox()) 
			throw new SecurityException("checkPropertyAccess");
	}

	public synchronized void checkRead(String file) {
		if (inSandbox()) {
			 // allow servlets to read anything.
		}
	}

	public synchronized void checkRead(String file, URL home) {
		if (inSandbox()) {
			 // allow servlets to read anything.
		}
	}

	public void checkRead(String file, Object context) {
		if (inSandbox()) {
		}
	}

	public synchronized void checkWrite(String file) {
		if (inSandbox()) {
			// allow servlets to write anything.
		}
	}

	public synchronized void checkRead(FileDescriptor fd) {
		if (inSandbox()) {
			// Sandboxed code is refused only descriptors that are not valid. Valid ones pass.
			if (!fd.valid())  
				throw new SecurityException("checkRead: fd");
		}
	}

	public synchronized void checkWrite(FileDescriptor fd) {
		if (inSandbox()) {
			if (!fd.valid())  
				throw new SecurityException("checkRead: fd");
		}
	}

	public synchronized void checkListen(int port) {
		if (inSandbox()) {
			// Ports 1 to 1023 are refused to sandboxed code. Port 0 and ports from 1024 up are
			// allowed.
			if (port > 0 && port < PRIVILEGED_PORT) 
				throw new SecurityException("checkListen: "+String.valueOf(port));
		}
	}

	public synchronized void checkAccept(String host, int port) {
		if (inSandbox()) {
			// Unlike checkListen, port 0 and negative ports are refused here too.
			if (port < PRIVILEGED_PORT)
				throw new SecurityException("checkAccept: "+String.valueOf(port));
		}
		checkConnect(host, port);
	}

	public synchronized void checkConnect(String host, int port) {
		if (!inSandbox()) return;
	}

	public void checkConnect(String host, int port, Object context) {
		if (!inSandbox()) return;
	}

	public synchronized boolean checkTopLevelWindow(Object window) {
		if (inSandbox()) 
			throw new SecurityException("checkTopLevelWindow");
		return true;
	}

	public synchronized void checkPackageAccess(String pkg) {
		if (!inSandbox()) return;
		// the JDK's own class loaders ask too: the rule is for the filer's
		if (getClassContext()[1].getModule().isNamed()) return;
		// Only the first segment is compared. "java.util" and "netapp.servlet" are refused,
		// "javax.servlet" passes ("javax" is not "java"), and a name with no dot passes.
		int n = pkg.indexOf('.');
		String pkgname = null;
		if (n > 0) { 
			pkgname = pkg.substring(0, n);
			if (pkgname.equals("java") || pkgname.equals("sun") || 
				pkgname.equals("netapp"))
				throw new SecurityException("checkPackageAccess: "+pkg);
		}
	}

	public synchronized void checkPackageDefinition(String pkg) {
		// This applies to any code with a non-system class on the stack, not just the sandbox.
		if (!inClassLoader()) return;
		int n = pkg.indexOf('.');
		String pkgname = null;
		if (n > 0) { 
			pkgname = pkg.substring(0, n);
			if (pkgname.equals("java") || pkgname.equals("sun") || 
				pkgname.equals("netapp"))
				throw new SecurityException("checkPackageDefinition: "+pkg);
		}
	}

	public synchronized void checkMulticast(InetAddress maddr) {
		if (inSandbox()) 
			throw new SecurityException("checkMulti");
	}

	public synchronized void checkMulticast(InetAddress maddr, byte ttl) {
		if (inSandbox()) 
			throw new SecurityException("checkMulti");
	}

	public synchronized void checkSetFactory(){
		if (inSandbox()) 
			throw new SecurityException("checkSetFactory");
	}

	/**
	 * Sandboxed code is refused all reflective member queries, whatever the class or member type.
	 */
	public void checkMemberAccess(Class cls, int type) {
		if (inSandbox()) 
			throw new SecurityException("checkMemberAccess");
	}

	public void checkPrintJobAccess() {
		if (inSandbox()) 
			throw new SecurityException("checkPrintJobAccess");
	}

	/**
	 * All clipboard access is disallowed.
	 *
	 * @exception SecurityException always.
	 */
	public void checkSystemClipboardAccess() {
		 // never allow clipboard access
		throw new SecurityException("checkSystemClipBoardAccess");
	}

	/**
	 * All awt event queue access is disallowed.
	 *
	 * @exception SecurityException always.
	 */
	public void checkAwtEventQueueAccess() {
		// never allow awt event queue access.
		throw new SecurityException("checkAwtEventQueueAccess");
	}

	/**
	 * All security operations are disallowed for sandboxed code
	 * regardless of permissions.
	 *
	 * @exception SecurityException if called from sandboxed code.
	 */
	public void checkSecurityAccess(String target) {
		if (inSandbox()) {
			 // never allow security operations from the sandbox
			throw new SecurityException("checkSecurityAccess: "+target);
		}
	}
}
