package coldfusion.monitor.util;

import coldfusion.monitor.stack.CFStack;

/**
 * A timed call of a function: a built-in one or a UDF.
 */
public class FunctionStat extends PageElementStat
{
    public FunctionStat(String functionName, String templatePath, int lineNo, long startTime, long endTime, CFStack stackTrace)
    {
        super(functionName, templatePath, lineNo, startTime, endTime, stackTrace);
    }

    public boolean isTag()
    {
        return false;
    }
}
