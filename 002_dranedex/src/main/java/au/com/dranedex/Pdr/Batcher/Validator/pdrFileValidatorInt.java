package au.com.dranedex.Pdr.Batcher.Validator;

import java.io.File;

/**
 * Checks that a downloaded file is complete. Implementations need a public no-argument constructor.
 */
public interface pdrFileValidatorInt
{
	/** File extensions (without the dot) this validator checks */
	String[] acceptFileTypes();

	/** True when the file is complete */
	boolean validate(File file) throws Exception;
}
