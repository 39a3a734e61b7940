package au.com.dranedex.Pdr.Batcher.Transport;

import au.com.dranedex.Pdr.Batcher.pdrBatcher;
import au.com.dranedex.Util.JsonUtilities;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.Util_Logger;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manages state for web aware directories
 *
 */
public class pdrFileWebManager
{
    private static Logger logger = LoggerFactory.getLogger(pdrFileWebManager.class);
    /**
     * Keyed by "dir:user:filePrefix" and holds the last file position seen for each area; loaded
     * once at construction and saved as JSON.
     */
    private Map<String, fileDetailWeb> itsDirCache;
    /**
     * Path of the JSON state file, from the batcher_web_manager_cache property; a relative default
     * resolves against the process working directory.
     */
    private String itsCacheStateFile = Util.getProperty(pdrBatcher.PROPERTIES_FILE, "batcher_web_manager_cache", "web_manager_cache_state.txt");

    private pdrFileWebManager()
    {
        itsDirCache = loadCacheFromFile();
    }

    /**
     * Holder idiom: the instance, and so the read of the state file, is created on the first call
     * to getInstance.
     */
    private static class SingletonHolder
    {
        private static pdrFileWebManager instance = new pdrFileWebManager();
    }

    public static pdrFileWebManager getInstance()
    {
        return SingletonHolder.instance;
    }
    
    private String getKey(String dir, String user, String filePrefix)
    {
        // For example, dir "/in", user "u1" and prefix "PDR" give the key "/in:u1:PDR".
        return dir + ":" + user + ":" + filePrefix;
    }

    private boolean isLater(String filename, Date updateDate, fileDetailWeb lastRec)
    {
        // With no stored position for this area, every file counts as new.
        if (lastRec==null)
        { // last rec is null, just add the file in
            return true;
        }
        else
        {
            return lastRec.isLater(filename, updateDate);
        }
    }
    
    /**
     * Check the file to see if it is valid according to the web manager
     * @param filename
     * @param updateDate
     * @return true if the file has not been processed yet according to the web manager
     */
    public boolean processFile(String dir, String user, String filePrefix, String filename, Date updateDate)
    {
        // Starts as false, so an exception during the check causes the file to be skipped rather
        // than processed.
        boolean valid=false;
        try
        {
            String key = this.getKey(dir, user, filePrefix);
            fileDetailWeb lastRec = itsDirCache.get(key);
            //Now check the file to see if is is valid, based on the pre-loaded latest position
            valid = isLater(filename, updateDate, lastRec);
        }
        catch (Exception x)
        {
            Util_Logger.warning(logger, "Error checking currency for processing file " + filename + ": " + x.getMessage(), x);
        }
        return valid;
    }

    /**
     * Only sets a position when the area has none; an existing position is never overwritten here.
     */
    public synchronized void setDefaultCachePosition(String dir, String user, String filePrefix, String filename, Date updateDate)
    {
        String key = this.getKey(dir, user, filePrefix);
        fileDetailWeb lastRec = itsDirCache.get(key);
        if (lastRec==null)
        {
            lastRec = new fileDetailWeb();
            lastRec.filenamesFromStr(filename);
            lastRec.modifiedDate = updateDate;
            synchronized (itsDirCache)
            {
                itsDirCache.put(key, lastRec);
                Util_Logger.info(logger, "Setting default cache position for " + key + " to " + filename + ", timestamp " + Util.dateToStr(updateDate,Util.FORMAT_DATETIME));
            }
        }
    }

    /**
     * Update the cache of details with the last update details
     * @param filename
     * @param updateDate
     */
    public synchronized void updateCache(String dir, String user, String filePrefix, String lastFilename, Date lastUpdateDate)
    {
        // A blank filename leaves both the cache and the state file untouched.
        if (!Util.isBlank(lastFilename))
        {
            synchronized (itsDirCache)
            {
                String key = this.getKey(dir, user, filePrefix);
                fileDetailWeb lastRec = new fileDetailWeb();
                lastRec.filenamesFromStr(lastFilename);
                lastRec.modifiedDate = lastUpdateDate;
    
                fileDetailWeb currentDetail = itsDirCache.get(key);
                //If we don't have any details, this is our first run, and we have a problem on startup to start on where we are up to
                if (currentDetail !=null)
                { //We have existing info, so it is safe to just update
                    //Only update the date if it passes the check
                    currentDetail.updateCache(lastFilename, lastUpdateDate);
                }
                else
                { // new area that we have not processed yet, set the detail of the file to be the last file as our start, that is, ignore anything already there
                    // setDefaultCachePosition synchronizes on this same object, so this call
                    // re-enters the lock that updateCache already holds.
                    setDefaultCachePosition(dir, user, filePrefix, lastFilename, lastUpdateDate);
                }
    
                // Rewrites the whole state file on every non-blank update.
                saveCacheToFile();
            }
        }
    }

    /**
     * Get file cache state, load and restore it to ensure the batcher knows the current app start position
     *  Return the file position state to the caller
     */
    private Map<String, fileDetailWeb> loadCacheFromFile()
    {
        // Stays an empty ConcurrentHashMap when there is no state file.
        Map<String, fileDetailWeb> cache = new ConcurrentHashMap<String, fileDetailWeb>();

        File cacheState = new File(itsCacheStateFile);
        if (cacheState.exists()) 
        {
            try 
            {
                String json = new String(Files.readAllBytes(Paths.get(itsCacheStateFile)));
                Type cacheType = new TypeToken<Map<String, fileDetailWeb>>() {  }.getType();
                cache = JsonUtilities.fromJson(json, cacheType);
            } 
            catch (Exception x)
            {
                Util_Logger.errorNoRaise(logger, "Error loading cache state from file " + itsCacheStateFile + ": " + x.getMessage(), x);
                Util_Logger.warning(logger, "Detected invalid or missing cache file " + itsCacheStateFile + ", resetting state");
                // After a parse failure every area starts empty, so the next update for each area
                // takes the default-position path.
                cache = new ConcurrentHashMap<String, fileDetailWeb>();
            }
        }
        return cache;
    }

    /**
     * Store the current list of application files processed by the Web manager
     * to ensure that if we restart the system it knows 
     *  where we are up to
     */
    public void saveCacheToFile() 
    {
        // An empty cache is never written, so any existing state file is left as it was.
        if (itsDirCache.size() > 0)
        {
            PrintWriter out = null;
            try
            {
                String json = JsonUtilities.toJson(itsDirCache);
                // FileWriter truncates the existing file before the new JSON is written.
                out = new PrintWriter(new FileWriter(itsCacheStateFile));
                out.println(json);
                out.close();
            }
            catch (Exception x)
            {
                Util_Logger.warning(logger, "Web cache manager save failed: " + x.getMessage(), x);
                try 
                {
                    out.close();
                }
                catch (Exception y) 
                {
                }
            }
        }
    }
    
    public synchronized void clearCache()
    {
        synchronized (itsDirCache)
        {
            // Keys are collected first and removed in a second loop, so the key set is not changed
            // while it is being iterated.
            List<String> removeKeys = new ArrayList<String>();
            for (String key : itsDirCache.keySet())
            {
                // Matches keys with ":BACKUP:" after position 0, for example "/in:BACKUP:PDR". The
                // state file is not rewritten here; the next saveCacheToFile call stores the
                // removal.
                if (key.indexOf(":BACKUP:")>0)
                {
                    removeKeys.add(key);
                }
            }
            for (String key : removeKeys)
            {
                Util_Logger.info(logger, "Clearing cache position for " + key);
                itsDirCache.remove(key);
            }
        }
    }

}
