/*
 * Compresses one file from the working directory into a new archive beside it and returns a single
 * record for that archive. Names already ending in .zip, in any case, are refused. The archive is
 * named from getName() plus .zip, so a name of report gives report.zip. The record is a clone of
 * the source's details with that name and the archive's size on disk.
 */
package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.ZipUtilities;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class pdrFileTranslationZip
    extends pdrFileTranslationBase
    implements pdrFileTranslationInt
{
    @Override
     public String getId()
     {
         return "ZIP";
     }

     @Override
     public boolean acceptFile(FtpFileInfo info)
     {
         return !info.getFilename().toUpperCase().endsWith(".ZIP");
     }

     @Override
     public List<FtpFileInfo> translateFile(FtpFileInfo fileInfo, String workingDir, int threadId)
             throws Exception
     {
        List<FtpFileInfo> files = new ArrayList<FtpFileInfo>();
        String zipFilePath = workingDir + "/" + fileInfo.getFilename();
        String newName = fileInfo.getName() + ".zip";
        String newPath = workingDir + "/" + newName;
        ZipUtilities.zip(newPath, zipFilePath, true);
        FtpFileInfo newFile = fileInfo.clone();
        //Since we do not know the precise subfile information, just copy this
        newFile.setDirectory(workingDir);
        newFile.setFilename(newName);
        newFile.setSize(new File(newPath).length());
        files.add(newFile);
         return files;
     }

}
