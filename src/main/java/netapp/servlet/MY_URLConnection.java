package netapp.servlet;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

//
// exposes URLConnection's content type guessing by file name.
//

class MY_URLConnection extends URLConnection
{
	public MY_URLConnection(URL url) {
		super(url);
	}

	/**
	 * Returns null for unknown names. getMimeType then falls back to text/plain.
	 */
	public static String get_type(String name) {
		return guessContentTypeFromName(name);
	}

	public void connect() throws IOException {
	}
}
