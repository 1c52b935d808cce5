package coldfusion.flash.messaging.io.amf.Translator;

import coldfusion.runtime.NeoException;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;

import java.util.Map;

/**
 * The base of the translators between ActionScript and CFML values. It holds the settings of a
 * destination: whether component, query and struct keys are forced to lower case, whether
 * component properties go through their get/set methods, and whether typed objects coming in
 * stay structs.
 */
public abstract class CFTranslator
{
    protected boolean lcase_CFC = false;
    protected boolean lcase_QUERY = false;
    protected boolean lcase_STRUCT = false;
    protected boolean useGetSetMethods = true;
    protected boolean useStructs = false;

    /**
     * Reads the settings: "force-cfc-lowercase", "force-query-lowercase",
     * "force-struct-lowercase", "use-accessors" and "use-structs", each "true" or "false".
     * Settings not in the map keep their values.
     */
    public void setProperties(Map properties)
    {
        if (properties == null)
        {
            return;
        }
        lcase_CFC = flag(properties, "force-cfc-lowercase", lcase_CFC);
        lcase_QUERY = flag(properties, "force-query-lowercase", lcase_QUERY);
        lcase_STRUCT = flag(properties, "force-struct-lowercase", lcase_STRUCT);
        useGetSetMethods = flag(properties, "use-accessors", useGetSetMethods);
        useStructs = flag(properties, "use-structs", useStructs);
    }

    private static boolean flag(Map properties, String name, boolean dflt)
    {
        Object v = properties.get(name);
        if (v == null)
        {
            return dflt;
        }
        String s = v.toString().trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1");
    }

    public abstract Object translate(Object suppliedObject);

    /**
     * The component's getter of the property (getName), or null when it has none.
     */
    protected UDFMethod findGetMethod(TemplateProxy template, String property)
    {
        return findMethod(template, "get" + property);
    }

    /**
     * The component's setter of the property (setName), or null when it has none.
     */
    protected UDFMethod findSetMethod(TemplateProxy template, String property)
    {
        return findMethod(template, "set" + property);
    }

    private static UDFMethod findMethod(TemplateProxy template, String name)
    {
        if (template == null)
        {
            return null;
        }
        try
        {
            return template.resolveMethod(name, false);
        }
        catch (NeoException e)
        {
            // a value that is not a function is no accessor
            return null;
        }
    }
}
