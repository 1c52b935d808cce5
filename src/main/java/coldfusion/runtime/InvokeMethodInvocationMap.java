/*
 * Stores each invoker under Key.getInstance of its key's string form. get passes Key arguments
 * through as they are and converts any other argument the same way put does.
 */
package coldfusion.runtime;

import coldfusion.util.Key;

import java.util.HashMap;

public class InvokeMethodInvocationMap<T> extends HashMap<Object, MethodInvoker<T>>
{
    private static final long serialVersionUID = 1L;

    @Override
    public MethodInvoker<T> get(Object obj) {
        if(obj instanceof Key){
            return super.get(obj);
        }
        // A null lookup argument throws NullPointerException here.
        return super.get(Key.getInstance(obj.toString())); 
    }

    @Override
    public MethodInvoker<T> put(Object key, MethodInvoker<T> method) {
        return super.put(Key.getInstance(key.toString()), method);
    }
}
