/*
 * Records timing data for requests, threads, functions and tags. Start events stamp a start time.
 * End events stamp an end time and pass the data to the timing monitor unless the request has an
 * error. Function and tag ends time the top stack frame from its creation up to now, read its
 * call-site line from the parent frame, and store a page element together with a copy of the
 * stack. Tag ends are handled only when profiling is enabled and a tag name is present, and both
 * skip templates that doProfile rejects.
 */
package coldfusion.monitor.timing;

import coldfusion.monitor.event.AbstractRequestMonitorEventHandler;
import coldfusion.monitor.event.FunctionEvent;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.event.TagEvent;
import coldfusion.monitor.event.ThreadEvent;
import coldfusion.monitor.inmemory.TimingRequestMonitor;
import coldfusion.monitor.stack.CFStack;
import coldfusion.monitor.stack.CFStackFrame;
import coldfusion.monitor.util.RequestMonitorData;

public class TimingRequestEventHandler extends
		AbstractRequestMonitorEventHandler {

	public void onRequestStart(RequestEvent e) {
		setStartData(e);
	}

	public void onRequestEnd(RequestEvent e) {
		setEndData(e);
	}

	/**
	 * A thread start reuses the request start-time field.
	 */
	public void onThreadStart(ThreadEvent e) {
		RequestMonitorData r = e.getRequestMonitorData();
		r.setRequestStartTime(System.currentTimeMillis());
	}

	public void onThreadEnd(ThreadEvent e) {
		setEndData(e);
	}
	
	public void onFunctionEnd(FunctionEvent e)
	{
		RequestMonitorData r = e.getRequestMonitorData();
		CFStack cfStack = r.getCFStack();
		if (cfStack != null)
		{
			CFStackFrame currentStackFrame = cfStack.peekStackFrame();
			if (!r.doProfile(currentStackFrame.getTemplatePath()))
			{
				return;
			}
			
			// The top frame is the element that is ending, so its creation time is the element's
			// start.
			long startTime = currentStackFrame.getInsertedAt();
			long endTime = System.currentTimeMillis();
			
			CFStackFrame parentStackFrame = currentStackFrame.getNextFrame();
			// The parent frame's line is the call site that was stored when this frame was pushed.
			int lineNo = (parentStackFrame == null) ? 0 : parentStackFrame.getLineNo();
			// A copy is taken because the later pop unlinks the live frame and resets the parent's
			// line.
			CFStack stackTrace = cfStack.copy();
			r.addPageElement(e, startTime, endTime, lineNo, stackTrace);
		}
	}

	public void onTagEnd(TagEvent e)
	{
		if (monitoringService.isProfilingEnabled() && (e.getTagName() != null))
		{
			RequestMonitorData r = e.getRequestMonitorData();
			CFStack cfStack = r.getCFStack();
			if (cfStack != null)
			{
				CFStackFrame currentStackFrame = cfStack.peekStackFrame();
				if (!r.doProfile(currentStackFrame.getTemplatePath()))
				{
					return;
				}
				
				long startTime = currentStackFrame.getInsertedAt();
				long endTime = System.currentTimeMillis();
				// A tag frame without a parent frame gets line 0.
				CFStackFrame parentStackFrame = currentStackFrame.getNextFrame();
				int lineNo = (parentStackFrame == null) ? 0 : parentStackFrame.getLineNo();
				CFStack stackTrace = cfStack.copy();
				r.addPageElement(e, startTime, endTime, lineNo, stackTrace);
			}
		}
	}
	
	private void setStartData(RequestEvent e) {
		RequestMonitorData r = e.getRequestMonitorData();
		r.setRequestStartTime(System.currentTimeMillis());
	}

	private void setEndData(RequestEvent e) {
		RequestMonitorData r = e.getRequestMonitorData();
		r.setRequestEndTime(System.currentTimeMillis());

		// Consider adding the information to monitor the page only if
		// error has not occured.
		TimingRequestMonitor tmr = monitoringService.getTimingRequestMonitor();
		if (!r.isError()) {
			// Chooses the ThreadEvent overload of record for thread ends and the RequestEvent
			// overload otherwise.
			if (e instanceof ThreadEvent) {
				tmr.record((ThreadEvent) e);
			} else {
				tmr.record(e);
			}
		}
	}
}
