/*
 * Turns CFML breakpoints (template path plus line) into JDI breakpoint requests on the classes
 * compiled from those templates. setBreakPoint checks session ownership, maps the template to a
 * class name and calls setJavaBreakPoint. If that class is not loaded yet, the line is stored in
 * the breakpoints map, and setBreakpointsOnClassPrepare applies it when the class is prepared. The
 * breakpoints and currCFClasses maps are shared between these paths. A non-suspending breakpoint
 * in the dummy handler class and an optional exception request are also managed here.
 */
package coldfusion.debugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class BreakPointManager {
	
	CFJVMDebugManager debugManager = null;
	
	/**
	 * Maps a class name to Object[]{cfmlPath, ArrayList of Integer lines}. Each line list is
	 * locked on itself while it is read or changed; the map itself is not locked.
	 */
	private HashMap breakpoints = new HashMap();
	
	public static final String DUMMY_DEBUG_HANDLER = "coldfusion.debug.DummyDeubgRequestHandler";
	
	/**
	 * Maps a class name to the ClassType last chosen for it, so that one class can be picked when
	 * classesByName returns several loaded classes with that name.
	 */
	private HashMap currCFClasses = new HashMap();
	
	/**
	 * Created once; a non-null value means the request-end breakpoint is already in place.
	 */
	private BreakpointRequest dummyBPRequest = null;
	
	private static final int DUMMY_BP_LINE_NUMBER = 30;
	
	/**
	 * Orders a class's line locations before they are searched for the requested line.
	 */
	private static LineLocationComparator locationComparator = new LineLocationComparator();
	
	/**
	 * Created once, then only enabled or disabled.
	 */
	private ExceptionRequest exceptionBPRequest = null;
	
	public BreakPointManager(CFJVMDebugManager mgr)
	{
		debugManager = mgr;
		// Failures are logged and not thrown, so the manager is still constructed when the
		// exception request cannot be set.
		try
		{
			if(debugManager.isBreakOnException())
				setBreakpointOnException();
		}catch(Throwable t)
		{
			CFDebuggerLogger.log(t);
		}
	}
	
	/**
	 * Returns 1 when the breakpoint is set, or was already set for this session. Returns -1 when
	 * the class is not loaded yet and the breakpoint is kept pending. Returns 0 when setting
	 * threw; the client then gets an unresolved-location event and the breakpoint stays pending.
	 */
	public int setBreakPoint(String sessionId, String cfmlPath, int lineNum) throws Throwable
	{
		ClientDebugSession session = debugManager.getDebugSession(sessionId);
		if(session == null)
			CFDebuggerExceptions.throwDebugSessionNotFound(sessionId);
		
		// Remote paths are normalized the same way in removeBreakpoint, so stored and incoming
		// paths compare equal.
		if( session.isRemoteSession() )
		{
			cfmlPath = getCanonicalPathOfTemplate(cfmlPath);
		}
		
		if(session.isBreakpointSet(cfmlPath, lineNum))
			return 1;
		
		// Only one session may own a given path and line; a match in any other session throws.
		String bpOwningSession = getClientSessionForBreakpoint(cfmlPath, lineNum, session.getSessionId());
		if(bpOwningSession != null)
			CFDebuggerExceptions.throwBreakpointSetByAnotherSessionException(cfmlPath,lineNum);
		
		int ret = 0;
		try {
			ret = setBreakPoint(cfmlPath, lineNum, true);
		} catch(Throwable e)
		{
			Exception bpe = CFDebuggerExceptions.createUnresolvedBreakpointLocationException(cfmlPath, lineNum, -1);
			session.createExceptionEvent(bpe);
			session.addPendingBreakpoint(cfmlPath, lineNum);
			// The line is still saved under the class name, so it is retried in
			// setBreakpointsOnClassPrepare once the class loads.
			String className = CFDebuggerUtils.getClassName(new File(cfmlPath));
			saveBreakpointInfo(className, cfmlPath, lineNum);
			ret = 0;
		}
		if(ret == 1)
		{
			session.addBreakpoint(cfmlPath, lineNum);
			session.sendBreakpointSetEvent(cfmlPath, lineNum, -1);
		} else if(ret == -1)
			session.addPendingBreakpoint(cfmlPath, lineNum); 
		return ret;
	}
	
	private void saveBreakpointInfo(String classFileName, String cfmlPath, int lineNum)
	{
		Object info = breakpoints.get(classFileName);
		
		if(info == null)
		{
			Object[] infoArray = new Object[2];
			infoArray[0] = cfmlPath;
			infoArray[1] = new ArrayList();
			info = infoArray;
			breakpoints.put(classFileName, info);
		}
		
		Object[] bpInfo = (Object[])info;
		ArrayList lineNums = (ArrayList)bpInfo[1];
		Integer lineNumObj = new Integer(lineNum);
		
		synchronized(lineNums)
		{
			if(lineNums.indexOf(lineNumObj) == -1)
				lineNums.add(lineNumObj);
		}
	}
	
	/**
	 * A nested class name such as A$B is looked up under A, because lines are saved under the
	 * outer class name. Lines whose session is gone are dropped from the saved list. A failure
	 * marks that line failed on its session, and the loop moves on to the next line.
	 */
	public void setBreakpointsOnClassPrepare(String className, ClassType cfmClass)
	{
		int index = -1, lineNum = -1;
		String cfmlPath = null;
		boolean isSubClass = false;		
		String mainClassName = className;
		
		if( (index = className.indexOf('$')) != -1 )
		{
			mainClassName = className.substring(0, index);
			isSubClass = true;
		}
		
		Object[] bpInfo = getBreakpointsInfo(mainClassName);
		
		if(bpInfo == null)
			return;
		
		// Cached under its full name, including any $ part, only when breakpoints are saved for
		// it.
		currCFClasses.put(className, cfmClass);
		
		ClientDebugSession session = null;
		
		cfmlPath = bpInfo[0].toString();
		
		ArrayList lineNums = (ArrayList)bpInfo[1];
		
		ArrayList bpsToBeRemoved = new ArrayList();
		
		synchronized(bpInfo[1])
		{
			Iterator it = lineNums.iterator();
			
			while(it.hasNext())
			{
				try
				{
					Integer intLineNum = (Integer)it.next();
					lineNum = intLineNum.intValue();
					session = debugManager.getClientSession(cfmlPath, lineNum, null,
							true);
					if(session == null)
					{
						bpsToBeRemoved.add(intLineNum);
						continue;
					}
					// The outer class name is used so the lookup descends into nested types.
					// isSubClass becomes checkBPExists, so a prepare of a nested class does not
					// duplicate requests already set on the outer class.
					int ret = setJavaBreakPoint(mainClassName, cfmlPath, lineNum, true, isSubClass);
					CFDebuggerLogger.log("Set BP at - "+cfmlPath+":"+lineNum+", returnValue = "+ret);
					if(ret == 1) 
					{
						session.addBreakpoint(cfmlPath, lineNum);
						session.onBPSuccessfullySet(cfmlPath,lineNum);
						session.sendBreakpointSetEvent(cfmlPath, lineNum, -1);
					}
				} catch(Throwable e1)
				{
					if(session != null)
					{	
						session.markFailedBP(cfmlPath, lineNum);
						CFDebuggerLogger.log("Set BP Failed at - "+cfmlPath+":"+lineNum+", Reason = "+e1.getMessage());
					}
					continue;
				}	
			}
			
			// Removal happens after the loop, because changing lineNums while its iterator is
			// active would throw ConcurrentModificationException.
			Iterator it1 = bpsToBeRemoved.iterator();
			while(it1.hasNext())
			{
				lineNums.remove(it1.next());
			}
			
			bpsToBeRemoved.removeAll(bpsToBeRemoved);
		}  
	}
	
	private Object[] getBreakpointsInfo(String className)
	{
		Object info = breakpoints.get(className);
		
		if(info == null)
			return null;
		else
			return (Object[])info;
		
	}
	
	/**
	 * Returns the id of a session other than excludeSession that holds this path and line, or
	 * null.
	 */
	private String getClientSessionForBreakpoint(String cfmlPath, int lineNum, String excludeSession)
	{
		ClientDebugSession session = debugManager.getClientSession(cfmlPath, lineNum, excludeSession,
																	true);
		return session == null ? null : session.getSessionId();
	}
	
	/**
	 * Always checks for an existing request, so repeated calls do not stack duplicate requests;
	 * the result is 1 or -1 from setJavaBreakPoint.
	 */
	private int setBreakPoint(String cfmlPath, int lineNum, boolean addToPendingList) throws Throwable
	{
		String className = CFDebuggerUtils.getClassName(new File(cfmlPath));
		
		if(className == null)
			CFDebuggerExceptions.throwCFMLTemplateNotFound(cfmlPath);
		
		int ret = setJavaBreakPoint(className, cfmlPath, lineNum, addToPendingList, true);
		
		if( ret == -1 )
			return ret; 
		
		return ret;
	}
	
	/**
	 * Returns false while the dummy class is not loaded, so the caller can retry later.
	 * SUSPEND_NONE lets the request-end hit notify the debugger without stopping the thread. Any
	 * failure is rethrown as a breakpoint-set failure.
	 */
	public boolean setDummpyRequestEndBP() throws Throwable
	{
		if(dummyBPRequest != null)
			return true;
		try {
			List classes = debugManager.getVm().classesByName(DUMMY_DEBUG_HANDLER);
			if(classes == null || classes.size() == 0)
				return false;
			ClassType theClass = null;
			
			theClass = (ClassType)classes.get(0);
			List lineLocations = null;
			
			try
			{
				lineLocations = theClass.allLineLocations();
			}catch(AbsentInformationException e)
			{
				CFDebuggerExceptions.throwBreakPointSetFailedException(DUMMY_DEBUG_HANDLER, 1);
			}
			
			Iterator it = lineLocations.iterator();
			
			// Break at the first location on or after the dummy handler's marker line
			while(it.hasNext())
			{
				Location loc = (Location)it.next();
				// The locations are unsorted here, so this picks the first one in list order whose
				// line is at least DUMMY_BP_LINE_NUMBER.
				if(loc.lineNumber() < DUMMY_BP_LINE_NUMBER)
					continue;
				
				dummyBPRequest = debugManager.getVm().eventRequestManager().createBreakpointRequest(loc);
				dummyBPRequest.setSuspendPolicy(EventRequest.SUSPEND_NONE);
				
				if(dummyBPRequest == null)
					CFDebuggerExceptions.throwBreakPointSetFailedException(DUMMY_DEBUG_HANDLER, 1);
				dummyBPRequest.enable();
				return true;
			}
		}
		catch(Throwable e)
		{
			CFDebuggerExceptions.throwBreakPointSetFailedException(DUMMY_DEBUG_HANDLER, 1);
		}
		
		return true;
		
	}
	
	/**
	 * If no class is loaded, the line is saved and -1 is returned. With one loaded class, that
	 * class is cached and used. With several, the cached choice is used, and without a cached
	 * choice every loaded class gets a request. Afterwards the line is saved, so later class
	 * prepares reapply it. Failures surface as exceptions from the ClassType overload.
	 */
	int setJavaBreakPoint(String className, String cfmlPath, int lineNum, boolean addToPendingList,
			boolean checkBPExists ) throws Throwable
	{
		List classes = debugManager.getVm().classesByName(className);
		if(classes == null || classes.size() == 0)
		{
			saveBreakpointInfo(className, cfmlPath, lineNum);
			return -1;
		}
		
		ClassType theClass = null;
		if(classes.size() == 1)
		{
			theClass = (ClassType)classes.get(0);
			currCFClasses.put(className, theClass);
		} else
		{
			Object obj = currCFClasses.get(className);
			if(obj != null)
			{
				theClass = (ClassType)obj;
			}
		}
			
		if(theClass != null)
			setJavaBreakPoint(theClass, cfmlPath, lineNum, addToPendingList, checkBPExists);
		else
		{
			Iterator it = classes.iterator();
			while(it.hasNext())
			{
				ClassType currClass = (ClassType)it.next();
				setJavaBreakPoint(currClass, cfmlPath, lineNum, addToPendingList, checkBPExists);
			}	
		}
		
		saveBreakpointInfo(className, cfmlPath, lineNum);
		
		return 1;
	}
	
	/**
	 * Scans every breakpoint request in the VM for the same source path and line; a null classType
	 * matches any class. Any error counts as not set, so the caller goes on to create a request.
	 */
	private boolean isJavaBreakpointSet(String cfmlPath, ClassType classType, int lineNum)
	{
		try
		{
			List bps = debugManager.getVm().eventRequestManager().breakpointRequests();
			Iterator it = bps.iterator();
			
			while(it.hasNext())
			{
				BreakpointRequest bpReq = (BreakpointRequest)it.next();
				Location loc = bpReq.location();
				if(loc.sourcePath().equals(cfmlPath) && loc.lineNumber() == lineNum)
				{
					if(classType == null)
						return true;
					ClassType declaringType = (ClassType)loc.declaringType();
					if(declaringType.equals(classType))
						return true;
				}
			}
		
			return false;
		}catch(Throwable t)
		{
			return false;
		}
	}
	
	/**
	 * Walks the superclass chain recursively until it reaches null, and is true if any ancestor is
	 * named coldfusion.runtime.CFInterface.
	 */
	private boolean isCFInterface(ClassType classType) throws Throwable
	{
		ClassType parentType = classType.superclass();
		
		if(parentType == null)
			return false;
		
		if(parentType.name().equals("coldfusion.runtime.CFInterface"))
			return true;
		
		if( isCFInterface(parentType) )
			return true;
		
		return false;
	}
	
	private void printLineLocations(String cfmlPath, List lineLocations) throws Throwable
	{
		
		// Output appears only when logging is enabled.
		CFDebuggerLogger.log("Printing line locations of "+cfmlPath+" ....");
		
		Iterator it = lineLocations.iterator();
		while(it.hasNext())
		{
			Location loc = (Location)it.next();
			CFDebuggerLogger.log(loc.sourceName()+":"+loc.lineNumber());
		}
	}
	
	/**
	 * Creates at most one request per class, at the first matching location in sorted order.
	 * SUSPEND_EVENT_THREAD stops only the thread that hits it. If the class has no matching line,
	 * or has no line information, each nested type is tried in turn. The method throws when none
	 * of them succeeds.
	 */
	private boolean setJavaBreakPoint(ClassType classType, String cfmlPath, int lineNum, 
			boolean addToPendingList, boolean checkBPExists) throws Throwable {
		if(checkBPExists && isJavaBreakpointSet(cfmlPath, classType, lineNum))
			return true;
		if(isCFInterface(classType))
		{
			CFDebuggerExceptions.throwBreakpointInInterfaceException(cfmlPath, lineNum);
		}
		
		List lineLocations = null;
		
		try
		{
			lineLocations = classType.allLineLocations();
		}catch(AbsentInformationException e)
		{}
		
		ArrayList bprs = new ArrayList();
		
		if( lineLocations != null )
		{
			Object[] locs = lineLocations.toArray();
			Arrays.sort(locs, locationComparator);
			
			for( int i = 0; i < locs.length; i++)
			{
				Location loc = (Location)locs[i];
				
				if( loc.lineNumber() == lineNum )
				{
					BreakpointRequest bpr = debugManager.getVm().eventRequestManager().createBreakpointRequest(loc);
					bpr.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
					if(bpr == null)
						CFDebuggerExceptions.throwBreakPointSetFailedException(cfmlPath, lineNum);
					bpr.enable();
					bprs.add(bpr);
					break;
				}
			}
			if( bprs.size() > 0 )
				return true;
		}
		// Line not found in this class; try its nested types
		List nestedTypes = classType.nestedTypes();
		boolean bpSet = false;
		Iterator it = nestedTypes.iterator();
		while(it.hasNext())
		{
			String nestedClassName = ((ReferenceType)it.next()).name();
			int ret = 0;
			try { 
				// Nested types are retried by name. An invalid location there counts as 0. A
				// nested class that is not loaded returns -1: its line is saved under that name,
				// but it does not count as set.
				ret = setJavaBreakPoint(nestedClassName, cfmlPath, lineNum, false, checkBPExists);
			} catch(CFDebuggerExceptions.InvalidBreakpointLocationException e) {
				ret = 0;
			} 
			if(ret == 1)
			{
				bpSet = true;
				break;
			}
		}
		if(!bpSet)
			CFDebuggerExceptions.throwInvalidBreakpointLocationException(cfmlPath,lineNum,-1);
		return bpSet;
	}
	
	/**
	 * The remote path is normalized exactly as in setBreakPoint, so the same key is removed.
	 */
	public void removeBreakpoint(String sessionId, String cfmlPath, int
			lineNum) throws Throwable {
		ClientDebugSession session = debugManager.getDebugSession(sessionId);
		
		if(session == null)
			CFDebuggerExceptions.throwDebugSessionNotFound(sessionId);
		
		if( session.isRemoteSession() )
		{
			cfmlPath = getCanonicalPathOfTemplate(cfmlPath);
		}
		
		session.removeBreakpoint(cfmlPath, lineNum, debugManager.getVm());
	}
	
	public void removeallBreakpoints(String sessionId) throws Throwable
	{
		ClientDebugSession session = debugManager.getDebugSession(sessionId);
		
		if(session == null)
			CFDebuggerExceptions.throwDebugSessionNotFound(sessionId);
		
		session.removeAllBreakpoints(debugManager.getVm());
	}
	
	/**
	 * Backslashes become slashes, then the path is resolved to a canonical form. For example,
	 * dir\a.cfm becomes dir/a.cfm before resolution. If resolving fails, the slash-converted path
	 * is returned.
	 */
	private String getCanonicalPathOfTemplate(String path)
	{
		try
		{
			path = path.replace('\\','/');
			File cfmlFile = new File(path);
			return cfmlFile.getCanonicalPath();
		}catch(Throwable t)
		{
			return path;
		}
	}
	
	/**
	 * Does nothing until the wrapper class is loaded. The request reports caught exceptions only,
	 * not uncaught ones, and is re-enabled on each call.
	 */
	public void setBreakpointOnException() throws Throwable 
	{
		List classList = debugManager.getVm().classesByName("coldfusion.debug.DebuggerExceptionWrapper");
		
		if(classList.size() == 0) {
			return;
		}
		
		if (exceptionBPRequest == null) { 	
			exceptionBPRequest =
				debugManager.getVm().eventRequestManager().createExceptionRequest((ReferenceType)classList.get(0), true, false);	
			exceptionBPRequest.setSuspendPolicy(ExceptionRequest.SUSPEND_EVENT_THREAD); 
		}	
		exceptionBPRequest.setEnabled(true);
	}
	
	/**
	 * The request is kept, so a later setBreakpointOnException only enables it again.
	 */
	public void removeBreakpointOnException() throws Throwable
	{
		if (exceptionBPRequest != null) {
			exceptionBPRequest.setEnabled(false);
		}			
	}
}
