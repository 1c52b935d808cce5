package coldfusion.monitor.memory;

import coldfusion.monitor.util.AvgStatCalculator;

/**
 * Size statistics of one variable (name within a scope type) of a page or function.
 */
public class VariableStat
{
    private final String name;
    private final int scopeType;
    private final String templateName;
    private final String functionName;
    private String type;
    private long maxSize;
    private final AvgStatCalculator avgStatCalculator = new AvgStatCalculator();
    private transient MemoryTracker memoryTracker;

    public VariableStat(String name, int scopeType, String templateName, String functionName)
    {
        this.name = name;
        this.scopeType = scopeType;
        this.templateName = templateName;
        this.functionName = functionName;
    }

    /**
     * Records one sample. memoryTracker is the value's own tracker when it is a tracked
     * container, else null.
     */
    public synchronized void update(String type, long size, MemoryTracker memoryTracker)
    {
        this.type = type;
        this.memoryTracker = memoryTracker;
        if (size > maxSize)
        {
            maxSize = size;
        }
        avgStatCalculator.updateData(size);
    }

    /**
     * Folds another stat of the same variable into this one.
     */
    public synchronized void merge(VariableStat other)
    {
        if (other.type != null)
        {
            this.type = other.type;
        }
        if (other.maxSize > maxSize)
        {
            maxSize = other.maxSize;
        }
        if (other.memoryTracker != null)
        {
            memoryTracker = other.memoryTracker;
        }
        avgStatCalculator.updateData(other.maxSize);
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public int getScopeType()
    {
        return scopeType;
    }

    public String getTemplateName()
    {
        return templateName;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    public synchronized long getMaxSize()
    {
        return maxSize;
    }

    public AvgStatCalculator getAvgStatCalculator()
    {
        return avgStatCalculator;
    }

    public MemoryTracker getMemoryTracker()
    {
        return memoryTracker;
    }

    /**
     * The key under which a page keeps this variable's stat.
     */
    public String getKey()
    {
        return key(name, scopeType);
    }

    public static String key(String name, int scopeType)
    {
        return scopeType + ":" + (name == null ? "" : name.toUpperCase());
    }
}
