package coldfusion.monitor.alert;

import coldfusion.util.RB;

/**
 * The messages of the alert actions, from the AlertAction bundle.
 */
public final class Messages
{
    private Messages()
    {
    }

    public static String getString(String key)
    {
        return RB.getString(AlertAction.class, key);
    }

    public static String getString(String key, Object... args)
    {
        return RB.getString(AlertAction.class, key, args);
    }
}
