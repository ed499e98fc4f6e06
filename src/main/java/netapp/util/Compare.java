package netapp.util;

/**
 * Orders two objects for Sort: less than, equal to or greater than 0
 * as a comes before, with or after b.
 */
interface Compare
{
  int doCompare (Object a, Object b);
}
