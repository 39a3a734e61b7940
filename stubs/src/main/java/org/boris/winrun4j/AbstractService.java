// Stand-in for winrun4j's org.boris.winrun4j.AbstractService (the Windows service host's base class),
// which no registry serves. The host calls serviceMain and, to stop the service, serviceRequest.
package org.boris.winrun4j;

public abstract class AbstractService {
	public static final int SERVICE_CONTROL_STOP = 1;
	public static final int SERVICE_CONTROL_SHUTDOWN = 5;

	protected volatile boolean shutdown = false;

	public abstract int serviceMain(String[] args) throws ServiceException;

	public int serviceRequest(int control) throws ServiceException {
		if (control == SERVICE_CONTROL_STOP || control == SERVICE_CONTROL_SHUTDOWN) {
			shutdown = true;
		}
		return 0;
	}
}
