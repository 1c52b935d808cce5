/*
 * A bean serializer factory whose serializers write bean data the way the inherited Axis bean
 * serializer does, but write the WSDL schema of the class from JavaBeans introspection rather than
 * from the Axis type description. getGeneralPurpose passes the factory's Java type, XML type, type
 * description and property descriptors to the nested serializer. Its writeSchema builds a
 * complexType holding a sequence with one element per readable typed property of the class and its
 * superclasses, up to but not including Object.
 */
package coldfusion.xml.rpc;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;

import javax.xml.namespace.QName;

import org.apache.axis.description.TypeDesc;
import org.apache.axis.encoding.Serializer;
import org.apache.axis.encoding.ser.BeanSerializer;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.apache.axis.utils.BeanPropertyDescriptor;
import org.apache.axis.wsdl.fromJava.Types;
import org.w3c.dom.Element;

/**
 * Serializes the skeleton bean of a component as a bean, and describes it in the WSDL as a
 * complex type of all its properties, base components' included, without the skeleton base
 * class showing as a type of its own.
 */
public class SkeletonSerializerFactory extends BeanSerializerFactory
{
    public SkeletonSerializerFactory(Class javaType, QName xmlType)
    {
        super(javaType, xmlType);
    }

    /**
     * Ignores the mechanism type and gives each serializer the factory's descriptions, so only
     * schema writing differs from the inherited bean serializer.
     */
    protected Serializer getGeneralPurpose(String mechanismType)
    {
        return new SkeletonSerializer(javaType, xmlType, typeDesc, propertyDescriptor);
    }

    static class SkeletonSerializer extends BeanSerializer
    {
        SkeletonSerializer(Class javaType, QName xmlType, TypeDesc typeDesc, BeanPropertyDescriptor[] pds)
        {
            super(javaType, xmlType, typeDesc, pds);
        }

        public Element writeSchema(Class javaType, Types types) throws Exception
        {
            Element complexType = types.createElement("complexType");
            Element sequence = types.createElement("sequence");
            complexType.appendChild(sequence);
            PropertyDescriptor[] pds;
            try
            {
                // Using Object as the stop class keeps the properties of every superclass below it
                // and leaves out Object's own "class" property.
                pds = Introspector.getBeanInfo(javaType, Object.class).getPropertyDescriptors();
            }
            catch (IntrospectionException e)
            {
                // A failed introspection gives an empty sequence instead of an exception.
                pds = new PropertyDescriptor[0];
            }
            for (int i = 0; i < pds.length; i++)
            {
                Class type = pds[i].getPropertyType();
                // An indexed property with only indexed accessors has no plain property type, so
                // it gets no element.
                if (type == null)
                {
                    continue;
                }
                Element el = types.createElement("element");
                el.setAttribute("name", pds[i].getName());
                el.setAttribute("type", types.writeType(type));
                // A primitive can never be null, so only object-typed properties are marked
                // nillable.
                if (!type.isPrimitive())
                {
                    el.setAttribute("nillable", "true");
                }
                sequence.appendChild(el);
            }
            return complexType;
        }
    }
}
