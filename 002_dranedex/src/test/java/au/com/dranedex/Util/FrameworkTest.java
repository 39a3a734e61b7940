package au.com.dranedex.Util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.quartz.Job;
import org.quartz.JobExecutionContext;

class FrameworkTest {

  @TempDir
  Path tmp;

  @Test
  void passwordsRoundTrip() throws Exception {
    for (String password : new String[] {"secret1", "an0ther longer pass"}) {
      String encrypted = Crypt.getInstance().encrypt(password);
      assertNotEquals(password, encrypted);
      assertEquals(password, Crypt.getInstance().decrypt(encrypted));
    }
  }

  static final CountDownLatch fired = new CountDownLatch(1);
  static volatile String firedId;

  public static class CountingJob implements Job {
    public void execute(JobExecutionContext context) {
      firedId = context.getJobDetail().getJobDataMap().getString("ID");
      fired.countDown();
    }
  }

  @Test
  void cronJobFires() throws Exception {
    Map<String, String> data = new HashMap<String, String>();
    data.put("ID", "7");
    JobSchedulerManager jsm = JobSchedulerManager.getInstance();
    jsm.scheduleJob("test", "every_second", "* * * * * ?", new CountingJob(), data);
    jsm.start();
    try {
      assertTrue(fired.await(5, TimeUnit.SECONDS));
      assertEquals("7", firedId);
    } finally {
      jsm.stop();
    }
    assertThrows(ApplicationException.class, () -> jsm.scheduleJob("test", "bad", "not a cron", new CountingJob(), data));
    jsm.stop();
  }

  @Test
  void purgeDeletesOnlyOldMatchingFiles() throws Exception {
    File oldLog = Files.writeString(tmp.resolve("old.log"), "x").toFile();
    File newLog = Files.writeString(tmp.resolve("new.log"), "x").toFile();
    File oldTxt = Files.writeString(tmp.resolve("old.txt"), "x").toFile();
    long tenDaysAgo = System.currentTimeMillis() - 10L * 24 * 3600 * 1000;
    oldLog.setLastModified(tenDaysAgo);
    oldTxt.setLastModified(tenDaysAgo);
    Properties props = new Properties();
    props.setProperty("file_purge_1_dir", tmp.toString());
    props.setProperty("file_purge_1_mask", "*.log, *.tmp");
    props.setProperty("file_purge_1_retention_days", "5");
    FilePurgeThread purge = new FilePurgeThread(props);
    assertTrue(purge.getHasConfiguration());
    assertFalse(new FilePurgeThread(new Properties()).getHasConfiguration());
    Thread t = new Thread(purge);
    t.setDaemon(true);
    t.start();
    for (int i = 0; i < 50 && oldLog.exists(); i++) Thread.sleep(100);
    assertFalse(oldLog.exists());
    assertTrue(newLog.exists());
    assertTrue(oldTxt.exists());
    t.interrupt();
    Thread.sleep(200);
    assertTrue(t.isAlive());
  }

  @Test
  void secondFileLockIsRefused() throws Exception {
    String lockFile = tmp.resolve("app.lock").toString();
    FileLockWrapper first = new FileLockWrapper();
    assertTrue(first.setFileLock(lockFile, false));
    first.updateLockFile("state 1");
    assertFalse(new FileLockWrapper().setFileLock(lockFile, true));
    first.releaseFileLock();
    assertTrue(new File(lockFile).exists());
    FileLockWrapper second = new FileLockWrapper();
    assertTrue(second.setFileLock(lockFile, true));
    assertEquals("state 1", second.readFile());
    second.releaseFileLock();
  }

  @Test
  void csvSplitsHonouringQuotesAndTrims() {
    assertArrayEquals(new String[] {"a", "b,c", "d \"x\"", ""}, Util.getColumns("a, \"b,c\" ,\"d \"\"x\"\"\",", ','));
  }

  @Test
  void csvWriterQuotesOnlyWhereNeeded() {
    java.io.StringWriter out = new java.io.StringWriter();
    CsvWriter csv = new CsvWriter(new java.io.PrintWriter(out));
    csv.put("plain");
    csv.put(null);
    csv.put("two\nlines");
    csv.put("say \"hi\"");
    csv.nl();
    csv.flush();
    assertEquals("plain,,\"two\nlines\",\"say \"\"hi\"\"\"\r\n", out.toString());
  }

  @Test
  void mandatoryPropertyRaisesAndOptionalDefaults() {
    Properties props = new Properties();
    assertThrows(ApplicationException.class, () -> Util.getProperty(props, "missing_key"));
    assertEquals("dflt", Util.getProperty(props, "missing_key", "dflt"));
  }
}
