package au.com.dranedex.Pdr.Batcher;

import au.com.dranedex.Pdr.Batcher.Transport.pdrDataSourceFactory;
import au.com.dranedex.Util.ApplicationManager;
import au.com.dranedex.Util.Util;
import au.com.dranedex.Util.threadMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is for command line startup
 * Class : AppPdrBatcher
 *
 */
@SuppressWarnings("unused")
public class AppPdrBatcher {
    private static Logger logger = LoggerFactory.getLogger(AppPdrBatcher.class);
    private static pdrBatcher batcher;

    /**
     * Entry point for command line starting
     */
    public static void main(String[] args) throws Exception {
        ApplicationManager m = ApplicationManager.getInstance();

        m.init(pdrBatcher.PROPERTIES_FILE, pdrBatcher.APP_NAME, pdrBatcher.VERSION,
                AppPdrBatcher.class, false, true);

        // Reads the same properties file given to init and hands it to the data source factory
        // before the batcher is constructed.
        pdrDataSourceFactory.setConfiguration(Util.getPropertiesObject(pdrBatcher.PROPERTIES_FILE));

        batcher = new pdrBatcher();
        // Uses registerWithShutdown, while the service start uses register and calls shutdown
        // itself.
        m.registerWithShutdown(batcher);

        //now sit in the main thread and wait to detect if the one we've just registered is alive and running
        threadMonitor tm = threadMonitor.getInstance();
        tm.checkThreads();
    }
}
