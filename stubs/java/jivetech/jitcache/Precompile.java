/*
 * Stand-in for the filer JVM's JIT precompiler, which Compile runs by name
 * on each class.  Off a filer there is no code cache: it loads each named
 * class (without initializing it), so a class that cannot be loaded fails.
 */
package jivetech.jitcache;

public class Precompile {
	public static void main(String args[]) throws ClassNotFoundException {
		for (int i = 0; i < args.length; i++) {
			Class c = Class.forName(args[i], false, Precompile.class.getClassLoader());
			System.err.println("Precompile: loaded " + c.getName());
		}
	}
}
