// Stand-in for the string utilities library the monitor code imports (not available from a
// registry): plain replacement of every occurrence of a substring.
package macromedia.util;

public final class StringUtils
{
    private StringUtils()
    {
    }

    /**
     * s with every occurrence of target replaced by replacement; s itself when target is empty.
     */
    public static String replaceAll(String s, String target, String replacement)
    {
        if (s == null || target == null || target.length() == 0)
        {
            return s;
        }
        return s.replace(target, replacement == null ? "" : replacement);
    }
}
