/*
 * Orders Ent objects by ascending id for Sort.quicksort.
 */
package netapp.util;


class Entcmp implements Compare
{
  public int doCompare (Object a, Object b)
  {
    return ((Ent)a).id - ((Ent)b).id;
  }
}
