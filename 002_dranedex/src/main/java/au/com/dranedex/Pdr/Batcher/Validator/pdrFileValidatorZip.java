package au.com.dranedex.Pdr.Batcher.Validator;

import java.io.File;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A downloaded zip file must open and every entry must read back with a valid CRC.
 */
public class pdrFileValidatorZip implements pdrFileValidatorInt
{
	@Override
	public String[] acceptFileTypes()
	{
		return new String[] { "ZIP" };
	}

	@Override
	public boolean validate(File file)
	{
		byte[] buffer = new byte[8192];
		try (ZipFile zip = new ZipFile(file))
		{
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements())
			{
				try (InputStream in = zip.getInputStream(entries.nextElement()))
				{
					while (in.read(buffer) >= 0)
					{
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
