// Stand-in for the winrun4j service launcher: runs the AbstractService class named by the first
// argument as Windows would, and sends it the stop request when the JVM is stopped (Ctrl-C, SIGTERM).
package org.boris.winrun4j;

import java.util.Arrays;

public class ServiceHost {
	public static void main(String[] args) throws Exception {
		AbstractService service = (AbstractService) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		Thread main = Thread.currentThread();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				service.serviceRequest(AbstractService.SERVICE_CONTROL_STOP);
				main.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		int exitCode = service.serviceMain(Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Service stopped with exit code " + exitCode);
	}
}
