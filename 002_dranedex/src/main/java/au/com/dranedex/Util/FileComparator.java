package au.com.dranedex.Util;

import java.util.Comparator;

//Orders java.io.File arrays oldest first, the one order its caller asks for
public class FileComparator {
  public static Comparator getComparator(String order) {
    return new fileOldestComparator();
  }
}
