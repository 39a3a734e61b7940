/*
 * Runs the application lifecycle through one shared instance. Each init variant reads a
 * configuration file, either a properties file or an XML file unmarshalled by XStream, fills an
 * AppConfiguration and passes it to initPostConfig. initPostConfig loads the extension classes and
 * then brings up the database pool, thread monitor, alerting, authentication and web server in
 * that order. register stores the running application and starts the extensions; shutdown stops
 * the extensions, then the shared subsystems, then the application. The extension list is shared
 * state: init fills it and register and shutdown read it, so init must run before register for any
 * extension to start.
 */
package au.com.dranedex.Util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class ApplicationManager {
	private static Logger logger = LoggerFactory.getLogger( ApplicationManager.class );
	/**
	 * The JVM initialises this holder once, on the first getInstance call, so the manager is built
	 * lazily and only once.
	 */
	private static class SingletonHolder { 
        private static ApplicationManager instance = new ApplicationManager();
  }
	
	private ApplicationInt itsApplication;
	private List<ApplicationExtensionInt> itsExtensions; 
	/**
	 * Set when the singleton is constructed, which happens on the first getInstance call.
	 */
	private Date itsStartDate = new Date();
	
	private ApplicationManager(){
	  itsExtensions = new ArrayList<ApplicationExtensionInt>();
	}
	
	public static ApplicationManager getInstance() {  
      return SingletonHolder.instance;
    }
	
	protected Date getStartDate(){
	  return itsStartDate;
	}
	
	protected List<ApplicationExtensionInt> getExtensions(){
	  return itsExtensions;
	}
	
	public synchronized void init(String configurationFile, String appName, String appVersion, Class implementationClass) throws Exception{
	  // Delegates with both the database and the web server tiers switched on.
	  init(configurationFile, appName, appVersion, implementationClass, true, true);
	}
	
	//use these variations to cater for applications that don't use the db tier
	public void init(String configurationFile, String appName, String appVersion, Class implementationClass, boolean initDatabase, boolean initWebServer) throws Exception{
	  initPreConfig();
	  Util_Logger.info(logger, "Starting " + appName + " v" + appVersion + " with configuration file " + configurationFile);
	  Properties props = new Properties();
    // The file is looked up on the classpath through the system class loader; a missing resource
    // yields null, and Properties.load then fails with a NullPointerException.
    try (InputStream in = ClassLoader.getSystemResourceAsStream(configurationFile)) {
      props.load(in);
    }
    AppConfiguration config = new AppConfiguration();
    config.AppName = appName;
    config.AppVersion = appVersion;
    config.AppClass = implementationClass;
    
    // Alert settings are always loaded, but WebServer and Database are filled only when their
    // flags are set; otherwise those fields stay null for initPostConfig.
    config.Alert = AlertManager.loadConfigFromProperties(props);
    if (initWebServer){
    	config.WebServer = WebServer.loadConfigFromProperties(props);
    }
    if (initDatabase){
      config.Database = DbManager.loadConfigFromProperties(props);
    }
   
    // A comma-separated list of extension class names; when the property is absent the value is
    // null and no extensions are loaded.
    config.AppExtensionClass = Util.getProperty(props, "application_extension_class", null);
    // This variant never sets config.Authentication, so initPostConfig does not configure
    // authentication on this path.
    initPostConfig(config, initDatabase, initWebServer);
	}
	
	// alternative caters for subclassing configuration
	private AppConfiguration loadConfig(Class implementationClass, String configurationFile, Class configurationClass, List<Class> extraConfigClasses) throws Exception {
	  //Read configuration file
	  AppConfiguration config = (AppConfiguration)configurationClass.newInstance();
	  // The configuration class is built with its no-arg constructor and cast to AppConfiguration,
	  // so it must be that class or a subclass of it.
	  InputStream configIs = ClassLoader.getSystemResourceAsStream(configurationFile);
	  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	  // Do not resolve external entities
	  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	  dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	  dbf.setExpandEntityReferences(false);
	  DocumentBuilder docBuilder = dbf.newDocumentBuilder();
	  Document doc;
	  try (InputStream in = configIs) {
	    doc = docBuilder.parse(in);
	  }
	  // Built through their constructors, so fields missing from the file keep their defaults
	  XStream xmlProcessor = new XStream(new PureJavaReflectionProvider(), new StaxDriver());
	  // XStream reads only the types it is allowed: the framework's and the application's configuration classes
	  xmlProcessor.allowTypesByWildcard(new String[] {"au.com.dranedex.**"});
	  xmlProcessor.allowTypes(new Class[] {configurationClass});
	  // Registers the XStreamAlias names, such as Config and Authentication, so the XML element
	  // names map onto these classes and fields.
	  xmlProcessor.processAnnotations(AppConfiguration.class);
	  // Configuration classes
	  xmlProcessor.processAnnotations(WebServerConfig.class);
	  xmlProcessor.processAnnotations(WebServerConfigIPAddress.class);
	  xmlProcessor.processAnnotations(WebAccessEnum.class);
	  xmlProcessor.processAnnotations(AlertConfig.class);
	  xmlProcessor.processAnnotations(DatabaseConfig.class);
	  xmlProcessor.processAnnotations(AuthenticationConfig.class);
	  // Each extra class is both allowed and alias-registered, so a subclassed configuration can
	  // hold fields of these types; a null list adds nothing.
	  if (extraConfigClasses != null){
	    for (Class cls : extraConfigClasses){
	      xmlProcessor.allowTypes(new Class[] {cls});
	      xmlProcessor.processAnnotations(cls);
	    }
	  }
	  // Elements with no matching field are skipped instead of causing a failure.
	  xmlProcessor.ignoreUnknownElements();
	  // Unmarshals into the already-built config object, filling its fields in place;
	  // applyDefaults then runs afterwards, so it sees what the file left unset.
	  xmlProcessor.unmarshal(new DomReader(doc), config);
	  config.applyDefaults();
	  return config;
	}
	
  public AppConfiguration init(String appName, String appVersion, Class implementationClass, String configurationFile, Class configurationClass, List<Class> extraConfigClasses, boolean initDatabase, boolean initWebServer) throws Exception{
    //Pre-config
    initPreConfig();
    Util_Logger.info(logger, "Starting " + appName + " v" + appVersion + " with configuration file " + configurationFile);
    //Read configuration file
    AppConfiguration config = loadConfig(implementationClass, configurationFile, configurationClass, extraConfigClasses);
        
    //Append app name, version and implementation 
    config.AppName = appName;
    // These values are set after loading, so they replace any AppName, AppVersion or AppClass
    // given in the file.
    config.AppVersion = appVersion;
    config.AppClass = implementationClass;
    
    
    //Post config
    initPostConfig(config, initDatabase, initWebServer);
    return config;
  }

  private static void initPreConfig() throws Exception{
    // Publishes the local host name as the system property hostname; both init variants call this
    // before their first log line.
    System.setProperty("hostname", InetAddress.getLocalHost().getHostName());
  }
  
  /**
   * Extensions are instantiated first and their initialise runs last, after the database, thread
   * monitor, alerting, authentication and web server are set up. Any exception from loading an
   * extension class or from the database pool propagates out of init.
   */
  private void initPostConfig(AppConfiguration config, boolean initDatabase, boolean initWebServer) throws Exception{
  	
  	//Load and chain application extensions
  	if (!Util.isBlank(config.AppExtensionClass)){
  	  // Blank entries in the list are skipped; each remaining name must be a class with a no-arg
  	  // constructor that implements ApplicationExtensionInt.
  	  for (String extClassName : Util.getColumns(config.AppExtensionClass, ',')){
  	    if (!Util.isBlank(extClassName)){
  	      ApplicationExtensionInt aeInt = (ApplicationExtensionInt)Class.forName(extClassName).newInstance();
  	      itsExtensions.add(aeInt);
  	      Util_Logger.info(logger,"Added extension library " + aeInt.name() + " " + aeInt.version());
  	    }
  	  }
  	}
  	
    //init database
	  if (initDatabase){
      DbManager.initDbPool(config);
    }
	  //Init thread monitor and inject config
    threadMonitor.getInstance().setAppDetails(config);
  	
  	//Pass reference to Alert configuration to alerting subsystem
    AlertManager.configureAlert(config);
  	
  	//Check to see if we have security configuration
  	if (config.Authentication != null){
  	  AuthenticationManager.getInstance().configure(config.Authentication);
  	}
    
    //Start Web server
  	if (initWebServer){
  		// The web server starts only when its flag is set and a WebServer section was loaded; the
  		// four helper handlers are added before start.
  		if (config.WebServer != null){
  		  WebServer ws = WebServer.getInstance();
  		  ws.init(config.WebServer);
  		  //Add helper apis
  		  ws.addHandler(new WebAPIAppStatus());
    		  ws.addHandler(new WebAPIAppConfiguration());
    		  ws.addHandler(new WebAPIAppAbout());
    		  ws.addHandler(new WebAPIAuthentication());
  		  ws.start();
			}
  		
  	}
  	
  	//initialise underlying extensions
  	if (itsExtensions != null){
	  for (ApplicationExtensionInt aeInt : itsExtensions){
	    //initialise
	    try{
	      // A failing extension is logged and not rethrown, so the remaining extensions and
	      // startup carry on.
	      aeInt.initialise();
	    } catch(Exception e){
	      Util_Logger.errorNoRaise(logger, "Error initialising application extension " + aeInt.name() + ": " + e.getMessage(), e);
	    }
      }
  	}
  }
	
	/**
	 * Stores the application, then starts each extension in the order it was loaded; a failure in
	 * one is logged and the loop continues.
	 */
	public void register(ApplicationInt app){
	 itsApplication = app; 
	 //Start up extensions
	 if (itsExtensions != null){
	   for (ApplicationExtensionInt aeInt : itsExtensions){
	     try{
	       aeInt.start();
	     } catch(Exception e){
	       Util_Logger.errorNoRaise(logger, "Error starting application extension " + aeInt.name() + ": " + e.getMessage(), e);
	     }
       }
    }
	}
	
	public void registerWithShutdown(ApplicationInt app){
	  register(app);
      new ApplicationShutdown();
	}
	
	public ApplicationInt getApplication(){
	  return itsApplication;
	}
	
	public Properties getConfiguration(){
	  // Delegates to the registered application, so calling this before register throws a
	  // NullPointerException.
	  return itsApplication.getConfiguration();
	}
	
	
	public void shutdown(ApplicationInt app){
	  //First shutdown extensions before main app
	  Util_Logger.info(logger, "Shutting down " + app.getAppName() + " service");
	  //Shutdown extensions
	  if (itsExtensions != null){
        for (ApplicationExtensionInt aeInt : itsExtensions){
          try{
            // Stop errors are logged and swallowed so that the rest of the shutdown sequence still
            // runs.
            aeInt.stop();
          } catch(Exception e){
            Util_Logger.errorNoRaise(logger, "Error stopping application extension " + aeInt.name() + ": " + e.getMessage(), e);
          }
        }
	  }
	  //Stop threads
	  threadMonitor.getInstance().stop();
      //Stop Web server
      WebServer.getInstance().stop();
      //Stop scheduler thread
      JobSchedulerManager.getInstance().stop();
      //Stop implementation threads
      app.stop();
      //Unlock any waiting threads
      threadMonitor.getInstance().wakeUpThreads();
      // Runs after the waiting threads have been woken, so it comes last in the sequence after
      // every stop call.
      app.finaliseShutdown();
      Util_Logger.info(logger, app.getAppName() + " stopped");
	}
	
	public void shutdown(){
	  // Uses the application stored by register; before register this passes null, and
	  // app.getAppName then throws.
	  shutdown(itsApplication);
	}
	
}
