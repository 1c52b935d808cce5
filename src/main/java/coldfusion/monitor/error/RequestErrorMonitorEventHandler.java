/*
 * Feeds each request-end event to the shared RequestErrorMonitor, which is obtained once from the
 * monitoring service when the class loads.
 */
package coldfusion.monitor.error;

import coldfusion.monitor.event.AbstractRequestMonitorEventHandler;
import coldfusion.monitor.event.RequestEvent;

public class  RequestErrorMonitorEventHandler extends AbstractRequestMonitorEventHandler {
		
	private static RequestErrorMonitor rem = monitoringService.getRequestErrorMonitor();
	
	public void onRequestEnd(RequestEvent e) {
		rem.record(e);
    } 
}
