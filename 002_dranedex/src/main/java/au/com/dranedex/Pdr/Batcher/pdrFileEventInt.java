package au.com.dranedex.Pdr.Batcher;

/**
 * Events raised for each processed file. The class named by batcher_event_class implements it and
 * needs a public no-argument constructor.
 */
public interface pdrFileEventInt
{
	/** A source file was processed */
	void fileProcess(String sourceFilename) throws Exception;

	/** A source file was delivered to one destination directory */
	void fileProcessToTarget(String sourceFilename, String targetDir) throws Exception;
}
