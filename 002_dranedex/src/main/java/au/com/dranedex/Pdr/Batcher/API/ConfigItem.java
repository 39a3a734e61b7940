package au.com.dranedex.Pdr.Batcher.API;

/**
 * JSON shape of one setting.
 */
class ConfigItem
{
	public String Name;
	public String Value;
}
