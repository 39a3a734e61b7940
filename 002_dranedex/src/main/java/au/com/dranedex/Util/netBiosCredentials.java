/*
 * Maps and removes a Windows network drive for a share on a configured host by running the net use
 * command. The host, share name, username and password are read from properties once.
 * setConfiguration has to be called before the first getInstance, because the single instance is
 * built, and reads those properties, only when the holder class is first loaded. Both drive
 * methods log failures instead of throwing them.
 */
package au.com.dranedex.Util;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Map & disconect FTP server credentials at an operating system level
 * 
 */
public class netBiosCredentials 
{
	private static Logger logger = LoggerFactory.getLogger(netBiosCredentials.class);
	private String itsHost;
	private String itsParticipantId;
	
	private String itsUsername;
	private String itsPassword;
	
	/**
	 * Static so it can be set before the instance exists; a later change does not affect an
	 * instance already built.
	 */
	private static Properties itsConfiguration;
	
	private netBiosCredentials()
	{ 
		try {
			itsHost = Util.getProperty(itsConfiguration, "batcher_host");
			itsUsername = Util.getProperty(itsConfiguration, "batcher_username");
			itsPassword = Util.getProperty(itsConfiguration, "batcher_password");

			// A missing setting defaults to "true", so the stored password is decrypted unless
			// this is set to some other value.
			String isPasswordEncrypted = Util.getProperty(itsConfiguration, "batcher_password_encrypted", "true");
			
			if (isPasswordEncrypted.equalsIgnoreCase("true"))
				itsPassword = Crypt.getInstance().decrypt(itsPassword);
			
			itsParticipantId = Util.getProperty(itsConfiguration, "participant_identifier");
			
		} catch (Exception ae) {
			Util_Logger.errorNoRaise(logger, "Error extracting credentials for netBios configuration: " + ae.getMessage(), ae);
		}
	}
	
	private static class SingletonHolder {
		private static netBiosCredentials instance = new netBiosCredentials();
	}
	
	public static netBiosCredentials getInstance() throws ApplicationException {
		return SingletonHolder.instance;
	}
	
	public static void setConfiguration(Properties configuration) throws ApplicationException {
		
		itsConfiguration = configuration;
	}
	
	
	private String getDriveLetter(String drive) throws ApplicationException {
		
		// Keeps the first column of the value split on ':'; the callers put the colon back when
		// they build the command.
		String[] args = Util.getColumns(drive, ':');
		return args[0];
	}
	
	/**
	 * Setup an explicit connection to the FTP server.
	 *  IE:
	 *  net use <driveLetter>: \\<host>\<participantId>$ /USER:<username> <password> /PERSISTENT:NO
	 */
	public synchronized void mapDrive(String driveLetter) 
	{
		try	{
			
			String driveLet = getDriveLetter(driveLetter);
			
			String execString = "cmd /c net use " + driveLet + ": \\\\" + itsHost + "\\" + itsParticipantId + "$ " +  
				    "/USER:" + itsUsername + " " +  itsPassword + " /PERSISTENT:NO"; 
     
			Process p = Runtime.getRuntime().exec(execString);
			// Blocks until the command exits; its exit code and output are not read, so a failed
			// mapping is not reported here.
			p.waitFor();
     
		} catch (Exception ae) 	{
			Util_Logger.errorNoRaise(logger,"Error establishing credentials to " + itsHost + ": " + ae.getMessage(), ae );
		} 
	}
	
	
	/**
	 * Remove the explicit connection to the FTP server.
	 *  IE:
	 *  net use <driveLetter>: /delete
	 */
	public synchronized void disconnectDrive(String driveLetter)
	{
		try {
			
			String driveLet = getDriveLetter(driveLetter);
			
			String execString = "cmd /c net use " + driveLet + ": /delete"; 
			
			Process p = Runtime.getRuntime().exec(execString);
			p.waitFor();
			
		} catch (Exception ae) {
			Util_Logger.warning(logger,"Error disconnecting from " + itsHost + ": " + ae.getMessage(), ae);
		}
	}
}
