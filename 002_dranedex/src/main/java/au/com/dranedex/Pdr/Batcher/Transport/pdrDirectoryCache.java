package au.com.dranedex.Pdr.Batcher.Transport;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * File cache state of one directory: modified date of each processed file (null where the listing gives none)
 */
public class pdrDirectoryCache {
	public Map<String, Date> FileList = Collections.synchronizedMap(new HashMap<String, Date>());
}
