package coldfusion.cloud;

import coldfusion.runtime.Struct;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.ParameterizedType;

/**
 * An extendable object mapper class to use for mapping a CF Struct object
 * into a service properties class object.
 * The target class is read by reflection from the generic superclass, so a ClassCastException
 * can occur at runtime when this class is not subclassed with a concrete type argument.
 * Do take care of catching it explicitly.
 * @param <T> the target class
 */
public class StructObjectMapper<T> {

    private ObjectMapper mapper ;
    private Class<T> persistentClass ;

    public StructObjectMapper(){
        mapper = new ObjectMapper() ;
        // Reads the type argument of the direct superclass. For example, a subclass of
        // StructObjectMapper<Props> maps to Props.
        this.persistentClass = (Class<T>) ((ParameterizedType)getClass().getGenericSuperclass())
                .getActualTypeArguments()[0];
    }

    public T getObject(Struct struct){
        // Jackson converts the struct's metadata map into the target type's properties.
        return mapper.convertValue(struct.getMetaData(),persistentClass) ;
    }
}
