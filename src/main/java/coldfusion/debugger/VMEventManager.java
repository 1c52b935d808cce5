/*
 * Runs as a daemon thread that drains the debugged JVM's JDI event queue and routes each event to
 * a handler. run blocks on queue.remove and hands each event set to processEvents, which starts a
 * new thread for every non-empty set so handling does not hold up the queue reader. consumeEvent
 * dispatches by event type. Breakpoint and step events go to fresh handler objects, class-prepare
 * events trigger breakpoint installation, and disconnect or death events go to the debug manager.
 * Exception events go to the exception breakpoint handler or are simply resumed.
 */
package coldfusion.debugger;

import com.sun.jdi.ClassType;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;

import java.util.Iterator;

/**
 * This class manages the events received from JVM(targeted). These include
 * breakpoint and step events.
 */
public class VMEventManager extends Thread
{
	EventQueue	    queue		        = null;
	/**
	 * Checked only after queue.remove returns, so stopping takes effect once the next event set
	 * arrives.
	 */
	boolean			stop				= false;
	CFJVMDebugManager	debugManager		= null;
	boolean			methodExistFilterSet= false;
	/**
	 * Limits installing the request-end breakpoint to the first prepare of the
	 * DummyDeubgRequestHandler class.
	 */
	boolean			dummyBPSet          = false;
	private ExceptionBreakpointHandler excpBPHandler;

	public VMEventManager(EventQueue queue, CFJVMDebugManager debugManager)
	{
		this.queue = queue;
		this.debugManager = debugManager;
		// A daemon thread does not on its own keep the debugger JVM running.
		setDaemon(true);
		excpBPHandler = new ExceptionBreakpointHandler(debugManager);
	}

	public void stopEventManager()
	{
		stop = true;
	}

	public void run()
	{
		EventSet eventSet = null;

		do
		{
			try
			{
				eventSet = queue.remove();
				processEvents(eventSet);
			}
			catch ( VMDisconnectedException vmde )
			{
				// The target VM is gone, so no more events can be read.
				break;
			}
			catch (Throwable e)
			{
			    // Other errors are logged and the loop goes on to the next event set.
			    CFDebuggerLogger.log(e);
			}
		}
		while (eventSet instanceof VMDisconnectEvent == false && stop == false);
	}
	
	public void processEvents(final EventSet eventSet)
	{
	    //Process each event set in its own thread
	    if (eventSet.size() > 0)
	    {
		    // Events within one set are handled in order on this thread, while separate sets may
		    // be handled at the same time.
		    Thread eventProcessThread = new Thread()
		    {
		        public void run()
		        {
				    Iterator it = eventSet.iterator();
				
				    while (it.hasNext())
				    {
				        Event evt = (Event) it.next();
		
				        try
				        {
				            consumeEvent(evt);
				        }
				        catch (Throwable e)
				        {
				            // When handling fails, a suspended thread from a locatable event is
				            // resumed so the debugged request does not stay stopped.
				            if ( evt instanceof LocatableEvent)
				            {
				                ThreadReference th = ( (LocatableEvent) evt).thread();
		
				                if (th.isAtBreakpoint() || th.isSuspended())
				                {
				                    th.resume();
				                }
				            }
				            
				            CFDebuggerLogger.log(e);
				        }
				    }
		        }
		    };
		    
		    eventProcessThread.start();
	    }
	}

	public void consumeEvent(Event evt) throws Throwable
	{
        if ( evt instanceof BreakpointEvent )
        {
            BreakpointEvent bpe = (BreakpointEvent) evt;
            BreakPointHandler bph = new BreakPointHandler(bpe, debugManager);
            	            
            bph.handleEvent(evt, null);
        }
        else if (evt instanceof StepEvent)
        {
            StepEvent se = (StepEvent) evt;
            StepEventHandler seh = new StepEventHandler(se, debugManager);

            seh.handleEvent(evt, null); 
        }
        else if (evt instanceof ClassPrepareEvent)
        {
            ClassPrepareEvent cpe = (ClassPrepareEvent) evt;
            ReferenceType type = cpe.referenceType();
            
            if (type instanceof ClassType)
            {
                ClassType aClass = (ClassType)type;
                String className = aClass.name();
               
                // This early return skips the thread resume at the end of this branch.
                if (!dummyBPSet && className.equals("coldfusion.debug.DummyDeubgRequestHandler"))
                {
                	debugManager.setDummpyRequestEndBP();
                	dummyBPSet = true;
                	return;
                }
                
                ClassType superClass = aClass.superclass();
                String superName = "";
                
                if (superClass != null)
                {
                    superName = superClass.name();
                    
                    // Only direct subclasses of CFPage or UDFMethod get breakpoints, and the
                    // cached line table entry for that class name is removed.
                    if ( superName.equals("coldfusion.runtime.CFPage") || superName.equals("coldfusion.runtime.UDFMethod"))
                    {
                        debugManager.setBreakpointsOnClassPrepare(className, aClass);
                        ClassMethodLineTableCache.removeClass(className);
                    }
                }               
            }
                        
            // The thread is resumed only after any breakpoints for the new class have been set.
            cpe.thread().resume();                
        }
        else if (evt instanceof ClassUnloadEvent)
        {
            // nothing to do
        }
        else if (evt instanceof VMDisconnectEvent || evt instanceof VMDeathEvent)
        {
            debugManager.onVMDisconnected(evt);
        }
        else if(evt instanceof ExceptionEvent)
        {
            // When break-on-exception is off, the thread is resumed with no further handling.
            if( debugManager.isBreakOnException() == false )
            {
                ExceptionEvent exceptionEvent = (ExceptionEvent) evt;
                exceptionEvent.thread().resume();
            }
            else
                excpBPHandler.handleEvent(evt, null);
        }
    }
	

}
