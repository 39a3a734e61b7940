/*
 * Extracts zip archives into a directory and builds archives from lists of files. unzip walks the
 * entries and hands each one to getEntry. getEntry works out the target path, refuses a path
 * outside the destination unless names are being flattened, and copies the bytes. unzip returns
 * the paths written. zip writes each listed file as one entry and can delete the sources
 * afterwards.
 */
package au.com.dranedex.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZipUtilities {

private static Logger logger = LoggerFactory.getLogger(ZipUtilities.class);
/**
 * The value InputStream.read returns at end of stream.
 */
public static final int EOF = -1;

public static List<String> unzip(String zipFile, boolean storeOnFilenameOnly, String destinationDir) throws ApplicationException {     	
	List<String> unzippedFiles = new ArrayList<String>();
	try (ZipFile z = new ZipFile(zipFile)) {
		Enumeration<? extends ZipEntry> entries = z.entries();
		while( entries.hasMoreElements() ) {
			ZipEntry entry = entries.nextElement();          
			String file = getEntry( z,  entry,storeOnFilenameOnly,destinationDir); 
			if (Util.isBlank(file)==false) {
				unzippedFiles.add(file);
			}
		}
	}catch(Exception ee) {
		// Errors are logged, and the files extracted before the failure are still returned.
		Util_Logger.error(logger, "Error processing zip file " + zipFile + ": " + ee.getMessage(), ee);
	}
	
	return unzippedFiles;
}

private static String getEntry(ZipFile z, ZipEntry zipEntry, boolean storeOnFilenameOnly, String destinationDir) throws ApplicationException {     
	String filename = null;
	
	try {
		File entryFile = new File(zipEntry.getName());
		// Flattening keeps only the last name element, so entry a/b/c.txt with destination out
		// becomes out/c.txt, and entries with the same base name overwrite one another.
		if (storeOnFilenameOnly) {
			if (Util.isBlank(destinationDir)) {
				entryFile = new File(entryFile.getName());
			}else {
				entryFile = new File(Util.getFileUrl(destinationDir + File.separator + entryFile.getName())); 
			}
		}else if (Util.isBlank(destinationDir)==false) {
			entryFile = new File(destinationDir, zipEntry.getName());
		}
		
		// With no destination the current directory is the base; flattened paths skip this check
		// because getName has already removed any directory parts.
		if (storeOnFilenameOnly==false && isWithinDirectory(new File(Util.isBlank(destinationDir) ? "." : destinationDir), entryFile)==false) {
			Util_Logger.errorNoRaise(logger, "Zip entry " + zipEntry.getName() + " resolves outside the extraction directory, skipping");
			return null;
		}
		
		// Directory entries leave filename null, so unzip leaves them out of its result.
		if( zipEntry.isDirectory() ) {
			if (storeOnFilenameOnly==false) {
				//If we are storeing on filename only, we wont need the directory
				entryFile.mkdirs();	
			}            
		} else {
			filename = Util.getFileUrl(entryFile.getPath());
			
			final String directory = entryFile.getParent();
			if( directory != null ) {	                
				File dir = new File(Util.getFileUrl(directory));
				if (storeOnFilenameOnly==false) {
					//If we are storeing on filename only, we wont need the directory					
		            dir.mkdirs();
	            }
	        }
		
			try (InputStream in = new BufferedInputStream(z.getInputStream(zipEntry));
					BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(entryFile))) {
				int b;
				// Copies one byte at a time; the buffered streams keep this from being a system
				// call per byte.
				while ( (b = in.read()) != EOF ) {
					out.write((byte)b);
				}
			}
		}
	}catch( ZipException e ) {
		Util_Logger.error(logger, "Detected zip exception: " + e.getMessage(), e);
	}catch( java.io.IOException e ) {
		Util_Logger.error(logger, "Detected IO exception: " + e.getMessage(), e);
	}                
	return filename;
}

private static boolean isWithinDirectory(File baseDir, File file) throws IOException {
	final String base = baseDir.getCanonicalPath();
	final String path = file.getCanonicalPath();
	// The separator is appended before the prefix test so that /tmp/out2 is not taken as inside
	// /tmp/out; the base directory itself also counts as inside.
	return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
}

public static void zip(String zipFile, List<String> filenames, boolean deleteSourceFiles, boolean storeOnFilenameOnly) throws ApplicationException {
	byte[] buffer = new byte[1024];           	
	try{
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			//Set compression
			out.setLevel(Deflater.DEFAULT_COMPRESSION); 
			
			for (String filename : filenames) {
				
				try (FileInputStream in = new FileInputStream(filename)) {
					// Flattening stores only the file name; otherwise the path string exactly as
					// given becomes the entry name.
					ZipEntry ze= new ZipEntry(storeOnFilenameOnly?new File(filename).getName():filename);
					out.putNextEntry(ze);
					
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
					
					//Complete the entry
					out.closeEntry();
				}
			}
		}
		
		//Should we delete the source files
		if (deleteSourceFiles) {
			// Deletion runs only after the archive is closed, and any earlier exception skips it
			// by jumping to the catch below.
			for (String filename : filenames) {
				FileUtilities.deleteFile(filename);
			}
		}
	}catch(Exception e){
		Util_Logger.error(logger, "Detected zip exception: " + e.getMessage(), e);
	}
}

public static void zip(String zipFile, String filename, boolean deleteSourceFile) throws ApplicationException {
	List<String> filenames = new ArrayList<String>();
	filenames.add(filename);
	// The single-file form always stores the entry under its bare file name.
	zip(zipFile,filenames,deleteSourceFile,true);
}

}
