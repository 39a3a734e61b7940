package au.com.dranedex.Util;

import java.util.Comparator;

//Orders FtpFileInfo entries
@SuppressWarnings("rawtypes")
public interface FtpFileComparatorInt extends Comparator {
	//true when the order reads the modified dates
	public boolean requiresTimestamp();
}
