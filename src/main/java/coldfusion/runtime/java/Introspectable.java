package coldfusion.runtime.java;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;

/**
 * Reflection view of a Java class as the runtime uses it: fields and methods looked up by name
 * without regard to case, and overloads chosen for the arguments of a call.
 */
public interface Introspectable
{
    /** The public field of that name (any case), or null. */
    public Field getField(String fieldname);

    /** The upper-cased names of the public fields. */
    public Enumeration getFieldNames();

    /** The method taking exactly or by Java widening the given arguments, or null when none does. */
    public Method findMethod(String methodName, Object[] args) throws MethodSelectionException;

    /** The method the arguments convert to by CFML rules; throws when none or several fit. */
    public Method findMethodUsingCFMLRules(String methodName, Object[] args) throws MethodSelectionException;

    /** The constructor taking exactly or by Java widening the given arguments, or null. */
    public Constructor findConstructor(Object[] args) throws MethodSelectionException;

    /** The constructor the arguments convert to by CFML rules, or null. */
    public Constructor findConstructorUsingCFMLRules(Object[] args) throws MethodSelectionException;

    /** Every public method of that name (any case), or null. */
    public ArrayList getMethodList(String methodName);
}
