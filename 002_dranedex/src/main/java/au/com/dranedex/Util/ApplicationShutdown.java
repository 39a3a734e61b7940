package au.com.dranedex.Util;

//Shuts the registered application down when the JVM stops (Ctrl-C, SIGTERM)
public class ApplicationShutdown extends Thread {

  public ApplicationShutdown() {
    setName("application_shutdown");
    Runtime.getRuntime().addShutdownHook(this);
  }

  @Override
  public void run() {
    ApplicationManager.getInstance().shutdown();
  }
}
