/*
 * Copies any Cloneable by invoking its public no-argument clone() through reflection, and turns
 * lookup and access failures into CloneNotSupportedException.
 */
package coldfusion.runtime;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Calls the public clone() of an object that only declares itself Cloneable.
 */
public class Cloner {

    public static Object clone(Cloneable o) throws CloneNotSupportedException {
        try {
            // getMethod sees only public methods, so a class that never makes clone() public fails
            // here.
            Method m = o.getClass().getMethod("clone");
            return m.invoke(o);
        } catch (NoSuchMethodException e) {
            throw new CloneNotSupportedException(o.getClass().getName());
        } catch (IllegalAccessException e) {
            throw new CloneNotSupportedException(o.getClass().getName());
        } catch (InvocationTargetException e) {
            // Unwraps what clone() threw: CloneNotSupportedException, runtime exceptions and
            // errors pass through as they are, and other checked ones are wrapped.
            Throwable t = e.getTargetException();
            if (t instanceof CloneNotSupportedException) {
                throw (CloneNotSupportedException) t;
            }
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new RuntimeException(t);
        }
    }
}
