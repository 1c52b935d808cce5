/*
 * Decides, for each JDI step event, whether the debugger stops on a CFML source line or keeps
 * stepping through the runtime's Java code. handleEvent finds the stepping thread's JVMDebugThread
 * and picks the location to report. It then issues another step on that thread, resumes it, or
 * passes the event to the client session's onStepEvent. Per-thread state carries context between
 * events: JVMDebugThread holds the last step type and last Java location, and
 * JVMDebugThreadManager holds the last reported location. Java frames are filtered by source-name
 * prefix and method name to decide where to step into generated CFML code.
 */
package coldfusion.debugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.StepRequest;

import java.util.Map;

public class StepEventHandler extends DebugEventHandler
{
    /**
     * Set by the constructor; handleEvent works from the event passed to it instead.
     */
    StepEvent evt = null;
    
    public StepEventHandler(StepEvent evt, CFJVMDebugManager debugManager)
	{
        super(debugManager);
        this.evt = evt;
    }
	    
	public void handleEvent(Event evt, Map eventContext) throws Throwable
	{
	    StepEvent realSe = (StepEvent)evt;
	    // A thread not yet known to JVMDebugThreadManager is registered on first sight, so later
	    // events can read its saved step type and locations.
	    JVMDebugThread thr = JVMDebugThreadManager.getThread(realSe.thread().name());
	    if (thr == null)
	    {
	        thr = JVMDebugThreadManager.setThread(realSe.thread());
	    }
	    
		// Read before any new step is issued, so the user's chosen step type can be restored or
		// reused after an internal step-out or repeat.
		int lastStepType = thr.getLastStepRequest();
		
		String sourceName = null;
		
		Location loc = realSe.location();
		int lineNumber = -1;
		
		try
		{
		    sourceName = loc.sourceName();
		}
		catch (AbsentInformationException e)
		{
		    // A location without source information cannot be shown, so the thread steps out of
		    // that frame. The original step type is put back so the next event repeats the user's
		    // kind of step.
		    thr.step(StepRequest.STEP_OUT, false);
		    thr.setLastStepRequest(lastStepType);
		    return;
		}
		
		//If a location is stored for this event (from the step request for the thread)
		//then take the step location from it rather than from the event
		
		LocatableEvent se = getLocatableEventForLocation(realSe.location(), realSe);
		
		boolean codeIndexNotInLineTable = false;
		
		// With no stored event, a CFML location is shown only when the previous Java location was
		// a custom tag's doStartTag, doAfterBody or doEndTag; any other CFML hit repeats the last
		// step without stopping.
		if (se == null) //no location stored for this event
		{
		    Location lastJavaLocation = thr.getLastJavaLocation();
		    
		    if (isCfmlFile(sourceName))
		    {
		        if (lastJavaLocation != null && isCustomTagLocation(lastJavaLocation))
		        {
		            //Coming back from a custom tag - stop at the location of the step event itself
		            se = realSe;
		            lineNumber = realSe.location().lineNumber();
		            codeIndexNotInLineTable = false;
		        }
		        else
		        {
		            // Clearing the saved Java location ends the custom-tag context before stepping
		            // on.
		            thr.setLastJavaLocation(null);
		            //Call last step request
		            doLastStep(thr, loc);
		            return;
		        }
		    }
		}
		else
		{
		    // The stored event replaces both the line and the location, so the checks below and
		    // the client see the stored position rather than the raw step position.
		    lineNumber = se.location().lineNumber();
		    loc = se.location();		    
		}
				
		// Non-CFML frames are never shown to the client. sourceName still comes from the raw event
		// here, and lineNumber is still -1 when no stored event exists.
		if (!isCfmlFile(sourceName))
		{	
			// See if we need to intercept any function calls - and step in
			
			processNonCfmlLocation(sourceName, lineNumber, loc.method().name(), loc, thr);
			return;
		}
				
		thr.setLastJavaLocation(null);
		
		// lineNumber() gives -1 when the line is unknown; such a location is not shown and the
		// last step type is repeated instead.
		if (lineNumber <= 0 || codeIndexNotInLineTable)
		{
		    doLastStep(thr, loc);
		    return;
		}
		
		String sourcePath = loc.sourcePath();
		
		//Two consecutive step requests can return the same location;
		//in that case the step is repeated
		
		Location lastLocation = JVMDebugThreadManager.getLastLocation(se.thread().name());
				
		// Two steps can land on the same path and line, for example two bytecode positions of one
		// CFML line. Reissuing the same step type avoids stopping twice on one line.
		if (areSameLocs(loc, lastLocation) == true)
		{
			thr.step(lastStepType);
			return;
		}
				
		ClientDebugSession clientSession = findClientSession(se.thread(), null, false);

		// Without a session the thread is resumed, and the last location is left unchanged.
		if (clientSession == null)
		{
			//cannot find a session - so just resume
			thr.resumeExecution();
			return;
		}
		
		// Saved only once the event is about to be reported, so the same-line check compares
		// against the last stop the client actually saw.
		JVMDebugThreadManager.setLastLocation(se.thread().name(), loc);
		
		//Check if breakpoint is set at the same line
		boolean isSet = clientSession.isBreakpointSet(sourcePath, lineNumber);

		// When the line the step stops on also has a breakpoint, that breakpoint is marked to be
		// skipped for this thread and line.
		if (isSet == true)
		{
			clientSession.setSkipBreakpoint(sourcePath, se.thread().name(), lineNumber);
		}
		
		clientSession.onStepEvent(se);
	}

