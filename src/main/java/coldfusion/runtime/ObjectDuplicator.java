/*
 * Duplicate() sends each value down one chain of type checks, and their order matters. Shared
 * immutables come first. Then come the runtime types that copy themselves, then plain Java maps,
 * collections and arrays, which are rebuilt with each element copied recursively. Dates, DOM nodes
 * and primitive arrays are cloned. Anything left goes to copyByMethod. One IdentityHashMap travels
 * through every recursive call, and a copy is stored in it before its children are copied, so a
 * repeated or cyclic reference finds that copy. Reflection failures surface as
 * UnableToDuplicateException.
 */
package coldfusion.runtime;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Deep copies for Duplicate(). Immutable values are shared; structs, arrays, components, dates,
 * binary values and XML nodes are copied. A container already copied in this run (found in
 * refCache) gives its earlier copy, so cycles are kept.
 */
public final class ObjectDuplicator {

    private ObjectDuplicator() {
    }

    public static Object duplicate(Object obj, IdentityHashMap refCache) throws IllegalAccessException {
        // Boxed primitives and strings are returned as they are and never enter refCache.
        if (obj == null || obj instanceof String || obj instanceof Number || obj instanceof Boolean
                || obj instanceof Character) {
            return obj;
        }
        // Callers may pass null to start a new run; recursive calls pass the same map on, so one
        // cache covers the whole walk.
        if (refCache == null) {
            refCache = new IdentityHashMap();
        }
        // Lookup is by identity, so two equal but distinct maps are copied separately, while the
        // same map reached twice gives one copy.
        Object done = refCache.get(obj);
        if (done != null) {
            return done;
        }
        // These types get the shared cache and do their own copying.
        if (obj instanceof TemplateProxy) {
            return ((TemplateProxy) obj).duplicate(refCache);
        }
        if (obj instanceof CloneableMap) {
            return ((CloneableMap) obj).duplicate(refCache);
        }
        if (obj instanceof ArgumentCollection) {
            return ((ArgumentCollection) obj).duplicate(refCache);
        }
        if (obj instanceof Array) {
            return Array.Duplicate((Array) obj, refCache);
        }
        // Any other Map, whatever its class, comes back as a Struct.
        if (obj instanceof Map) {
            Map src = (Map) obj;
            Struct copy = new Struct();
            // Registered before the entries are copied, so a map that contains itself resolves to
            // this copy rather than recursing forever.
            refCache.put(obj, copy);
            for (Iterator it = src.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                copy.put(e.getKey(), duplicate(e.getValue(), refCache));
            }
            return copy;
        }
        // Lists and other non-Set collections become an Array; a Set skips this branch and reaches
        // copyByMethod.
        if (obj instanceof List || (obj instanceof Collection && !(obj instanceof java.util.Set))) {
            Collection src = (Collection) obj;
            Array copy = new Array();
            refCache.put(obj, copy);
            for (Iterator it = src.iterator(); it.hasNext();) {
                copy.addElement(duplicate(it.next(), refCache));
            }
            return copy;
        }
        if (obj instanceof OleDateTime) {
            Object copy = ((OleDateTime) obj).clone();
            refCache.put(obj, copy);
            return copy;
        }
        if (obj instanceof Date) {
            Object copy = ((Date) obj).clone();
            refCache.put(obj, copy);
            return copy;
        }
        // A byte[] is not an Object[], so it needs its own branch; a shallow clone suffices for
        // primitives.
        if (obj instanceof byte[]) {
            Object copy = ((byte[]) obj).clone();
            refCache.put(obj, copy);
            return copy;
        }
        if (obj instanceof Object[]) {
            Object[] src = (Object[]) obj;
            // The copy keeps the source's component type, so a String[] stays a String[].
            Object[] copy = (Object[]) java.lang.reflect.Array.newInstance(src.getClass().getComponentType(), src.length);
            refCache.put(obj, copy);
            for (int i = 0; i < src.length; i++) {
                copy[i] = duplicate(src[i], refCache);
            }
            return copy;
        }
        // Only primitive arrays get here, since Object[] was handled above, so copying the values
        // is a full copy.
        if (obj.getClass().isArray()) {
            int n = java.lang.reflect.Array.getLength(obj);
            Object copy = java.lang.reflect.Array.newInstance(obj.getClass().getComponentType(), n);
            System.arraycopy(obj, 0, copy, 0, n);
            refCache.put(obj, copy);
            return copy;
        }
        if (obj instanceof org.w3c.dom.Node) {
            // cloneNode(true) copies the whole subtree under the node.
            Object copy = ((org.w3c.dom.Node) obj).cloneNode(true);
            refCache.put(obj, copy);
            return copy;
        }
        if (obj instanceof UDFMethod) {
            return obj;
        }
        // Other objects (queries among them) copy themselves when they offer duplicate(refCache),
        // duplicate() or a public clone(); anything else is shared.
        Object copy = copyByMethod(obj, refCache);
        // A null means no copy form was found, and the original is shared.
        if (copy != null) {
            refCache.put(obj, copy);
            return copy;
        }
        return obj;
    }

    /**
     * Tries duplicate(IdentityHashMap), then duplicate(), then clone() for Cloneable objects;
     * getMethod sees only public methods, so a non-public form counts as absent.
     */
    private static Object copyByMethod(Object obj, IdentityHashMap refCache) {
        Class c = obj.getClass();
        try {
            Method m = c.getMethod("duplicate", new Class[] { IdentityHashMap.class });
            return m.invoke(obj, new Object[] { refCache });
        } catch (NoSuchMethodException e) {
            // try the next form
        } catch (Exception e) {
            // Any failure other than the method being missing, such as an exception thrown inside
            // it, stops the duplication.
            throw new UnableToDuplicateException(e);
        }
        try {
            Method m = c.getMethod("duplicate", new Class[0]);
            return m.invoke(obj, new Object[0]);
        } catch (NoSuchMethodException e) {
            // try the next form
        } catch (Exception e) {
            throw new UnableToDuplicateException(e);
        }
        // clone() is tried only on Cloneable objects.
        if (obj instanceof Cloneable) {
            try {
                Method m = c.getMethod("clone", new Class[0]);
                return m.invoke(obj, new Object[0]);
            } catch (NoSuchMethodException e) {
                return null;
            } catch (Exception e) {
                throw new UnableToDuplicateException(e);
            }
        }
        return null;
    }

    public static class UnableToDuplicateException extends ApplicationException {
        public Throwable reason;

        public UnableToDuplicateException(Throwable reason) {
            this.reason = reason;
        }

        /**
         * The cause's toString() is appended when there is one.
         */
        public String getMessage() {
            return "The value could not be duplicated" + (reason != null ? ": " + reason : ".");
        }
    }

    public static class UnableToDuplicateCFCException extends ApplicationException {
        public Throwable reason;

        public UnableToDuplicateCFCException(Throwable reason) {
            this.reason = reason;
        }

        public String getMessage() {
            return "The component could not be duplicated" + (reason != null ? ": " + reason : ".");
        }
    }
}
