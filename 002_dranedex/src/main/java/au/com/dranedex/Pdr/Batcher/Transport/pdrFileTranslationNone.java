/*
 * Passes a fetched file through unchanged. It accepts every file, under the id NONE, and returns a
 * one-element list holding a clone of the file's details with its directory set to the working
 * directory.
 */
package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpFileInfo;

import java.util.ArrayList;
import java.util.List;

public class pdrFileTranslationNone
    extends pdrFileTranslationBase
    implements pdrFileTranslationInt
{
    @Override
    public String getId()
    {
        return "NONE";
    }

    @Override
    public boolean acceptFile(FtpFileInfo info)
    {
        return true;
    }

    @Override
    public List<FtpFileInfo> translateFile(FtpFileInfo fileInfo, String workingDir, int threadId)
            throws Exception
    {
        List<FtpFileInfo> files = new ArrayList<FtpFileInfo>();
        FtpFileInfo newFile = fileInfo.clone();
        newFile.setDirectory(workingDir);
        files.add(newFile);
        return files;
    }

}
