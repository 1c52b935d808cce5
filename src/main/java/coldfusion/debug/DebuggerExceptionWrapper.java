package coldfusion.debug;

/**
 * Tells the line debugger about an error of a request. report(t) throws a wrapper of t and
 * catches it at once; the debugger, when it is asked to break on exceptions, watches for this
 * class being thrown and stops the thread there. The wrapper carries, as plain fields the
 * debugger reads, the error's type and message and the template and line of its innermost page
 * frame.
 */
public class DebuggerExceptionWrapper extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    private final String type;
    private final String text;
    private final String template;
    private final int line;

    public DebuggerExceptionWrapper(Throwable cause)
    {
        super(cause == null ? null : cause.getMessage(), cause);
        String t = null;
        int l = -1;
        if (cause != null) {
            type = cause.getClass().getName();
            text = cause.getMessage() == null ? cause.toString() : cause.getMessage();
            StackTraceElement[] stack = cause.getStackTrace();
            for (int i = 0; i < stack.length; i++) {
                String file = stack[i].getFileName();
                if (file != null && isTemplate(file)) {
                    t = file;
                    l = stack[i].getLineNumber();
                    break;
                }
            }
        } else {
            type = null;
            text = null;
        }
        template = t;
        line = l;
    }

    private static boolean isTemplate(String file)
    {
        String f = file.toLowerCase();
        return f.endsWith(".cfm") || f.endsWith(".cfc") || f.endsWith(".cfml");
    }

    public String getType()
    {
        return type;
    }

    public String getText()
    {
        return text;
    }

    public String getTemplate()
    {
        return template;
    }

    public int getLine()
    {
        return line;
    }

    /**
     * Lets a debugger that breaks on exceptions stop here; without one it costs one exception.
     */
    public static void report(Throwable t)
    {
        if (t == null || t instanceof DebuggerExceptionWrapper) {
            return;
        }
        try {
            throw new DebuggerExceptionWrapper(t);
        } catch (DebuggerExceptionWrapper caught) {
            // thrown only to be seen by the debugger
        }
    }
}
