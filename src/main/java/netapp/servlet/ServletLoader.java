/*
 * Loads servlet classes from class files in one directory, creating, initializing and caching one
 * instance per class name. loadServlet returns the cached instance or goes through loadClass,
 * which tries already loaded and system classes before reading bytes with getClassData, and that
 * read records the file's modification time. newVersionAvailable compares the file's current time
 * with the recorded one, and unloadServlet destroys the instance and forgets both entries.
 */
package netapp.servlet;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

/**
 * The servlet loader loads servlets from class files
 * in a single directory.
 */

public class ServletLoader extends ClassLoader
{
	String 	base;	                // code base up to and including the last '/'
        Hashtable servlets= new Hashtable();	// servlets by name
	Hashtable modTime = new Hashtable(); 	// for reloading classes
	protected ServletLoader(String codeBase)
	{	
                // Example: "/srv/app/Foo.class" gives "/srv/app/"; a code base with no '/' gives
                // an empty base.
                base=codeBase.substring(0,codeBase.lastIndexOf('/')+1);
	}

	// directory the servlet classes are loaded from
	public String getCodeBase()          
	{                                                
		return base;                                                    
	}
        /**
         * Loads, initializes and caches the named servlet;
         * returns null if its class cannot be found.
         */
        public synchronized Servlet loadServlet(String servlet,ServletConfig conf)
                throws ServletException
        {
		Servlet loaded=(Servlet)servlets.get(servlet);
		if (loaded!=null)
			return loaded;
		try
		{	
			// The instance is cached only after init succeeds; a class that is not found yields
			// null, and any other failure a ServletException.
			Servlet ret=(Servlet)loadClass(servlet,true).newInstance();
			ret.init(conf);
			servlets.put(servlet,ret);
			return ret;
		}
		catch(ClassNotFoundException e)
		{
			return null;	
		}
		catch(Exception e)
		{
			throw new ServletException("Can't load "+servlet);
		}
        }
	public synchronized void unloadServlet(String servlet)
	{
		Servlet loaded=(Servlet)servlets.get(servlet);
                if (loaded==null)
                        return;
		loaded.destroy();
		servlets.remove(servlet);
		modTime.remove(servlet);
	}
	protected Class loadClass(String name,boolean resolve) throws ClassNotFoundException
	{
		// Lookup order is classes this loader already defined, then system classes, then the
		// directory, so a system class of the same name is used before a file.
		Class c=findLoadedClass(name);
		if (c!=null)
			return c;
		try
		{
			return findSystemClass(name);
		}
		catch (ClassNotFoundException e) {}
		
    // Check package access before defining the class
		SecurityManager sm=System.getSecurityManager();
		if(sm!=null)
			sm.checkPackageAccess(name);
		// getClassData also records the modification time that newVersionAvailable compares
		// against.
		byte[] data=getClassData(name);
		c=defineClass(data,0,data.length);
		if (resolve)
			resolveClass(c);
		return c;
	}
	public Enumeration getServlets()
	{
		return servlets.elements();
	}
	private byte[] getClassData(String sName) throws ClassNotFoundException
	{
		try	{
			// Any failure here, such as a missing or unreadable file, is reported as
			// ClassNotFoundException, which loadServlet turns into null.
			String fName=base+"/"+sName+".class";
			File f=new File(fName);
			FileInputStream fis=new FileInputStream(f);
			byte[] data=new byte[(int)f.length()];
			try {
				fis.read(data);
			} finally {
				fis.close();
			}
			modTime.put(sName,new Long(f.lastModified()));
			return data;
		}
		catch (Exception e)
		{
			throw new ClassNotFoundException();
		}

	}
	public boolean newVersionAvailable(String servlet)
	{
		Long t=(Long)modTime.get(servlet);
		// Classes not read from the directory, or already unloaded, have no recorded time and
		// report false.
		if (t==null)return false;
		File f=new File(base+"/"+servlet+".class");
		if ((f.lastModified()) > (t.longValue()) )
			return true;
		else return false;
	}
}
