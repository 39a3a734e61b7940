package au.com.dranedex.Pdr.Batcher.API;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON shape of the thread list.
 */
class appThreads
{
	public List<appThread> threads = new ArrayList<appThread>();
}
