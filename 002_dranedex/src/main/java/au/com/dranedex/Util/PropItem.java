/*
 * A name and value pair held in public fields.
 */
package au.com.dranedex.Util;

public class PropItem {
	public String Name;
	public String Value;
}
