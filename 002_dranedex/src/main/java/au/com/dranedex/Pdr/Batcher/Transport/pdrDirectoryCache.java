package au.com.dranedex.Pdr.Batcher.Transport;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * File cache state of one directory: modified date of each processed file
 */
public class pdrDirectoryCache {
	public Map<String, Date> FileList = new ConcurrentHashMap<String, Date>();
}
