/*
 * Builds a status tree. The public constructor makes a group with an empty child list, and addItem
 * appends either a group or a leaf that holds a name and a text value; long values are stored as
 * their decimal text.
 */
package au.com.dranedex.Util;

import java.util.ArrayList;
import java.util.List;

//Status report entry: a group holds a list of items, a leaf holds a value
public class threadMonitorStatusItem {
  private String Name;
  private String Value;
  private List<threadMonitorStatusItem> StatusList;

  public threadMonitorStatusItem(String name) {
    Name = name;
    StatusList = new ArrayList<threadMonitorStatusItem>();
  }

  /**
   * Leaves get no child list, so getStatusList returns null for them and calling addItem on a leaf
   * throws NullPointerException.
   */
  private threadMonitorStatusItem(String name, String value) {
    Name = name;
    Value = value;
  }

  public void addItem(threadMonitorStatusItem item) {
    StatusList.add(item);
  }

  public void addItem(String name, String value) {
    StatusList.add(new threadMonitorStatusItem(name, value));
  }

  public void addItem(String name, long value) {
    addItem(name, Long.toString(value));
  }

  public String getName() {
    return Name;
  }

  public String getValue() {
    return Value;
  }

  public List<threadMonitorStatusItem> getStatusList() {
    return StatusList;
  }
}
