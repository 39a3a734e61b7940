/*
 * A match flag together with a map of named parameters.
 */
package au.com.dranedex.Util;

import java.util.HashMap;
import java.util.Map;

public class WebExecutionParams {
	public boolean Matches;
	public Map<String, String> Params = new HashMap<String, String>();
}
