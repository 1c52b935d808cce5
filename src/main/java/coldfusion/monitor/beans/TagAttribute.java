package coldfusion.monitor.beans;

/**
 * A name and value of a tag or function attribute, as reported with a page element.
 */
public class TagAttribute
{
    private String name;
    private String value;

    public TagAttribute()
    {
    }

    public TagAttribute(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String toString()
    {
        return name + "=" + value;
    }
}
