package netapp.daemons.appstats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * MibAliases allows translation of a MIB OID into another string.
 *
 * The file used to establish the mapping is a series of lines of form:
 * <OidOrOther>=<AliasValue>
 *
 */
public class MibAliases {
    /**
     * Lines are split on '='. Adjacent '=' characters are collapsed, and a value ends at the next
     * '='. Lines without a value are skipped, spaces are not trimmed, and a later duplicate key
     * replaces the earlier one.
     */
    public MibAliases(String fname) throws IOException {
        File f = new File(fname);
        if (!f.exists()) throw new IOException("MibAliases, can't find "+fname);
        BufferedReader itable = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
        String in;
        while ((in = itable.readLine()) != null) {
            StringTokenizer t = new StringTokenizer(in,"=");
            String key = t.hasMoreTokens() ? t.nextToken() : null;
            String val = t.hasMoreTokens() ? t.nextToken() : null;
            if (val != null) {
                _table.put(key,val);
            }
        }
        itable.close();
    }
    private Hashtable _table = new Hashtable();
    /**
     * Returns a string which corresponds to the supplied string.
     *
     * @param key is the string to be looked up.  In general it will be an OID but could be any string.
     * @return String If the key is found in the MibAliases, the value corresponding to the key (AliasValue) is
     * returned.  Otherwise null is returned.
     */
    public String get(String key) {
        return (String)_table.get(key);
    }
}
