/*
 * Wraps a component proxy that provides custom serialization and calls the proxy's same-named
 * functions within the current request's page context. Before each call the media type is
 * normalized: a type that contains xml in any letter case becomes XML, otherwise one that contains
 * json becomes JSON, and any other type is passed on unchanged.
 */
package coldfusion.runtime.provider;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;

import java.util.regex.Pattern;

public class SerializerProxyWrapper
{
    private static final String JSON = "JSON";
    private static final String XML = "XML";
    private static final String CAN_SERIALIZE =   "canSerialize";
    private static final String SERIALIZE_DATA =   "serialize";
    private static final String CAN_DESERIALIZE =   "canDeserialize";
    private static final String DESERIALIZE_DATA =   "deserialize";      
    private final TemplateProxy proxy; 
    /**
     * matches() must cover the whole string, so the (.)* on each side lets the word appear
     * anywhere; for example, application/json;charset=utf-8 matches JSONRegex.
     */
    private static final Pattern XMLRegex = Pattern.compile("(.)*[Xx][Mm][Ll](.)*");;
    private static final Pattern JSONRegex = Pattern.compile("(.)*[Jj][Ss][Oo][Nn](.)*");;

    public SerializerProxyWrapper(TemplateProxy proxy) throws Throwable
    {
        this.proxy = proxy;
    }

    public String serialize(Object obj, String acceptType) throws Throwable
    {    
        // XML is tested first, so a type that contains both words, such as application/json+xml,
        // becomes XML.
        if(XMLRegex.matcher(acceptType).matches()){
            acceptType = XML;
        } else if (JSONRegex.matcher(acceptType).matches()) {
            acceptType = JSON;
        }
        Object[] args = new Object[]{obj, acceptType};    
        // The result is cast to String, so a component that returns a non-string causes a
        // ClassCastException.
        return (String) proxy.invoke(SERIALIZE_DATA, args, FusionContext.getCurrent().pageContext);
    }

    public Object deserialize(String strToBeDeserialized, String mimeType, String returnType) throws Throwable
    {
        if(XMLRegex.matcher(mimeType).matches()){
            mimeType = XML;
        } else if (JSONRegex.matcher(mimeType).matches()) {
            mimeType = JSON;
        }
        Object[] args;
        // returnType is passed only when it is given, so the component's deserialize receives
        // either two or three arguments.
        if(returnType == null)
            args = new Object[]{strToBeDeserialized, mimeType};
        else
            args = new Object[]{strToBeDeserialized, mimeType, returnType};
        return  proxy.invoke(DESERIALIZE_DATA, args, FusionContext.getCurrent().pageContext);
    }

    public boolean canSerialize(String mediaType) throws Throwable
    {
        Object[] args = new Object[0];
        
        if(XMLRegex.matcher(mediaType).matches()){
            args = new Object[] {XML};
        } else if (JSONRegex.matcher(mediaType).matches()) {
            args = new Object[] {JSON};
        } else {
         args = new Object[]{mediaType};
        }
      // The component's answer goes through Cast._boolean, so it is converted by that cast rather
      // than required to be a Java Boolean.
      return Cast._boolean(proxy.invoke(CAN_SERIALIZE, args, FusionContext.getCurrent().pageContext));
    }
    
    public boolean canDeSerialize(String mediaType) throws Throwable
    {       
        Object[] args = new Object[0];      
        if(XMLRegex.matcher(mediaType).matches()){
             args = new Object[] {XML};
        } else if (JSONRegex.matcher(mediaType).matches()) {
              args = new Object[] {JSON};
        } else {    
          args = new Object[]{mediaType};
        }
      return Cast._boolean(proxy.invoke(CAN_DESERIALIZE, args, FusionContext.getCurrent().pageContext));
    }
}
