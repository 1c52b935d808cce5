/*
 * Holds one stack entry: template path, element name, tag flag, call-site line, creation time in
 * milliseconds and a link to the frame below. The creation time serves as the element's start
 * time. Copying a frame copies the whole chain beneath it recursively. toString writes the frame
 * into a shared buffer so that CFStack can build a multi-line trace.
 */
package coldfusion.monitor.stack;

public class CFStackFrame {
	
	/**
	 * A line of 0 means no call is in progress from this frame, and toString then prints no line.
	 */
	public static final int UNDEFINED_LINE_NO = 0;
	
	private String templatePath;
	private String elementName;
	private int lineNo = UNDEFINED_LINE_NO;
	private boolean isTag;
	/**
	 * Set once at construction. Copies keep the original value, so durations measured from a copy
	 * still use the real start time.
	 */
	private long insertedAt;
	private CFStackFrame nextFrame;

	CFStackFrame(String templatePath, String elementName, boolean isTag)
	{
		this.templatePath = templatePath;
		this.elementName = elementName;
		this.isTag = isTag;
		this.insertedAt = System.currentTimeMillis();
	}

	// copying counsturctor
	private CFStackFrame(CFStackFrame copyFrom)
	{
		this.templatePath = copyFrom.getTemplatePath(); 
		this.elementName = copyFrom.getElementName();
		this.isTag = copyFrom.isTag();
		this.lineNo = copyFrom.getLineNo();
		this.insertedAt = copyFrom.getInsertedAt();
		// Recursion copies every frame below, one nested call per frame, so the copy is
		// independent of the live chain.
		CFStackFrame nextFrame = copyFrom.getNextFrame();
		if (nextFrame != null)
		{
			this.nextFrame = nextFrame.copy();
		}
	}
	
	public void setNextFrame(CFStackFrame stackFrame)
	{
		this.nextFrame = stackFrame;
	}

	public CFStackFrame getNextFrame()
	{
		return this.nextFrame;
	}

	public int getLineNo()
	{
		return lineNo;
	}

	public void setLineNo(int lineNo)
	{
		this.lineNo = lineNo;
	}
	
	public String getElementName() {
		return elementName;
	}

	public boolean isTag()
	{
		return isTag;
	}

	/**
	 * A non-tag frame with a null name is neither a tag nor a function here.
	 */
	public boolean isFunction() {
		return !isTag && (elementName != null);
	}

	public String getTemplatePath() {
		return templatePath;
	}

	public long getInsertedAt() {
		return insertedAt;
	}

	private static final String SPACE = " ";
	private static final String COLON = ":";
	private static final String PARENTHESIS = "()";

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		toString(buffer);
		return buffer.toString();
	}

	public void toString(StringBuffer buffer) {
		buffer.append(templatePath).append(SPACE);
		if (elementName != null) {
			buffer.append(elementName);
		}
		if (!isTag) {
			buffer.append(PARENTHESIS);
		}
		if (lineNo != UNDEFINED_LINE_NO)
		{
			buffer.append(SPACE).append(COLON).append(SPACE).append(lineNo);
		}
	}

	CFStackFrame copy()
	{
		return new CFStackFrame(this);
	}	
}
