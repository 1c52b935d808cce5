/*
 * Defines the debugger's checked errors and helpers that build or throw them. Every subclass
 * passes a finished message to the base class, and the base class stores an optional template path
 * and line beside that message. ClientDebugSession.createExceptionEvent reads those two fields to
 * fill in the FILE and LINE of an ERROR event. Each throw helper always throws its subclass, while
 * the unresolved-location helper returns its exception instead.
 */
package coldfusion.debugger;

/**
 * The errors of the line debugger, and helpers that build or throw them. Each carries the
 * template and line it is about, where there is one, so the RDS answers can name them.
 */
public final class CFDebuggerExceptions
{
    private CFDebuggerExceptions()
    {
    }

    /**
     * The base of the debugger's errors.
     */
    public static class DebuggerException extends Exception
    {
        private static final long serialVersionUID = 1L;

        /**
         * Null when the error is about no template; createExceptionEvent then leaves FILE out of
         * its event.
         */
        private final String template;
        /**
         * -1 stands for no line; createExceptionEvent adds LINE only when the value is above zero.
         */
        private final int line;

        public DebuggerException(String message)
        {
            // Message-only errors store a null template and line -1, so their ERROR events carry
            // just MESSAGE and TYPE.
            this(message, null, -1);
        }

        public DebuggerException(String message, String template, int line)
        {
            super(message);
            this.template = template;
            this.line = line;
        }

        public String getTemplate()
        {
            return template;
        }

        public int getLine()
        {
            return line;
        }
    }

    public static class DebugSessionNotFoundException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public DebugSessionNotFoundException(String sessionId)
        {
            // The id is quoted as given, so an unknown or null id still yields a readable message,
            // such as "Debug session 'null' does not exist."
            super("Debug session '" + sessionId + "' does not exist.");
        }
    }

    public static class BreakpointSetByAnotherSessionException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public BreakpointSetByAnotherSessionException(String template, int line)
        {
            super("Another debug session has a breakpoint at line " + line + " of " + template + ".", template, line);
        }
    }

    public static class CFMLTemplateNotFoundException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public CFMLTemplateNotFoundException(String template)
        {
            // A missing template has no line to point at, so it stores -1, and the event names the
            // FILE only.
            super("Template " + template + " was not found.", template, -1);
        }
    }

    public static class BreakPointSetFailedException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public BreakPointSetFailedException(String template, int line)
        {
            super("Could not set a breakpoint at line " + line + " of " + template + ".", template, line);
        }
    }

    public static class BreakpointInInterfaceException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public BreakpointInInterfaceException(String template, int line)
        {
            super("Line " + line + " of " + template + " is in an interface, which runs no code; no breakpoint is set there.",
                    template, line);
        }
    }

    public static class InvalidBreakpointLocationException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public InvalidBreakpointLocationException(String template, int line, int column)
        {
            // The stored location and the message both hold only the template and line.
            super("Line " + line + " of " + template + " has no code to stop at.", template, line);
        }
    }

    public static class UnresolvedBreakpointLocationException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public UnresolvedBreakpointLocationException(String template, int line, int column)
        {
            super("The breakpoint at line " + line + " of " + template
                    + " could not be set now; it is set when the template is next compiled and loaded.", template, line);
        }
    }

    public static class ThreadNotSuspendedException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public ThreadNotSuspendedException(String threadName)
        {
            // ClientDebugSession.getStoppedThread raises this when the named thread is unknown,
            // belongs to another session or is not stopped; no template or line is stored.
            super("Thread '" + threadName + "' is not stopped in this debug session.");
        }
    }

    public static class NotAttachedException extends DebuggerException
    {
        private static final long serialVersionUID = 1L;

        public NotAttachedException()
        {
            super("The debugger is not attached to the server's JVM.");
        }
    }

    /**
     * The helpers below are declared void but always throw, so the compiler still treats the
     * caller's following lines as reachable; closeDebugSession relies on the throw to skip them.
     */
    public static void throwDebugSessionNotFound(String sessionId) throws DebugSessionNotFoundException
    {
        throw new DebugSessionNotFoundException(sessionId);
    }

    public static void throwBreakpointSetByAnotherSessionException(String template, int line)
            throws BreakpointSetByAnotherSessionException
    {
        throw new BreakpointSetByAnotherSessionException(template, line);
    }

    public static void throwCFMLTemplateNotFound(String template) throws CFMLTemplateNotFoundException
    {
        throw new CFMLTemplateNotFoundException(template);
    }

    public static void throwBreakPointSetFailedException(String template, int line) throws BreakPointSetFailedException
    {
        throw new BreakPointSetFailedException(template, line);
    }

    public static void throwBreakpointInInterfaceException(String template, int line)
            throws BreakpointInInterfaceException
    {
        throw new BreakpointInInterfaceException(template, line);
    }

    public static void throwInvalidBreakpointLocationException(String template, int line, int column)
            throws InvalidBreakpointLocationException
    {
        throw new InvalidBreakpointLocationException(template, line, column);
    }

    /**
     * Builds the exception without throwing it, typed as Exception, and hands it back to the
     * caller to report or throw.
     */
    public static Exception createUnresolvedBreakpointLocationException(String template, int line, int column)
    {
        return new UnresolvedBreakpointLocationException(template, line, column);
    }

    public static void throwThreadNotSuspended(String threadName) throws ThreadNotSuspendedException
    {
        throw new ThreadNotSuspendedException(threadName);
    }
}
