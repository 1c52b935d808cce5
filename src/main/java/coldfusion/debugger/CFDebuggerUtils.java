package coldfusion.debugger;

import coldfusion.compiler.NeoTranslator;

import java.io.File;
import java.io.IOException;

/**
 * Template names as the compiler gives them: the class of a template and the test for template
 * source names.
 */
public final class CFDebuggerUtils
{
    private CFDebuggerUtils()
    {
    }

    /**
     * The name of the page class the compiler makes of the template, which it names after the
     * canonical file; null when the file does not exist.
     */
    public static String getClassName(File template)
    {
        if (template == null || !template.isFile()) {
            return null;
        }
        File canonical;
        try {
            canonical = template.getCanonicalFile();
        } catch (IOException e) {
            canonical = template.getAbsoluteFile();
        }
        return NeoTranslator.getClassName(canonical);
    }

    /**
     * Whether a class's source name is a template (the compiler records the template's path).
     */
    public static boolean isCfmlFile(String sourceName)
    {
        if (sourceName == null) {
            return false;
        }
        String s = sourceName.toLowerCase();
        return s.endsWith(".cfm") || s.endsWith(".cfc") || s.endsWith(".cfml");
    }

    /**
     * The function name of a UDF class ("page$funcNAME"), or null for other classes.
     */
    public static String getFunctionName(String className)
    {
        int i = className == null ? -1 : className.indexOf("$func");
        return i < 0 ? null : className.substring(i + 5);
    }
}
