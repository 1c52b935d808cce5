/*
 * Handles a JDI breakpoint event on a ColdFusion request thread. A hit in the DUMMY_DEBUG_HANDLER
 * class ends the CF request on that thread. Any other hit goes to the client session that owns the
 * breakpoint, unless that session asks to skip it. If no session owns it, the thread is resumed.
 */
package coldfusion.debugger;

import com.sun.jdi.Location;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.LocatableEvent;

import java.util.Map;

public class BreakPointHandler extends DebugEventHandler {
	
	BreakpointEvent bpEvent;
	
	public BreakPointHandler(BreakpointEvent event, CFJVMDebugManager debugManager)
	{
		super(debugManager);
		bpEvent = event;
	}
	
	public void handleEvent(Event evt, Map eventContext) throws Throwable {
		
		BreakpointEvent realBPEvent = (BreakpointEvent)evt; 
		
		// The event is resolved through the inherited getLocatableEventForLocation, and every
		// later location and thread read uses that result instead of the raw event.
		LocatableEvent bpe = getLocatableEventForLocation(realBPEvent.location(), realBPEvent); 
		Location loc = bpe.location();
		String sourcePath = loc.sourcePath();
		int lineNum = loc.lineNumber();
		
		// The thread is registered before the dummy check so that the end of the request can be
		// signalled on its JVMDebugThread.
		JVMDebugThread debugThread = JVMDebugThreadManager.setThread(bpe.thread());
		// The dummy breakpoint marks the end of a CF request
		if(loc.method().declaringType().name().equals(BreakPointManager.DUMMY_DEBUG_HANDLER))
		{
			debugThread.onCFRequestEnd();
			return;
		}

		ClientDebugSession clientSession = findClientSession(bpe.thread(), bpe, true);
		
		// No session owns this line, but the thread was suspended (requests use
		// SUSPEND_EVENT_THREAD), so it must be resumed here. The tracked JVMDebugThread is
		// preferred when it exists, so its own resume handling runs.
		if(clientSession == null)
		{
			JVMDebugThread th = JVMDebugThreadManager.getThread(bpe.thread().name());
			if( th != null )
				th.resumeExecution(); 
			else 
				bpe.thread().resume(); 
			return;
		}
		
		// A skipped hit returns without recording the location or notifying the session.
		if(clientSession.isSkipBreakpoint(sourcePath, bpe.thread().name(), lineNum, true))
			return ;
		
		JVMDebugThreadManager.setLastLocation(bpe.thread().name(), bpe.location());
		
		clientSession.onBreakpointHit(bpe);
		
	}
}
