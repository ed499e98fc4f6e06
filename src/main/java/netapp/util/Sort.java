package netapp.util;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Sorts an array in place in the order a Compare gives.
 */
class Sort
{
  public static void quicksort (Object[] arr, final Compare c)
  {
    Arrays.sort (arr, new Comparator() {
      public int compare (Object a, Object b)
      {
        return c.doCompare (a, b);
      }
    });
  }
}