    /**
     * True only for ModuleTag frames in doStartTag, doAfterBody or doEndTag; handleEvent uses it
     * to tell that control is returning from a custom tag into CFML.
     */
    private boolean isCustomTagLocation(Location loc) throws Throwable
    {
        if (loc.sourceName().startsWith("ModuleTag") )
        {
            String methodName = loc.method().name();
            
            if ( methodName.equals("doStartTag") || methodName.equals("doAfterBody") || methodName.equals("doEndTag"))
            {
                return true;
            }
        }
        
        return false;
    }

    private void processNonCfmlLocation(String sourceName, int lineNumber, String methodName, Location loc, JVMDebugThread thr) throws Throwable
    {
        // Saved before stepping so that, if the next event lands in CFML, handleEvent can tell
        // whether it came from a custom tag.
        thr.setLastJavaLocation(loc);
		
		if (needToStepInCFCode(sourceName, lineNumber, methodName) == false)
		{
		    thr.step(StepRequest.STEP_OUT, false);
		    return;
		}

        thr.step(StepRequest.STEP_INTO, true);
    }
	
	//Either step to next line or continue execution
    private void doLastStep(JVMDebugThread thr, Location loc) throws Throwable
	{
		try
		{
			int lastStepType = thr.getLastStepRequest();
			
			// A step into stays a step into. Otherwise a step into is chosen when needToStepIn
			// finds an invokespecial at loc, and a step over in every other case.
			if (lastStepType == StepRequest.STEP_INTO)
			{
				thr.step(StepRequest.STEP_INTO, false);
			}
			else if (lastStepType == StepRequest.STEP_INTO || needToStepIn(loc) == true)
			{
				thr.step(StepRequest.STEP_INTO, false);
			}
			else
			{
			    thr.step(StepRequest.STEP_OVER, false);
			}
		}
		catch (Throwable exc)
		{
		    CFDebuggerLogger.log( exc);
			thr.getThreadReference().resume();
		}		
	}


	/**
	 * Returns true only when the opcode at loc is 0xb7 (invokespecial). Any failure to read the
	 * opcode yields false, which leads doLastStep to step over.
	 */
	private boolean needToStepIn(Location loc)
	{
	    //We need to determine if the next location is a call
	    
	    boolean default_return_value = false;
		try
		{
		    int opCode = getOpCode(loc);
		    
		    if (opCode != 0xb7) //invokespecial
		    {
		        return default_return_value;
		    }
		    else
		    {
		        return true;
		    }
		}
		catch (Throwable th)
		{
		    //cannot find the next opcode
		    return default_return_value;
		}
	}

	/**
	 * Compares only source path and line, so two code indices on the same line count as equal. Two
	 * nulls are equal; one null and one non-null are not.
	 */
	private boolean areSameLocs(Location loc1, Location loc2) throws Throwable
	{
		if (loc1 == null && loc2 == null)
		{
			return true;
		}
	
		if ((loc1 == null && loc2 != null) || (loc1 != null && loc2 == null))
		{
			return false;
		}
	
		if (loc1.sourcePath().equals(loc2.sourcePath()) == false)
		{
			return false;
		}
		
		if (loc1.lineNumber() != loc2.lineNumber())
		{
			return false;
		}
		
		return true;
	}
	
    /**
     * Lists runtime classes, matched by source-name prefix, and the methods through which control
     * reaches CFML code; true makes processNonCfmlLocation step into the frame. For example,
     * UDFMethod with runFilterChain returns true, while UDFMethod with any other method returns
     * false. Every IncludeTag frame qualifies whatever its method, and lineNum is not consulted.
     */
    private boolean needToStepInCFCode(String sourceName, int lineNum, String methodName) throws Throwable
    {
        if (sourceName.startsWith("CfJspPage"))
        {
            if (methodName.equals("_emptyTag"))
            {
                return true;
            }
            
            if (methodName.equals("_emptyTcfTag"))
            {
                return true;
            }

            if (methodName.equals("_invokeUDF"))
            {
                return true;
            }
            
            if (methodName.equals("invoke"))
            {
                return true;                    
            }

            if (methodName.equals("_invoke"))
            {
                return true;                    
            }
        }
        else if (sourceName.startsWith("UDFMethod"))
        {
            if (methodName.equals("invoke"))
            {
                return true;
            }

            if (methodName.equals("runFilterChain"))
            {
                return true;
            }
        }
        else if (sourceName.startsWith("FunctionAccessFilter"))
        {
            if (methodName.equals("invoke"))
            {
                return true;
            }
        }
        else if (sourceName.startsWith("IncludeTag"))
        {
            return true;
        }
        else if (sourceName.startsWith("InvokeTag"))
        {
            if (methodName.equals("doEndTag"))
            {
                return true;
            }
        }
        else if (sourceName.startsWith("TemplateProxy"))
        {
            if (methodName.equals("invoke"))
            {
                return true;
            }
        }
        else if (sourceName.startsWith("ModuleTag"))
        {
            if (methodName.equals("doStartTag"))
            {
                return true;
            }
            
            if (methodName.equals("doAfterBody"))
            {
                return true;
            }
        }
        else if (sourceName.startsWith("CFVariablesScopeFilter"))
        {
            if (methodName.equals("invoke"))
            {
                return true;
            }
        }
        else if (sourceName.startsWith("SilentFilter"))
        {
            if (methodName.equals("invoke"))
            {
                return true;
            }
        }
        
        return false;
    }
}
