// Stand-in for the Flash Remoting gateway API (not available from a registry): the gateway's messages, looked up
// in a properties bundle named after the caller's class; a missing one gives the key and its
// arguments.
package flashgateway.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RB {
    public static String getString(Object caller, String key, String... args) {
        Class c = caller instanceof Class ? (Class) caller : caller.getClass();
        String pattern = null;
        try {
            ResourceBundle b = ResourceBundle.getBundle(c.getName(), java.util.Locale.getDefault(), c.getClassLoader());
            pattern = b.getString(key);
        } catch (MissingResourceException e) {
            pattern = null;
        }
        if (pattern != null) {
            return MessageFormat.format(pattern, (Object[]) args);
        }
        StringBuffer sb = new StringBuffer(key);
        for (int i = 0; args != null && i < args.length; i++) {
            sb.append(i == 0 ? ": " : ", ").append(args[i]);
        }
        return sb.toString();
    }
}
