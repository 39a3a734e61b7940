package au.com.dranedex.Util;

//Process order of listed files: NAME (also the default), NEWEST or OLDEST
public class FtpFileComparatorManager {
	public static FtpFileComparatorInt getComparator(String order) {
		if ("NEWEST".equalsIgnoreCase(order)) return new ftpNewestComparator();
		if ("OLDEST".equalsIgnoreCase(order)) return new ftpOldestComparator();
		return new ftpNameComparator();
	}
}
