package au.com.dranedex.Util;

import java.io.File;
import java.util.Comparator;

class fileNameComparator implements Comparator {
	@Override
	public int compare(Object file1, Object file2) {
	    int returnVal=0;
	    
	    File f1 = (File)file1;
	    File f2 = (File)file2;
	    
	    //Keep the files first and the directories after, each ordered by name
	    returnVal = (new Boolean(f1.isDirectory())).compareTo(new Boolean(f2.isDirectory()));
		if (returnVal==0) {
			//Both are same type (both folders, or both files)
			returnVal = f1.getName().compareTo(f2.getName());
		}
	    
	    return returnVal;			
	}
}
