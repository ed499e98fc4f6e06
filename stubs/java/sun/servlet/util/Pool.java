/*
 * Stand-in for sun.servlet.util.Pool of Sun's servlet kit: a pool of
 * reusable objects of one class, named when the pool is made.  alloc()
 * hands out a freed one, or makes a new one with the class's public
 * constructor that takes no arguments.
 */
package sun.servlet.util;

import java.util.Vector;

public class Pool {
	private String className;
	private Vector free = new Vector();

	public Pool(String className) {
		this.className = className;
	}

	public synchronized Object alloc() {
		int n = free.size();
		if (n > 0) {
			Object o = free.elementAt(n - 1);
			free.removeElementAt(n - 1);
			return o;
		}
		try {
			return Class.forName(className).newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Pool can't make a " + className + ": " + e);
		}
	}

	public synchronized void free(Object o) {
		free.addElement(o);
	}
}
