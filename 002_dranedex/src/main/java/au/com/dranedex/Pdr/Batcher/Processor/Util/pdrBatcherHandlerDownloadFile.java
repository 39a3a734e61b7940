package au.com.dranedex.Pdr.Batcher.Processor.Util;

import au.com.dranedex.Pdr.Batcher.Transport.pdrConnectionInt;
import au.com.dranedex.Pdr.Batcher.Transport.pdrFileTranslationInt;
import au.com.dranedex.Pdr.Batcher.Validator.pdrFileValidatorFactory;
import au.com.dranedex.Pdr.Batcher.Validator.pdrFileValidatorInt;
import au.com.dranedex.Util.ApplicationException;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util_Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a source file into the holding directory, checks it and runs the thread's translators on it.
 */
public class pdrBatcherHandlerDownloadFile
{
	private static Logger logger = LoggerFactory.getLogger(pdrBatcherHandlerDownloadFile.class);

	private String itsHoldingDir;
	private boolean itsCheckFileIntegrity;

	public pdrBatcherHandlerDownloadFile(String holdingDir, boolean checkFileIntegrity)
	{
		itsHoldingDir = holdingDir;
		itsCheckFileIntegrity = checkFileIntegrity;
	}

	/**
	 * @return the local copy in the holding directory, or null when it fails its check (the source stays)
	 */
	public FtpFileInfo getSourceFile(pdrConnectionInt source, String remoteDir, FtpFileInfo file,
			List<pdrFileTranslationInt> translators, int threadId) throws ApplicationException
	{
		FtpFileInfo localFile = file.clone();
		try
		{
			Date modifiedDate = source.getFile(remoteDir, itsHoldingDir, file.getFilename(), file.getModifiedDate());
			File local = new File(itsHoldingDir, file.getFilename());
			localFile.setDirectory(itsHoldingDir);
			localFile.setSize(local.length());
			localFile.setModifiedDate((modifiedDate != null) ? modifiedDate : new Date(local.lastModified()), file.getModifiedDateExact());

			if (itsCheckFileIntegrity && !checkFile(file, localFile, local))
			{
				return null;
			}
		}
		catch (Exception e)
		{
			Util_Logger.error(logger, "Error downloading " + file.getFilename() + " in thread " + threadId + ": " + e.getMessage(), e);
		}
		return localFile;
	}

	private boolean checkFile(FtpFileInfo listed, FtpFileInfo localFile, File local) throws Exception
	{
		if (listed.getSize() > 0 && listed.getSize() != localFile.getSize())
		{
			Util_Logger.warning(logger, "Detected incomplete download of " + listed.getFilename() + ", " + localFile.getSize() + " of " + listed.getSize() + " bytes");
			return false;
		}
		pdrFileValidatorInt validator = pdrFileValidatorFactory.getInstance().getValidator(listed.getExtension());
		if (validator != null && !validator.validate(local))
		{
			Util_Logger.warning(logger, "Detected invalid file " + listed.getFilename() + ", leaving it for a later poll");
			return false;
		}
		return true;
	}

	/**
	 * Runs the translators in order, each on the files the previous one produced
	 * @return the files to deliver (empty when a translator set the file aside), or null on failure
	 */
	public List<FtpFileInfo> transformSourceFile(FtpFileInfo file, List<pdrFileTranslationInt> translators, int threadId)
			throws ApplicationException
	{
		List<FtpFileInfo> files = new ArrayList<FtpFileInfo>();
		files.add(file);
		// A file that was not downloaded is delivered as it is
		if (translators == null || !new File(itsHoldingDir).getAbsoluteFile().equals(new File(file.getDirectory()).getAbsoluteFile()))
		{
			return files;
		}
		try
		{
			for (pdrFileTranslationInt translator : translators)
			{
				List<FtpFileInfo> translated = new ArrayList<FtpFileInfo>();
				for (FtpFileInfo current : files)
				{
					if (translator.acceptFile(current))
					{
						translated.addAll(translator.translateFile(current, itsHoldingDir, threadId));
					}
					else
					{
						translated.add(current);
					}
				}
				files = translated;
			}
		}
		catch (Exception e)
		{
			Util_Logger.errorNoRaise(logger, "Error translating " + file.getFilename() + " in thread " + threadId + ": " + e.getMessage(), e);
			return null;
		}
		return files;
	}
}
