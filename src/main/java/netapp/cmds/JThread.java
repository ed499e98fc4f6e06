/*
 * Runs a Java program as a thread in a given thread group, named after its class: run loads
 * args[0] through a SimpleLoader rooted at the given path and invokes its static main with the
 * remaining arguments. If the class is not found and its name lacks the "netapp.cmds." prefix, the
 * prefix is added and run is called once more.
 */
package netapp.cmds;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import netapp.util.SimpleLoader;

/**
 * #     Create a thread from the given class.
 * #
 * # usage: JThread binary_java_app <arg1> <arg2> ... <argn>
 */
class JThread extends Thread 
{	
	private String java_class;
	private String java_args[];
	private String AppPath;

	/**
	 * len is how many entries of args to use and must be at least 1: args {"ls","-l"} with len 2
	 * gives class "ls" and arguments {"-l"}.
	 */
	public JThread(ThreadGroup group, String args[], int len, String path)
    {
        super(group, args[0]);
        java_class = args[0];
        java_args = new String[len-1];
		AppPath = path;

        for(int i=1; i < len; i++)
            java_args[i-1] = args[i];
    }

    public void run()
    {
        try {
			Class c[] = new Class[1]; 
			Object arg[] = new Object[1];
			ClassLoader cl = new SimpleLoader(AppPath);
			Class cc = cl.loadClass(java_class);
			c[0] = cl.loadClass("[Ljava.lang.String;");

            Method main = cc.getMethod("main", c);
            arg[0] = java_args;
            main.invoke(null, arg);
        } catch(ClassNotFoundException e) {
			//retry with the default command package
			if(java_class.startsWith("netapp.cmds.") == false) {
				java_class = "netapp.cmds." + java_class;
				// The retry stops after one step, because the prefixed name now passes the
				// startsWith check.
				run();			
			} else
            	System.err.println("No such class: " + java_class);
        } catch(Exception e) {
			Throwable ex = e;

			// Unwraps the exception thrown inside main so its own type and message are reported.
			if(e instanceof InvocationTargetException) 
				ex = ((InvocationTargetException)e).getTargetException();
			// ThreadDeath is rethrown so a stopped thread actually ends instead of being reported
			// as an error.
			if(ex instanceof ThreadDeath)
				throw (ThreadDeath)ex;
            System.err.println(java_class + " Exception: " + ex + ": " + ex.getMessage());

			ex.printStackTrace();
        }
    }
}
