package au.com.dranedex.Util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class FrameworkTest {

  @Test
  void passwordsRoundTrip() throws Exception {
    String encrypted = Crypt.getInstance().encrypt("secret1");
    assertNotEquals("secret1", encrypted);
    assertEquals("secret1", Crypt.getInstance().decrypt(encrypted));
  }

  @Test
  void badCronScheduleIsRefused() {
    assertThrows(ApplicationException.class, () -> JobSchedulerManager.getInstance().scheduleJob("test", "bad", "not a cron",
        context -> { }, new HashMap<String, String>()));
  }

  @Test
  void csvSplitsHonouringQuotesAndTrims() {
    assertArrayEquals(new String[] {"a", "b,c", "d \"x\"", ""}, Util.getColumns("a, \"b,c\" ,\"d \"\"x\"\"\",", ','));
  }

  @Test
  void mandatoryPropertyRaisesAndOptionalDefaults() {
    Properties props = new Properties();
    assertThrows(ApplicationException.class, () -> Util.getProperty(props, "missing_key"));
    assertEquals("dflt", Util.getProperty(props, "missing_key", "dflt"));
  }
}
