package netapp.util;

import java.util.StringTokenizer;

/**
 * Subclasses supply dirlist, so matching can run over any directory source.
 */
public abstract class Glob {

    /**
     * Parse all ranges and match a character to decide if we must take
     * the next character or abort.
     */
    private String rangematch(String p, char c)
    {
	String p2 = p.substring(1);
        boolean	found = false;
	boolean negation = false;

	if (p2.length() > 0 && p2.charAt(0) == '^') {
	    p2 = p2.substring(1);
	    negation = true;
	}
	if (p2.length() > 0 && p2.charAt(0) == ']') {
	    p2 = p2.substring(1);
	    if (c == ']')
		found = true;
	}
	char a;
	while (p2.length() == 0 || (a = p2.charAt(0)) != ']') {
	    int plen = p2.length();
	    if (plen == 0) {
		if (c == '[')
		    return p.substring(1);
		else
		    return null;
	    }
	    // A range uses three characters, e.g. "a-z": two are dropped here and one below.
	    if (plen > 2 && p2.charAt(1) == '-' && (a = p2.charAt(2)) != ']') {
		// array element is a range, like [a-z]
		if (c >= p2.charAt(0) && c <= a)
		    found = true;
		p2 = p2.substring(2);
	    } else {
		// like [abc]
		if (c == p2.charAt(0))
		    found = true;
	    }
	    p2 = p2.substring(1);
	}
	if ((found && !negation) || (!found && negation)) {
	    return p2.substring(1);
	} else {
	    return null;
	}
    }

    boolean	match (String p, String n)
    {
	while ((p.length() != 0) || (n.length() != 0)) {

    	    int cnt = 0;
	    // The pattern prefix up to the first '?', '*' or '[' must equal the name character for
	    // character.
	    if ((cnt = strcspn(p, "?*[")) <= n.length() && (p.regionMatches(0, n, 0, cnt))) {
		// this is OK
	    } else {
		return false;
	    }
	    p = p.substring(cnt);
	    n = n.substring(cnt);

	    if (p.length() == 0)
		if (n.length() != 0)
		    return (false);
		else
		    return (true);
	    // Once the name is used up, only an all-'*' remainder can still match.
	    if (n.length() == 0)
		if (p.length() == strspn(p, "*"))
		    return (true);
		else
		    return (false);

	    switch (p.charAt(0)) {
	    case '?':
		// match any character
		p = p.substring(1);
		break;

	    case '*':
		// matches nothing. OK
		p = p.substring(strspn(p, "*"));
		// All * is a match
		if (p.length() == 0) {
		    return (true);
		}
		// Tries the rest of the pattern against each suffix of the name, from longest to shortest.
		while (n.length() != 0) {
		    if (match (p, n)) {
			// we've found a match
			return (true);
		    } else {
			n = n.substring(1);
		    }
		}
		return (false);

	    case '[':
		if ((p = rangematch (p, n.charAt(0))) == null)
		    return false;
		break;

	    default:
		break;
	    }
	    // the current name character has been consumed
	    n = n.substring(1);
	}
	return (true);
    }

    private int strspn(String p, String s)
    {
	int plen = p.length();
	int cnt;
	for (cnt = 0; cnt < plen; ++cnt) {
	    if (s.indexOf(p.charAt(cnt)) >= 0)
		continue;
	    break;
	}
	return cnt;
    }

    private int strcspn(String p, String s)
    {
	int plen = p.length();
	int cnt;
	for (cnt = 0; cnt < plen; ++cnt) {
	    if (s.indexOf(p.charAt(cnt)) < 0)
		continue;
	    break;
	}
	return cnt;
    }
    
    /**
     * Returns the entries of one directory that match one path component, each prefixed with path,
     * or null if none match. The list is built in reverse, and glob sorts it at the end.
     */
    private Filelist dmatch (String path, String[] ent, String pattern)
    {
	Filelist ret = null;
	
	// Components without wildcards are compared by plain equality.
	boolean spec = strcspn (pattern, "*[?") < pattern.length();

	/* . and .. are only considered when the pattern starts with a dot */
	if (pattern.charAt(0) == '.') {
	    if (spec ? match (pattern, ".") : pattern.equals (".")) {
		ret = new Filelist (path + ".");
		ret.next = null;
	    }
	    if (spec ? match (pattern, "..") : pattern.equals ("..")) {
		Filelist fl = new Filelist (path + "..");
		fl.next = ret;
		ret = fl;
	    }
	}

	for (int i = 0; i < ent.length; i++) {
	    if (pattern.charAt(0) != '.' && ent[i].charAt(0) == '.') {
		// Skip dot entries unless the pattern starts with a dot
		continue;
	    }

	    if (spec ? match (pattern, ent[i]) : pattern.equals (ent[i])) {
		Filelist fl = new Filelist (path + ent[i]);
		fl.next = ret;
		ret = fl;
	    }
	}
	return ret;
    }

    abstract String[] dirlist (String path);

  /**
   * glob performs a file glob style search and returns an array 
   * of all matching filenames.
   */
  public String[] glob (String pattern)
  {
    StringTokenizer tok = new StringTokenizer (pattern, "/");
    Filelist list = pattern.charAt (0) == '/' ? new Filelist ("/") : new Filelist (".");

    while (tok.hasMoreTokens()) {
	String comp = tok.nextToken();
	Filelist newList = null;
	/* Test if each element in the old list matches the given component. */
	for (Filelist p = list; p != null; p = p.next) {
	    Filelist fl;
	    // "/" is kept as is, "." becomes an empty prefix, and any other directory gets a trailing
	    // '/'.
	    String path = p.name.equals ("/") ? p.name : (p.name.equals (".") ? "" : (p.name + '/'));
	    String[] dl = dirlist (p.name);
	    fl = dmatch (path, dl, comp);
	    if (fl != null) {
		fl.append (newList);
		newList = fl;
	    }
	}
	list = newList;
    }
    if (list == null) return null;
    return list.sort();
  }
}
