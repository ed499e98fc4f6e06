package netapp.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads classes from a colon-separated path of folders and zip files,
 * after the JDK and the application class path.  Array names such as
 * "[Ljava.lang.String;" are answered too.
 */
public class SimpleLoader extends ClassLoader {
	private String path;

	public SimpleLoader(String path) {
		this.path = path;
	}

	protected synchronized Class loadClass(String name, boolean resolve)
		throws ClassNotFoundException {
		Class c = findLoadedClass(name);
		if (c == null) {
			if (name.startsWith("["))
				return Class.forName(name, false, this);
			try {
				c = findSystemClass(name);
			} catch (ClassNotFoundException e) {
				byte data[] = readClass(name);
				if (data == null)
					throw new ClassNotFoundException(name);
				c = defineClass(name, data, 0, data.length);
			}
		}
		if (resolve)
			resolveClass(c);
		return c;
	}

	/*
	 * The bytes of the named class from the first entry of the path
	 * that holds it, or null.
	 */
	private byte[] readClass(String name) {
		String file = name.replace('.', '/') + ".class";
		StringTokenizer st = new StringTokenizer(path == null ? "" : path, ":");
		while (st.hasMoreTokens()) {
			String entry = st.nextToken();
			try {
				File f = new File(entry);
				if (f.isDirectory()) {
					File cf = new File(f, file);
					if (cf.isFile())
						return readAll(new FileInputStream(cf));
				} else if (f.isFile()) {
					ZipFile zf = new ZipFile(f);
					try {
						ZipEntry ze = zf.getEntry(file);
						if (ze != null)
							return readAll(zf.getInputStream(ze));
					} finally {
						zf.close();
					}
				}
			} catch (IOException e) {
				// not a usable path entry: try the next
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buf[] = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
