package coldfusion.servicelayer;

/**
 * Access rules of the exposed services: which client addresses an allow-list entry admits.
 */
public class ExposedServiceManager {

    /**
     * Does the address match the allow-list entry? The entry is an address whose parts (split on
     * '.' for IPv4, ':' for IPv6) may each be '*', for any value, or a range such as 10-20.
     */
    public static boolean matchIP(String ip, String allowed, boolean isIPv6) {
        if (ip == null || allowed == null) {
            return false;
        }
        String sep = isIPv6 ? ":" : "\\.";
        String[] parts = ip.trim().split(sep, -1);
        String[] rules = allowed.trim().split(sep, -1);
        if (rules.length == 1 && "*".equals(rules[0])) {
            return true;
        }
        if (parts.length != rules.length) {
            return false;
        }
        int radix = isIPv6 ? 16 : 10;
        for (int i = 0; i < parts.length; i++) {
            String rule = rules[i].trim();
            if (rule.equals("*") || rule.equalsIgnoreCase(parts[i])) {
                continue;
            }
            try {
                long value = parts[i].length() == 0 ? 0 : Long.parseLong(parts[i], radix);
                int dash = rule.indexOf('-');
                long low = Long.parseLong(dash == -1 ? rule : rule.substring(0, dash).trim(), radix);
                long high = dash == -1 ? low : Long.parseLong(rule.substring(dash + 1).trim(), radix);
                if (value < low || value > high) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
