/*
 * Keeps a template call stack as a linked chain of CFStackFrame objects, with the newest frame on
 * top and each frame linked to its caller. A push stores the current line number in the caller
 * frame, and a pop resets that line to undefined, so only frames below the top show a call-site
 * line. A cached pointer to the nearest function frame is set on push and recomputed only when a
 * function frame is popped. copy returns a deep snapshot, and toString prints the chain from the
 * top down as a trace.
 */
package coldfusion.monitor.stack;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.List;

public class CFStack {

	private CFStackFrame currentStackFrame;
	private int size = 0;
	private CFStackFrame currentFunctionStackFrame;
	
	public CFStack() {
		super();
	}
	
	/**
	 * Relies on CFStackFrame.copy copying every frame below as well. The function pointer is found
	 * again by walking the new chain, because it must point into the copy and not the source. An
	 * empty source leaves the default null, null and 0.
	 */
	private CFStack(CFStack cfStack) {
		if (!cfStack.isEmpty())
		{
			this.currentStackFrame = cfStack.peekStackFrame().copy(); 
			this.size = cfStack.getSize();
			this.currentFunctionStackFrame = findCurrentFunctionStackFrame();
		}
	}

	public void pushStackFrame(String templatePath, String elementName, int lineNo, boolean isTag)
	{
		CFStackFrame stackFrame = new CFStackFrame(templatePath, elementName, isTag);
		if (currentStackFrame != null)
		{
			currentStackFrame.setLineNo(lineNo);
		}
		stackFrame.setNextFrame(currentStackFrame);
		currentStackFrame = stackFrame;
		size++;
		// isFunction is true only for a non-tag frame that has an element name. Tag frames leave
		// the cached pointer unchanged.
		if (stackFrame.isFunction())
		{
			currentFunctionStackFrame = stackFrame;
		}
	}

	public CFStackFrame popStackFrame()
	{
		// Throws EmptyStackException when the stack is empty,
		// otherwise returns the removed top frame
		CFStackFrame stackFrame = null;
		if (currentStackFrame != null)
		{
			stackFrame = currentStackFrame;
			currentStackFrame = stackFrame.getNextFrame();
			stackFrame.setNextFrame(null);
			if (currentStackFrame != null)
			{
				// The caller is running again, so its call-site line goes back to 0 and toString
				// leaves it out.
				currentStackFrame.setLineNo(CFStackFrame.UNDEFINED_LINE_NO);
			}
			size--;
			// Only removing a function frame can make the cached pointer stale. Other pops keep
			// it.
			if (stackFrame.isFunction())
			{
				currentFunctionStackFrame = findCurrentFunctionStackFrame();
			}
		}
		else
		{
			throw new EmptyStackException();
		}
		
		return stackFrame;
	}

	/**
	 * Walks down from the top and returns null when no frame below is a function.
	 */
	private CFStackFrame findCurrentFunctionStackFrame()
	{
		CFStackFrame stackFrame = currentStackFrame;
		while ((stackFrame != null) && !stackFrame.isFunction())
		{
			stackFrame = stackFrame.getNextFrame();
		}
		return stackFrame;
	}

	public CFStackFrame peekStackFrame()
	{
		return currentStackFrame;
	}
	
	public CFStackFrame peekFunctionStackFrame()
	{
		return currentFunctionStackFrame;
	}

	public boolean isEmpty()
	{
		return (currentStackFrame == null);
	}

	public int getSize()
	{
		return size;
	}

	private static final String LINE_SEP = System.getProperty("line.separator");
	private static final String AT = "at ";
	
	/**
	 * The top frame prints without a prefix and each deeper frame prints on its own line after "at
	 * ". For example: "b.cfm bar()", then "at a.cfm foo() : 5". An empty stack gives "".
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		
		CFStackFrame stackFrame = currentStackFrame;
		if (currentStackFrame != null)
		{
			stackFrame.toString(buffer);
			stackFrame = stackFrame.getNextFrame();
		
			while (stackFrame != null)
			{
				buffer.append(LINE_SEP);
				buffer.append(AT);				
				stackFrame.toString(buffer);
				stackFrame = stackFrame.getNextFrame();
			}
		}
		return buffer.toString();
	}
	
	public List getStackFramesAsStrings() {
		List list = new ArrayList(size);
		// Stack frames records from the top,
		// i.e. 1-th element is a top frame frame
		CFStackFrame stackFrame = currentStackFrame;
		while (stackFrame != null) {			
			list.add(stackFrame.toString());
			stackFrame = stackFrame.getNextFrame();
		}
		return list;
	}
	
	/**
	 * The snapshot shares no frames with this stack, so later pushes and pops leave it unchanged.
	 */
	public CFStack copy()
	{
		return new CFStack(this);
	}
	
}
