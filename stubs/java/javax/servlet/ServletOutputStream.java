/*
 * Stand-in for the Java Servlet API 1.0 (javax.servlet), which the filer's JVM
 * supplies; only the members this code calls or implements.
 */
package javax.servlet;

import java.io.IOException;
import java.io.OutputStream;

/*
 * Text goes out one byte a character (ISO 8859-1); lines end in CR LF.
 */
public abstract class ServletOutputStream extends OutputStream {
	/**
	 * Here a null string throws and characters above 0xFF keep only their low byte. The Servlet
	 * API class prints "null" and throws CharConversionException.
	 */
	public void print(String s) throws IOException {
		byte b[] = new byte[s.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) s.charAt(i);
		write(b, 0, b.length);
	}

	public void print(int i) throws IOException {
		print(String.valueOf(i));
	}

	public void print(long l) throws IOException {
		print(String.valueOf(l));
	}

	public void println(String s) throws IOException {
		print(s + "\r\n");
	}
}
