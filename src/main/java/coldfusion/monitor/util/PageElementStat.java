/*
 * Holds the facts of one timed run, fixed by a subclass constructor, plus an attribute list that
 * grows only through addTagAttribute. Subclasses only answer isTag. getExecutionTime and toString
 * are derived from the stored start and end times.
 */
package coldfusion.monitor.util;

import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.stack.CFStack;

import java.util.ArrayList;
import java.util.List;

/**
 * One timed run of a tag or function within a request, with the CF stack at its start.
 */
public abstract class PageElementStat
{
    private final String name;
    private final String templatePath;
    private final int lineNo;
    private final long startTime;
    private final long endTime;
    private final CFStack stackTrace;
    private final List<TagAttribute> tagAttributes = new ArrayList<TagAttribute>();

    protected PageElementStat(String name, String templatePath, int lineNo, long startTime, long endTime, CFStack stackTrace)
    {
        this.name = name;
        this.templatePath = templatePath;
        this.lineNo = lineNo;
        this.startTime = startTime;
        this.endTime = endTime;
        // A null stack becomes an empty CFStack, so getStackTrace never returns null.
        this.stackTrace = stackTrace != null ? stackTrace : new CFStack();
    }

    public String getName()
    {
        return name;
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    public int getLineNo()
    {
        return lineNo;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public long getEndTime()
    {
        return endTime;
    }

    public long getExecutionTime()
    {
        // Start 1000 and end 1250 give 250; toString labels this value as milliseconds.
        return endTime - startTime;
    }

    public CFStack getStackTrace()
    {
        return stackTrace;
    }

    /**
     * The attributes recorded for this run; a fresh list the caller may extend.
     */
    public List<TagAttribute> getTagAttributes()
    {
        // Returns a copy, so changes the caller makes to it never reach the stored attributes.
        return new ArrayList<TagAttribute>(tagAttributes);
    }

    public void addTagAttribute(TagAttribute attribute)
    {
        tagAttributes.add(attribute);
    }

    public abstract boolean isTag();

    public String toString()
    {
        return getClass().getSimpleName() + "[" + name + " " + templatePath + ":" + lineNo + " " + getExecutionTime() + "ms]";
    }
}
