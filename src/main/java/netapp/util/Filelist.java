/*
 * Singly linked list of names, chained node to node, read out as an array or as a sorted,
 * newline-joined string.
 */
package netapp.util;


class Filelist
{
  public String name;
  public Filelist next;

  public Filelist (String name)
  {
    this.name = name;
    this.next = null;
  }

  public void append (Filelist additions)
  {
    Filelist p = this;
    while (p.next != null) p = p.next;
    // A null additions leaves the list as it was.
    p.next = additions;
  }

  public String[] sort()
  {
    String[] elems = toArray();
    Sort.quicksort (elems, new Strcmp());
    return elems;
  }

  public String[] toArray()
  {
    // Counts the nodes first, then copies the names in list order.
    int n = 0;
    Filelist p = this;
    while (p != null) {
	p = p.next;
	n++;
    }
    String[] elems = new String[n];
    p = this;
    for (int i = 0; i < n; i++) {
	elems[i] = p.name;
	p = p.next;
    }
    return elems;
  }

  public String toString()
  {
    // The list holds at least this node, so elems[0] always exists.
    String[] elems = sort();
    String ret = "";
    int n = elems.length - 1;
    for (int i = n; i > 0; i--) ret = '\n' + elems[i] + ret;
    return elems[0] + ret;
  }
}
