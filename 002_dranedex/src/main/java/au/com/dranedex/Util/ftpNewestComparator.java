package au.com.dranedex.Util;

import java.util.Date;

class ftpNewestComparator implements FtpFileComparatorInt {

	@Override
	public int compare(Object file1, Object file2) {
	    int returnVal=0;
	    
	    FtpFileInfo f1 = (FtpFileInfo)file1;
	    FtpFileInfo f2 = (FtpFileInfo)file2;
	    
	    //Keep the files first and the directories after, each with the newest first
	    returnVal = (new Boolean(f1.isDirectory())).compareTo(new Boolean(f2.isDirectory()));
		if (returnVal==0) {
			//Both are same type (both folders, or both files)			
			Date d1= f1.getModifiedDate();
			Date d2= f2.getModifiedDate();
			
			returnVal = d2.compareTo(d1);
		}
	    
	    return returnVal;			
	}

	@Override
	public boolean requiresTimestamp() {
		return true;
	}
}
