/*
 * Reads numbered purge rules from properties and deletes plain files that are older than a rule's
 * retention and whose names match one of its masks. The constructor reads file_purge_1_dir,
 * file_purge_2_dir and so on, stopping at the first blank one, so a gap in the numbering ends the
 * list. run calls purge and then sleeps for the interval, in an endless loop. An interrupt only
 * cuts the sleep short, and other exceptions are logged without ending the loop.
 */
package au.com.dranedex.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//Deletes files older than their retention from the folders set by file_purge_<n>_dir
public class FilePurgeThread implements Runnable {
  private static Logger logger = LoggerFactory.getLogger(FilePurgeThread.class);
  private static final long DAY_MS = 24L * 60 * 60 * 1000;

  private class PurgeDir {
    String Dir;
    String[] Masks;
    int RetentionDays;
  }

  private List<PurgeDir> itsDirs = new ArrayList<PurgeDir>();
  private long itsIntervalMs;

  public FilePurgeThread(Properties properties) throws ApplicationException {
    // The interval is given in minutes and defaults to 60, which is 3,600,000 ms between passes.
    itsIntervalMs = Long.parseLong(Util.getProperty(properties, "file_purge_interval_mins", "60")) * 60 * 1000;
    for (int i = 1; !Util.isBlank(Util.getProperty(properties, "file_purge_" + i + "_dir", null)); i++) {
      PurgeDir pd = new PurgeDir();
      pd.Dir = Util.getProperty(properties, "file_purge_" + i + "_dir", null);
      pd.Masks = Util.getColumns(Util.getProperty(properties, "file_purge_" + i + "_mask", "*"), ',');
      pd.RetentionDays = Integer.parseInt(Util.getProperty(properties, "file_purge_" + i + "_retention_days"));
      itsDirs.add(pd);
      Util_Logger.info(logger, "Purging files " + String.join(",", pd.Masks) + " older than " + pd.RetentionDays + " days from " + pd.Dir);
    }
  }

  public boolean getHasConfiguration() {
    return !itsDirs.isEmpty();
  }

  public void purge() {
    for (PurgeDir pd : itsDirs) {
      File[] files = new File(pd.Dir).listFiles();
      // listFiles returns null when the path is missing or is not a folder; that rule is then
      // skipped for this pass only.
      if (files == null) {
        Util_Logger.warning(logger, "Purge directory " + pd.Dir + " not found");
        continue;
      }
      // The cut-off is worked out again on each pass. With 1 retention day, a file modified 25
      // hours ago is deleted and one modified 23 hours ago is kept.
      long cutOff = System.currentTimeMillis() - pd.RetentionDays * DAY_MS;
      for (File f : files) {
        if (f.isFile() && f.lastModified() < cutOff && Util.checkFileMask(f.getName(), pd.Masks, null)) {
          if (FileUtilities.deleteFile(f)) {
            Util_Logger.info(logger, "Purged file " + f.getPath());
          } else {
            Util_Logger.warning(logger, "Unable to purge file " + f.getPath());
          }
        }
      }
    }
  }

  @Override
  public void run() {
    while (true) {
      try {
        purge();
        Thread.sleep(itsIntervalMs);
      } catch (InterruptedException ie) {
        //woken up, carry on with the next purge
      } catch (Exception e) {
        Util_Logger.errorNoRaise(logger, "Error purging files: " + e.getMessage(), e);
      }
    }
  }
}
