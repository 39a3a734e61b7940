package au.com.dranedex.Util;

class ftpNameComparator implements FtpFileComparatorInt {

	@Override
	public int compare(Object file1, Object file2) {
	    int returnVal=0;
	    
	    FtpFileInfo f1 = (FtpFileInfo)file1;
	    FtpFileInfo f2 = (FtpFileInfo)file2;
	    
	    //Keep the files first and the directories after, each ordered by name
	    returnVal = (new Boolean(f1.isDirectory())).compareTo(new Boolean(f2.isDirectory()));
		if (returnVal==0) {
			//Both are same type (both folders, or both files)
			returnVal = f1.getFilename().compareTo(f2.getFilename());
		}
	    
	    return returnVal;			
	}

	@Override
	public boolean requiresTimestamp() {
		return false;
	}
}
