package coldfusion.debugger;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The line tables of the methods the debugger stops in, by class name: for each method the code
 * indexes where a line starts. A class prepared again under the same name drops its entry.
 */
public final class ClassMethodLineTableCache
{
    /** class name to (Method to sorted long[] of line start indexes) */
    private static final Map classes = new HashMap();

    private ClassMethodLineTableCache()
    {
    }

    /**
     * Whether the location is where a line of its method starts.
     */
    public static boolean isLineStart(Location loc)
    {
        long[] starts = getLineStarts(loc.method(), loc.declaringType().name());
        return starts != null && Arrays.binarySearch(starts, loc.codeIndex()) >= 0;
    }

    /**
     * The sorted code indexes where the method's lines start; null when it has no line table.
     */
    public static long[] getLineStarts(Method method, String className)
    {
        synchronized (classes) {
            Map methods = (Map) classes.get(className);
            if (methods == null) {
                methods = new HashMap();
                classes.put(className, methods);
            }
            if (methods.containsKey(method)) {
                return (long[]) methods.get(method);
            }
            long[] starts = null;
            try {
                List lines = method.allLineLocations();
                starts = new long[lines.size()];
                int i = 0;
                for (Iterator it = lines.iterator(); it.hasNext();) {
                    starts[i++] = ((Location) it.next()).codeIndex();
                }
                Arrays.sort(starts);
            } catch (AbsentInformationException e) {
                starts = null;
            }
            methods.put(method, starts);
            return starts;
        }
    }

    public static void removeClass(String className)
    {
        synchronized (classes) {
            classes.remove(className);
        }
    }

    public static void clear()
    {
        synchronized (classes) {
            classes.clear();
        }
    }
}
