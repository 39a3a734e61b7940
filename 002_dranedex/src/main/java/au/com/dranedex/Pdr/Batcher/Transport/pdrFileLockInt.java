package au.com.dranedex.Pdr.Batcher.Transport;

/**
 * Lock on a source file while it is processed
 */
public interface pdrFileLockInt {

	/** True when the file may be processed */
	boolean isValid();

	/** Safe to call twice */
	void release();
}
