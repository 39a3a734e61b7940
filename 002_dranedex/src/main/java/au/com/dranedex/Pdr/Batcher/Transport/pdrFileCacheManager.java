package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.FileLockWrapper;
import au.com.dranedex.Util.FtpFileInfo;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Title: pdrFileCacheManager
 * </p>
 * <p>
 * Description: Manages the persistent file tracking state for data sources.
 * This is used to identify files in polled directory lists which should or
 * should not be processed.
 * </p>
 */
public class pdrFileCacheManager {

	private static Logger logger = LoggerFactory.getLogger(pdrFileCacheManager.class);

	/** Nested map of all source file lists for current data sources */
	private Map<String, pdrSourceCache> itsSourceCache = new ConcurrentHashMap<String, pdrSourceCache>();
	
	/** Source file indicating state on disk */
	private String itsCacheStateFile;
	
	/** File lock object for saving state changes to disk file */
	private FileLockWrapper itsLockFile;

	/**
	 * Constructor used for initialising singleton instance like class
	 */
	private pdrFileCacheManager() {
		
		itsCacheStateFile = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_file_manager_cache", "file_manager_cache_state.txt");

		itsSourceCache = loadCacheFromFile();
		
	}

	private static class SingletonHolder {
		private static pdrFileCacheManager instance = new pdrFileCacheManager();
	}

	/**
	 * Get singleton instance of this class
	 * @return pdrFileCacheManager instance
	 */
	public static pdrFileCacheManager getInstance() {
		return SingletonHolder.instance;
	}
	
	// Extract the directory cache structure for a data source and directory ID. If no directory exists then it will be created
	private synchronized pdrDirectoryCache getDirectoryCache(String DataSourceId, String Directory) {
		pdrSourceCache psc = itsSourceCache.get(DataSourceId);
		if (psc == null) {
			psc = new pdrSourceCache();
			itsSourceCache.put(DataSourceId, psc);
		}
		
		pdrDirectoryCache pdc = psc.DirList.get(Directory);
		if (pdc == null) {
			pdc = new pdrDirectoryCache();
			psc.DirList.put(Directory, pdc);
		}
		
		return pdc;
		
	}
	
	/**
	 * Process a directory list for a data source and remove any files from the list which have already been processed and are still at the same date.
	 * Optionally also remove any files from the cache list which are no longer in the polled list.
	 * 
	 * @param DataSourceId Data source identifier
	 * @param Directory Directory ID used when caching the file details
	 * @param FileList List of files for the directory
	 * @param AlreadyProcessedRemove Indicates whether cache entries for files no longer in the list should be removed
	 * @return New files to be processed
	 */
	public List<FtpFileInfo> processDirectoryList(String DataSourceId, String Directory, List<FtpFileInfo> FileList, boolean AlreadyProcessedRemove) {

		pdrDirectoryCache pdc = this.getDirectoryCache(DataSourceId, Directory);
		List<FtpFileInfo> newFiles = new ArrayList<FtpFileInfo>();

		// Add all files which are not in the cache or are newer than the cached date to the list to be processed
		for (FtpFileInfo fileInfo: FileList) {
			
			Date cachedFileDate = pdc.FileList.get(fileInfo.getFilename());
			if (!pdc.FileList.containsKey(fileInfo.getFilename())) {
				newFiles.add(fileInfo);
			} else {
				if (fileInfo.getModifiedDate() != null && cachedFileDate != null && fileInfo.getModifiedDate().after(cachedFileDate)) {
					newFiles.add(fileInfo);
				}
			}
		}
		
		if (AlreadyProcessedRemove) {
			// Remove any files from the cache list where no longer on the polled list
			Map<String, FtpFileInfo> workingFileList = new HashMap<String, FtpFileInfo>();
			for (FtpFileInfo fileInfo: FileList) {
				workingFileList.put(fileInfo.getFilename(), fileInfo);
			}
			
			List<String> filesToBeRemoved = new ArrayList<String>();
					
			for (String fileName: pdc.FileList.keySet()) {
				if (!workingFileList.containsKey(fileName)) {
					filesToBeRemoved.add(fileName);
				}
			}
			
			for(String removeFilename: filesToBeRemoved) {
				pdc.FileList.remove(removeFilename);
			}
		}

		return newFiles;
		
	}
	
	/**
	 * Mark a file as having been processed by updating the file cache information. This needs to be saved by calling saveCacheToFile to update the
	 * permanent disk version
	 * 
	 * @param DataSourceId Data Source Identifier
	 * @param Directory Directory ID used when caching the file details
	 * @param File File to be marked as processed including its last modified date
	 */
	public void processedFile(String DataSourceId, String Directory, FtpFileInfo File) {
		
		pdrDirectoryCache pdc = this.getDirectoryCache(DataSourceId, Directory);
		pdc.FileList.put(File.getFilename(), File.getModifiedDate());
		
	}
	
	// Load the file cache from a file 
	private Map<String, pdrSourceCache> loadCacheFromFile() {
		Map<String, pdrSourceCache> sourceCache = new ConcurrentHashMap<String, pdrSourceCache>();
		
		itsLockFile = new FileLockWrapper();
		if (itsLockFile.setFileLock(itsCacheStateFile, true)) {
			// If load succeeds then cache file is in a legal format
			try {
				sourceCache = JsonUtilities.fromJson(itsLockFile.readFile(),new TypeToken<Map<String, pdrSourceCache>>() {}.getType());
				int dataSources = 0;
				int dirCount = 0;
				int fileCount = 0;
				if (sourceCache != null) {
					dataSources = sourceCache.size();
					for (pdrSourceCache sc: sourceCache.values()) {
						if (sc.DirList != null) {
							for (pdrDirectoryCache dc: sc.DirList.values()) {
								dirCount++;
								if (dc.FileList != null) {
									fileCount += dc.FileList.size();
								}
							}
						}
					}
				}
				
				Util_Logger.info(logger, "Loaded file cache state from " + itsCacheStateFile + ", detected " + dataSources + " data sources, " + dirCount + " directories, " + fileCount + " files");
			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger,
						"Error loading cache state from file " + itsCacheStateFile + ": " + e.getMessage(), e);
				// If load fails then we will reset the cache file and handle this as a soft error, add warning to the logs
				Util_Logger.warning(logger,
						"Detected invalid or missing cache file " + itsCacheStateFile + ", resetting state");
			}
		} else {
			Util_Logger.errorNoRaise(logger, "Error opening " + itsCacheStateFile + " as it is being used by another batcher instance. Configure property batcher_file_manager_cache to a unique filename");
		}

		// If no cache file could be read, we will initialise an empty cache meaning that all files will be
		// reprocessed
		if (sourceCache == null) {
			sourceCache = new ConcurrentHashMap<String, pdrSourceCache>();
		}
		
		return sourceCache;
	}
	
	/**
	 * Update the state cache file to match the current state
	 */
	public void saveCacheToFile() {
		
		if (itsLockFile != null) {
			try {
				String jsonState = JsonUtilities.toJson(itsSourceCache);
				itsLockFile.updateLockFile(jsonState);
			} catch (Exception e) {
				Util_Logger.errorNoRaise(logger,
						"File cache manager save failed: " + e.getMessage(), e);
			}
		}
	}
	
}
