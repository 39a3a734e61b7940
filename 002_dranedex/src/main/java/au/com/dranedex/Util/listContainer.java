package au.com.dranedex.Util;

import java.util.List;

//JSON wrapper of a list
public class listContainer<T> {
  public List<T> list;
}
