// Stand-in for winrun4j's org.boris.winrun4j.ServiceException, which no registry serves.
package org.boris.winrun4j;

public class ServiceException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceException(Throwable cause) {
		super(cause);
	}
}
