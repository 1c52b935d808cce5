package coldfusion.monitor.util;

import coldfusion.monitor.stack.CFStack;

/**
 * A timed run of a tag, named like "cfquery".
 */
public class TagStat extends PageElementStat
{
    public TagStat(String tagName, String templatePath, int lineNo, long startTime, long endTime, CFStack stackTrace)
    {
        super(tagName, templatePath, lineNo, startTime, endTime, stackTrace);
    }

    public boolean isTag()
    {
        return true;
    }
}
