package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Util.FileUtilities;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: pdrFileTranslationFileRename
 * </p>
 * <p>
 * Description: File rename implementation which allows for files to be renamed
 * on export from a source location. <br>
 * <br>
 * The "new" filename is set using the "NAME" parameter. This supports the following substitution patterns:
 * <li>{name} - Extract original filename without extension
 * <li>{ext} - Extract original file extension
 * <li>{date:FORMAT} - Extract current date/time in the given format.
 * </p>
 */
public class pdrFileTranslationFileRename extends pdrFileTranslationBase
		implements pdrFileTranslationInt {

	@SuppressWarnings("unused")
	private static Logger logger = LoggerFactory.getLogger(pdrFileTranslationFileRename.class);

	public pdrFileTranslationFileRename() {
	}

	/**
	 * ID by which file translation is accessed from configuration files
	 */
	@Override
	public String getId() {

		return "RENAME";
	}

	@Override
	public boolean acceptFile(FtpFileInfo File) {

		return true;
	}

	/**
	 * Based on a name pattern template, build the output filename
	 * 
	 * @return Output filename
	 */
	private String buildNewName(String NamePattern, FtpFileInfo File) {
		
		Matcher m = Pattern.compile("\\{(.+?)\\}").matcher(NamePattern);
		StringBuilder sb = new StringBuilder();
		int matchEnd = 0;

		while (m.find()) {
			String subst = m.group(1);
			String substVal = null;
			
			if (subst.equalsIgnoreCase("name")) {
				substVal = File.getName();
			} else if (subst.equalsIgnoreCase("ext")) {
				substVal = File.getExtension();
			} else if (subst.toLowerCase().startsWith("date:")) {
				// The format is everything after "date:", colons included
				substVal = Util.dateToStr(new Date(), subst.substring(5));
			}

			// Add everything between previous match point and this token. If no
			// substitution value found, just add the original token
			sb.append(NamePattern.substring(matchEnd, m.start()));
			if (substVal == null) {
				sb.append(m.group(0));
			} else {
				sb.append(substVal);
			}

			matchEnd = m.end();
		}

		// Anything left at the end add that too
		sb.append(NamePattern.substring(matchEnd, NamePattern.length()));

		return sb.toString();

	}

	@Override
	public List<FtpFileInfo> translateFile(FtpFileInfo SourceFile,
			String DestinationDir, int ThreadId) throws Exception {

		List<FtpFileInfo> destFiles = new ArrayList<FtpFileInfo>();

		String namePattern = null;

		if (this.hasParams()) {
			namePattern = getParam("NAME");
		}

		// Validate that we have a filename pattern
		if (Util.isBlank(namePattern)) {
			throw new Exception(
					"Missing parameter for file rename translation");
		}

		FtpFileInfo workingFile = SourceFile.clone();
		workingFile.setDirectory(DestinationDir);

		String newFilename = buildNewName(namePattern, SourceFile);

		// Rename the file in the processing folder so posted data is renamed too
		FileUtilities.renameFile(workingFile.getDirectory() + "/" + workingFile.getFilename(), workingFile.getDirectory() + "/" + newFilename);
		
		workingFile.setFilename(newFilename);
		
		destFiles.add(workingFile);

		return destFiles;
	}

}
