package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;

/**
 * Start or end of a function call: a built-in function or a UDF.
 */
public class FunctionEvent extends RequestEvent
{
    private final String functionName;
    private final String templatePath;
    private final Object parent;
    private final Object arguments;

    public FunctionEvent(RequestMonitorData rmd, String functionName, String templatePath, Object parent, Object arguments)
    {
        super(rmd);
        this.functionName = functionName;
        this.templatePath = templatePath;
        this.parent = parent;
        this.arguments = arguments;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    /**
     * The page or component the UDF runs in; null for a built-in function.
     */
    public Object getParent()
    {
        return parent;
    }

    /**
     * The call's arguments (an array, a Map or an argument collection); null for a built-in
     * function.
     */
    public Object getArguments()
    {
        return arguments;
    }

    public boolean isBuiltIn()
    {
        return parent == null;
    }
}
