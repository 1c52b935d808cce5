/*
 * Plain holder for one variable's description: its name, type and scope, the function and template
 * it belongs to, and its size. It is filled through setters and read back unchanged.
 */
package coldfusion.monitor.beans;

/**
 * A variable of a request as reported to the monitoring store.
 */
public class VariableBean
{
    private String name;
    private String type;
    private String scope;
    private String functionName;
    private String templateName;
    /**
     * Boxed, so it stays null until setSize is called; unboxing it into a long while null throws
     * NullPointerException.
     */
    private Long size;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getScope()
    {
        return scope;
    }

    public void setScope(String scope)
    {
        this.scope = scope;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public void setFunctionName(String functionName)
    {
        this.functionName = functionName;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    public void setTemplateName(String templateName)
    {
        this.templateName = templateName;
    }

    public Long getSize()
    {
        return size;
    }

    public void setSize(Long size)
    {
        this.size = size;
    }
}
