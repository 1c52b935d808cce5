package coldfusion.debugger;

import com.sun.jdi.Location;

import java.util.Comparator;

/**
 * Orders code locations by line, then by their place in the code, so the first location of a
 * line is the one where its code starts.
 */
public class LineLocationComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        Location l1 = (Location) o1;
        Location l2 = (Location) o2;
        int d = l1.lineNumber() - l2.lineNumber();
        if (d != 0) {
            return d;
        }
        long c = l1.codeIndex() - l2.codeIndex();
        if (c != 0) {
            return c < 0 ? -1 : 1;
        }
        return l1.method().name().compareTo(l2.method().name());
    }
}
