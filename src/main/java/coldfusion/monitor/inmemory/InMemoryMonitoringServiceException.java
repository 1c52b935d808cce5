/*
 * Checked, message-only exception that startMonitoring throws when in-memory monitoring cannot
 * start.
 */
package coldfusion.monitor.inmemory;

public class InMemoryMonitoringServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public InMemoryMonitoringServiceException(String message) {
        super(message);
    }
}
