/*
 * Runs the batcher as a Windows service under winrun4j: it sets up the application manager and
 * data source configuration from the properties file, registers a batcher, starts the thread
 * monitor on its own thread, then waits for the inherited shutdown flag before shutting the
 * manager down.
 */
package au.com.dranedex.Pdr.Batcher;

import au.com.dranedex.Pdr.Batcher.Transport.pdrDataSourceFactory;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.threadMonitor;

import org.boris.winrun4j.AbstractService;
import org.boris.winrun4j.ServiceException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is for windows service startup
 * Class : AppPdrBatcherService
 *
 */
@SuppressWarnings("unused")
public class AppPdrBatcherService extends AbstractService {
    private static Logger logger = LoggerFactory.getLogger(AppPdrBatcherService.class);
     /**
      * Method: serviceMain <br>
      * Description: The startup function for winrun4j for windows service startup<br>
      */
     public int serviceMain(String[] args) throws ServiceException {
         try {
            ApplicationManager m = ApplicationManager.getInstance();

            m.init(pdrBatcher.PROPERTIES_FILE, pdrBatcher.APP_NAME, pdrBatcher.VERSION,
                    AppPdrBatcherService.class, false, true);

            pdrDataSourceFactory.setConfiguration(Util.getPropertiesObject(pdrBatcher.PROPERTIES_FILE));

             pdrBatcher batcher = new pdrBatcher();
             m.register(batcher);

             threadMonitor tm = threadMonitor.getInstance();
             // The monitor gets its own thread so that this method stays free to poll the shutdown
             // flag.
             Thread t = new Thread(tm);
             t.setDaemon(false);
             t.setName("thread_check");
             t.start();

             // The flag is checked once a second, so a stop request can take up to a second to act
             // on; interrupts are ignored.
             while (!shutdown) {
                 try {
                     Thread.sleep(1000);
                 } catch (InterruptedException e) {
                 }
             }

             m.shutdown();
             return 0;
         } catch (Exception e) {
            throw new ServiceException(e);
        }
     }
 }
