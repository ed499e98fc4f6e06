/*
 * Output stream that, whenever the inherited limit is negative, flushes buffered bytes before each
 * size check.
 */
package netapp.servlet;

import java.io.IOException;

import sun.servlet.http.HttpOutputStream;

class FlushingOutputStream extends HttpOutputStream
{
	public void check(int howmuch) throws IOException {
		if (limit < 0)
			flushBytes();
		super.check (howmuch);
	}
}
