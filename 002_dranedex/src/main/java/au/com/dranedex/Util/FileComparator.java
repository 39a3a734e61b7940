package au.com.dranedex.Util;

import java.util.Comparator;

//Orders java.io.File arrays: OLDEST, NEWEST or NAME (the default)
public class FileComparator {
  public static Comparator getComparator(String order) {
    if ("OLDEST".equalsIgnoreCase(order)) return new fileOldestComparator();
    if ("NEWEST".equalsIgnoreCase(order)) return new fileNewestComparator();
    return new fileNameComparator();
  }
}
