package coldfusion.xml.rpc;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * The base of the BeanInfo classes SkeletonAssembler builds for component beans, so that a
 * bean's properties are its component's declared properties, in declared order, base component
 * first. A generated getPropertyDescriptors names its component (__bean), then each property
 * (__property), then calls its superclass' version; this base one hands back what was gathered.
 * For CFComponentSkeleton itself it gives no properties.
 */
public class CFComponentSkeletonBeanInfo extends SimpleBeanInfo
{
    /** The property groups, one per component, most derived first. */
    private final List groups = new ArrayList();
    private Class beanClass;

    /**
     * Starts the properties of the named component.
     */
    protected void __bean(String cfcName)
    {
        String className = SkeletonClassLoader.getSafeJavaName(cfcName);
        if (beanClass == null)
        {
            try
            {
                ClassLoader loader = getClass().getClassLoader();
                beanClass = Class.forName(className, false, loader);
            }
            catch (ClassNotFoundException e)
            {
                throw new IllegalStateException("The bean class " + className + " is not loaded.");
            }
        }
        groups.add(new ArrayList());
    }

    /**
     * Adds a property of the component named by the last __bean.
     */
    protected void __property(String name)
    {
        if (groups.isEmpty())
        {
            throw new IllegalStateException("No component named for property " + name);
        }
        try
        {
            ((List) groups.get(groups.size() - 1)).add(new PropertyDescriptor(name, beanClass));
        }
        catch (IntrospectionException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    public PropertyDescriptor[] getPropertyDescriptors()
    {
        List all = new ArrayList();
        for (int i = groups.size() - 1; i >= 0; i--)
        {
            all.addAll((List) groups.get(i));
        }
        groups.clear();
        beanClass = null;
        return (PropertyDescriptor[]) all.toArray(new PropertyDescriptor[all.size()]);
    }
}
