/*
 * Stand-in for sun.servlet.http.HttpOutputStream of Sun's servlet kit: the
 * buffered output stream of one HTTP response on a connection, reused for
 * the next response.  Its observer (the response) is told before the first
 * body bytes go out, and writes the headers through this same stream, so the
 * headers precede the body.  limit is the content length; < 0 means none.
 */
package sun.servlet.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Observer;

import javax.servlet.ServletOutputStream;

public class HttpOutputStream extends ServletOutputStream {
	protected OutputStream out;
	protected byte buf[] = new byte[4096];
	protected int count;		// bytes waiting in buf
	protected int total;		// body bytes written for this response
	protected int limit = -1;	// content length, < 0 for none
	private Observer observer;

	public void init(OutputStream out) {
		this.out = out;
	}

	/*
	 * Start a new response.
	 */
	public void next() {
		count = 0;
		total = 0;
		limit = -1;
		observer = null;
	}

	/*
	 * Let go of the connection.
	 */
	public void resets() {
		next();
		out = null;
	}

	public void setObserver(Observer o) {
		observer = o;
	}

	public void setContentLength(int len) {
		limit = len;
	}

	public int getTotal() {
		return total;
	}

	/*
	 * Called before howmuch bytes are written: refuses more than the
	 * content length, makes room in the buffer.
	 */
	public void check(int howmuch) throws IOException {
		if (limit >= 0 && total + howmuch > limit)
			throw new IOException("more than the content length (" + limit + ") written");
		if (count + howmuch > buf.length)
			flushBytes();
	}

	public void write(int b) throws IOException {
		check(1);
		buf[count++] = (byte) b;
		total++;
	}

	public void write(byte b[], int off, int len) throws IOException {
		while (len > 0) {
			int n = len < buf.length ? len : buf.length;
			check(n);
			System.arraycopy(b, off, buf, count, n);
			count += n;
			total += n;
			off += n;
			len -= n;
		}
	}

	/*
	 * Send the buffered bytes; the first time, the observer writes the
	 * headers ahead of them.
	 */
	protected void flushBytes() throws IOException {
		if (count == 0)
			return;
		commit();
		out.write(buf, 0, count);
		count = 0;
	}

	/*
	 * The first time, the observer writes the headers, ahead of what is
	 * buffered.
	 */
	private void commit() throws IOException {
		if (observer != null) {
			Observer o = observer;
			byte body[] = buf;
			int n = count, t = total, l = limit;
			observer = null;
			buf = new byte[body.length];
			count = 0;
			limit = -1;
			try {
				o.update(null, this);
				flushBytes();
			} finally {
				buf = body;
				count = n;
				total = t;
				limit = l;
			}
		}
	}

	public void flush() throws IOException {
		flushBytes();
		out.flush();
	}

	/*
	 * The response is complete: send the headers, body or not, and what is
	 * left.
	 */
	public void finish() throws IOException {
		commit();
		flush();
	}
}
