package au.com.dranedex.Pdr.Batcher.API;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON shape of the settings of one thread.
 */
class ConfigSet
{
	public List<ConfigItem> properties = new ArrayList<ConfigItem>();
}
