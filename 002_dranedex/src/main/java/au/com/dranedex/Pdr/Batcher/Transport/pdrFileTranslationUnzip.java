/*
 * Expands a zip archive held in the working directory and reports each extracted entry as its own
 * file record. Only names ending in .zip, in any case, are accepted. Each record is a clone of the
 * archive's details, given the entry's file name.
 */
package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.ZipUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class pdrFileTranslationUnzip
	extends pdrFileTranslationBase
	implements pdrFileTranslationInt
{
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationUnzip.class);

    @Override
     public String getId()
     {
         return "UNZIP";
     }

     @Override
     public boolean acceptFile(FtpFileInfo info)
     {
         return info.getFilename().toUpperCase().endsWith(".ZIP");
     }

	@Override
	public List<FtpFileInfo> translateFile(FtpFileInfo fileInfo, String workingDir, int threadId)
			throws Exception
	{
        List<FtpFileInfo> files = new ArrayList<FtpFileInfo>();
		for (String subFile : ZipUtilities.unzip(workingDir + "/" + fileInfo.getFilename(), true, workingDir))
		{
	        FtpFileInfo newFile = fileInfo.clone();
	        //Since we do not know the precise subfile information, just copy this
	        newFile.setDirectory(workingDir);
	        File subFileHandler = new File(subFile);
	        newFile.setFilename(subFileHandler.getName());
	        // The size is measured on disk after extraction; File.length gives 0 for a path that
	        // does not exist.
	        newFile.setSize(subFileHandler.length());
	        files.add(newFile);
		}
		return files;
	}

}
