/*
 * Orders File objects by last-modified time: ascending for OLDEST_FIRST and descending for any
 * other order value. Pairs of other Comparable objects fall back to their natural order.
 */
package au.com.dranedex.Util;

import java.io.File;
import java.util.Comparator;

public class LastModifiedComparator implements Comparator 
{ public static final int OLDEST_FIRST = 1;
  public static final int NEWEST_FIRST = 2;

  private int order;

  public LastModifiedComparator()
  { order = OLDEST_FIRST; }

  public LastModifiedComparator(int order)
  { this.order = order; }

  @Override
  public int compare(Object o1, Object o2) 
  { if((o1 instanceof File) && (o2 instanceof File)) 
    { long st1 = ((File) o1).lastModified(); 
      long st2 = ((File) o2).lastModified();
      // Equal timestamps give 0, so a stable sort keeps such files in their input order.
      if(st1<st2) 
      { return (order==OLDEST_FIRST) ? -1 : 1; }
      else if(st1>st2) 
      { return (order==OLDEST_FIRST) ? 1 : -1; }
      else 
      { return 0; }
    } 
    else if((o1 instanceof Comparable) && (o2 instanceof Comparable)) 
    { return ((Comparable)o1).compareTo((Comparable)o2);  }
    
    //-- do nothing, should not get here
    return  -1;
  }
  
  /**
   * Any two instances are equal, whichever order each was built with.
   */
  @Override
  public boolean equals(Object obj) 
  { if(obj instanceof LastModifiedComparator)
    { return true; }
    return false; 
  }
}
