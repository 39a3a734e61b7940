/*
 * Small checks of framework utilities: the password encryption round trip, XStream date conversion
 * of a Timestamp, refusal of an invalid cron expression by the job scheduler, quoted CSV column
 * splitting, and property lookup with and without a default.
 */
package au.com.dranedex.Util;

import static org.junit.jupiter.api.Assertions.*;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class FrameworkTest {

  public static class Stamped {
    Timestamp At;
  }

  @Test
  void passwordsRoundTrip() throws Exception {
    String encrypted = Crypt.getInstance().encrypt("secret1");
    assertNotEquals("secret1", encrypted);
    assertEquals("secret1", Crypt.getInstance().decrypt(encrypted));
  }

  @Test
  void dateConverterLeavesDateSubclassesToXStream() {
    XStream xstream = new XStream(new StaxDriver());
    xstream.allowTypes(new Class[] {Stamped.class});
    // With this converter registered, the Timestamp field must still come back equal, so the
    // converter has to leave Date subclasses to XStream's own handling.
    xstream.registerConverter(new xStreamDateConverter());
    Stamped stamped = new Stamped();
    stamped.At = new Timestamp(1000);
    assertEquals(stamped.At, ((Stamped) xstream.fromXML(xstream.toXML(stamped))).At);
  }

  @Test
  void badCronScheduleIsRefused() {
    assertThrows(ApplicationException.class, () -> JobSchedulerManager.getInstance().scheduleJob("test", "bad", "not a cron",
        context -> { }, new HashMap<String, String>()));
  }

  @Test
  void csvSplitsHonouringQuotesAndTrims() {
    // The input gives four columns: spaces around fields are trimmed, a quoted comma stays inside
    // its field, doubled quotes become one, and the trailing comma yields an empty last column.
    assertArrayEquals(new String[] {"a", "b,c", "d \"x\"", ""}, Util.getColumns("a, \"b,c\" ,\"d \"\"x\"\"\",", ','));
  }

  @Test
  void mandatoryPropertyRaisesAndOptionalDefaults() {
    Properties props = new Properties();
    assertThrows(ApplicationException.class, () -> Util.getProperty(props, "missing_key"));
    assertEquals("dflt", Util.getProperty(props, "missing_key", "dflt"));
  }
}
