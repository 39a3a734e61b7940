package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FtpFileInfo;

import java.util.List;

/**
 * <p>
 * Title: pdrFileTranslationInt
 * </p>
 * <p>
 * Description: Interface implemented when providing file translation
 * functionality. A translation function implements some logic which converts
 * files and output filenames before they are sent to an output data source.
 * </p>
 */
public interface pdrFileTranslationInt {

	/**
	 * @return Unique identifier for this translation object
	 */
	public String getId();

	/**
	 * Translation function can be used to reject some files and allow others to
	 * be processed.
	 * 
	 * @param SourceFile
	 *            Name of the file in the source location including extension
	 * @return True if the file should be processed, false otherwise
	 */
	public boolean acceptFile(FtpFileInfo SourceFile);

	/**
	 * Set a configuration parameter for the implementation. Arguments take the
	 * form Name=Value.
	 * 
	 * @param Name
	 *            Parameter name
	 * @param Value
	 *            Parameter value
	 */
	public void setParam(String Name, String Value);

	/**
	 * Extract files from the source file. This is used to "transform" the file
	 * before it is published to the destination data source.
	 * 
	 * @param SourceFile
	 *            Name of the file in the source location including extension
	 * @param DestinationDir
	 *            Location of the file extraction where processing will take
	 *            place
	 * @param ThreadId
	 *            Id of the batcher thread (the N of batcher_thread_N_ keys)
	 * @return File to be posted to the output location. These may be the same
	 *         files as will be published externally, or temporary files which
	 *         are used to create an output file within this translator's
	 *         processing
	 * @throws Exception
	 *             Indicates that the input could not be processed
	 */
	public List<FtpFileInfo> translateFile(FtpFileInfo SourceFile,
			String DestinationDir, int ThreadId) throws Exception;

}
