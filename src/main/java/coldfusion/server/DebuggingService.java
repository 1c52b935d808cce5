package coldfusion.server;

import coldfusion.debug.Debugger;

import java.util.Map;

/**
 * Debug output: whether it is on and for which clients, and the debugger of the current request.
 */
public interface DebuggingService extends Service
{
    public boolean isEnabled();

    public boolean isRobustEnabled();

    public boolean isAjaxDebugEnabled();

    public boolean isTimerEnabled();

    public boolean getShowdebug();

    /**
     * Whether debug output is shown to a client at this address.
     */
    public boolean isValidIP(String ip);

    /**
     * The template that renders the debug output, or null.
     */
    public String getDebugTemplate();

    /**
     * The debugger collecting the current request's events, or null.
     */
    public Debugger getDebugger();

    /**
     * Whether the debug category with this code is on for the current request.
     */
    public boolean check(int category);

    /**
     * Starts collecting for the current request, in the given mode.
     */
    public void reset(int mode);

    /**
     * Ends collecting for the current request.
     */
    public void reset();

    public Map getSettings();
}
