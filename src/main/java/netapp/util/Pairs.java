package netapp.util;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Name/value pairs, kept in the order each name was first set.
 * Their CGI encoding, a=b&c=d, is what the admin servlets answer
 * and what their clients send.
 */
public class Pairs {
	private Vector names = new Vector();
	private Hashtable values = new Hashtable();

	public Pairs() {
	}

	/*
	 * Pairs from a CGI encoded string; null gives none.
	 */
	public Pairs(String encoded) {
		if (encoded != null) addCGIEncodedValues(encoded);
	}

	/*
	 * Set a value, replacing any value the name had.
	 */
	public void set(String name, String value) {
		if (!values.containsKey(name)) names.addElement(name);
		values.put(name, value);
	}

	public String get(String name) {
		return (String) values.get(name);
	}

	public Enumeration getNames() {
		return names.elements();
	}

	/*
	 * Add the pairs of a CGI encoded line: name=value&name=value.
	 */
	public void addCGIEncodedValues(String line) {
		StringTokenizer st = new StringTokenizer(line, "&");
		while (st.hasMoreTokens()) {
			String pair = st.nextToken();
			int eq = pair.indexOf('=');
			if (eq < 0)
				set(URLDecoder.decode(pair), "");
			else
				set(URLDecoder.decode(pair.substring(0, eq)), URLDecoder.decode(pair.substring(eq + 1)));
		}
	}

	public String toEncodedString() {
		return join(true);
	}

	/*
	 * The same as toEncodedString, unescaped, for people to read.
	 */
	public String toDecodedString() {
		return join(false);
	}

	private String join(boolean encode) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.elementAt(i);
			String value = get(name);
			if (i > 0) sb.append('&');
			sb.append(encode ? URLEncoder.encode(name) : name);
			sb.append('=');
			sb.append(encode ? URLEncoder.encode(value) : value);
		}
		return sb.toString();
	}
}
