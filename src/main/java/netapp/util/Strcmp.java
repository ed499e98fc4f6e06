package netapp.util;

/**
 * Orders Strings as strcmp does.
 */
class Strcmp implements Compare
{
  public int doCompare (Object a, Object b)
  {
    return ((String)a).compareTo ((String)b);
  }
}
