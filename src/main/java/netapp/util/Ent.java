package netapp.util;

import java.util.Vector;


/**
 * Ent pairs a name with a numeric id and supports lookup by id.
 */
class Ent
{
    String name;
    int id;

    Ent (String name, int id)
    {
        this.name = name;
        this.id = id;
    }

    /**
     * Returns the entries in ascending id order, which byid relies on.
     */
    public static Ent[] sort (Vector v)
    {
        Ent[] elems = new Ent[v.size()];
        v.copyInto (elems);
        Sort.quicksort (elems, new Entcmp());
        return elems;
    }

    /**
     * Binary search. maps must be sorted by ascending id. If the id is absent, the id itself is
     * returned as a decimal string.
     */
    public static String byid (Ent maps[], int id)
    {
        int left = 0;
        int right = maps.length;

        while (left < right) {
            // Calculate midpoint (rounding down)
            int mid = (left + right) / 2;
            // Check if the id matches
            Ent m = maps[mid];
            if (m.id == id) {
                // Now find the first occurance in case there are dups
                while (mid > 0) {
                    Ent m2 = maps[mid - 1];
                    if (m2.id != id) break;
                    mid--;
                    m = m2;
                }
                return (m.name);
            // Check if it maps above mid
            } else if (m.id > id) {
                right = mid;
            // Check if it maps below mid
            } else {
                left = mid + 1;
            }
        }
        return (String.valueOf (id));
    }
}
