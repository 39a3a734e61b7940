/*
 * A list of name and value pairs, empty when created.
 */
package au.com.dranedex.Util;

import java.util.ArrayList;
import java.util.List;

public class PropItemCollection {
	public List<PropItem> properties = new ArrayList<PropItem>();
}
