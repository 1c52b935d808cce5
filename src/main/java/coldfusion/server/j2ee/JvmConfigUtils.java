package coldfusion.server.j2ee;

import coldfusion.util.OrderedProperties;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

/**
 * Reads and writes the launcher's jvm.config: a properties file whose "java.args" entry holds
 * the JVM arguments, separated by white space (double quotes group an argument with spaces).
 */
public final class JvmConfigUtils
{
    public static final String JAVA_ARGS = "java.args";

    private JvmConfigUtils()
    {
    }

    /**
     * The file's entries, in their order.
     */
    public static OrderedProperties getJVMConfig(String path) throws IOException
    {
        OrderedProperties props = new OrderedProperties();
        InputStream in = new FileInputStream(path);
        try
        {
            props.load(in);
        }
        finally
        {
            in.close();
        }
        return props;
    }

    /**
     * Writes the entries back in their order.
     */
    public static void storeJVMConfig(String path, OrderedProperties props) throws IOException
    {
        OutputStream out = new FileOutputStream(path);
        try
        {
            props.store(out);
        }
        finally
        {
            out.close();
        }
    }

    /**
     * The java.args entry, or "" when there is none.
     */
    public static String getJavaArgs(String path) throws IOException
    {
        String args = getJVMConfig(path).getProperty(JAVA_ARGS);
        return args == null ? "" : args.trim();
    }

    /**
     * Adds the arguments of the java.args entry to args, one per element, quotes kept. With
     * expand, a {name} in an argument is replaced by the file's entry or system property of that
     * name, when there is one.
     */
    public static void getJavaArgsList(String path, List args, boolean expand) throws IOException
    {
        OrderedProperties props = getJVMConfig(path);
        String value = props.getProperty(JAVA_ARGS, "");
        if (expand)
            value = expand(value, props);
        splitArgs(value, args);
    }

    /**
     * Adds the white-space separated arguments of the text to args and returns args.
     */
    public static List splitArgs(String text, List args)
    {
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean inArg = false;
        for (int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if (c == '"')
            {
                quoted = !quoted;
                current.append(c);
                inArg = true;
            }
            else if (Character.isWhitespace(c) && !quoted)
            {
                if (inArg)
                {
                    args.add(current.toString());
                    current.setLength(0);
                    inArg = false;
                }
            }
            else
            {
                current.append(c);
                inArg = true;
            }
        }
        if (inArg)
            args.add(current.toString());
        return args;
    }

    /**
     * The arguments joined by single spaces.
     */
    public static String joinArgs(List args)
    {
        StringBuilder sb = new StringBuilder();
        Iterator it = args.iterator();
        while (it.hasNext())
        {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(it.next());
        }
        return sb.toString();
    }

    private static String expand(String value, OrderedProperties props)
    {
        StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length())
        {
            int open = value.indexOf('{', i);
            int close = open < 0 ? -1 : value.indexOf('}', open + 1);
            if (open < 0 || close < 0)
            {
                sb.append(value, i, value.length());
                break;
            }
            String name = value.substring(open + 1, close);
            String replacement = props.getProperty(name);
            if (replacement == null)
                replacement = System.getProperty(name);
            sb.append(value, i, open);
            sb.append(replacement != null ? replacement : value.substring(open, close + 1));
            i = close + 1;
        }
        return sb.toString();
    }
}
