package au.com.dranedex.Pdr.Batcher.Transport;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * File cache state of one data source: directory caches keyed by directory
 */
public class pdrSourceCache {
	public Map<String, pdrDirectoryCache> DirList = new ConcurrentHashMap<String, pdrDirectoryCache>();
}
