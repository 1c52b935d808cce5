/*
 * Holds one tag's start or end within a monitored request: the constructor hands the request's
 * monitor data to RequestEvent and keeps the tag object, its name, template path and line in final
 * fields, which the getters return as given.
 */
package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;

/**
 * Start or end of a tag.
 */
public class TagEvent extends RequestEvent
{
    private final Object tag;
    private final String tagName;
    private final String templatePath;
    private final int lineNo;

    public TagEvent(RequestMonitorData rmd, Object tag, String tagName, String templatePath, int lineNo)
    {
        super(rmd);
        this.tag = tag;
        this.tagName = tagName;
        this.templatePath = templatePath;
        this.lineNo = lineNo;
    }

    public Object getTag()
    {
        return tag;
    }

    /**
     * The tag's CFML name, such as "cfquery".
     */
    public String getTagName()
    {
        return tagName;
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    public int getLineNo()
    {
        return lineNo;
    }
}
