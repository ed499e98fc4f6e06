package netapp.util;

import sun.misc.Compare;

class Entcmp implements Compare
{
  public int doCompare (Object a, Object b)
  {
    return ((Ent)a).id - ((Ent)b).id;
  }
}
