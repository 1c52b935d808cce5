package coldfusion.util;

import java.util.UUID;

/**
 * Random (version 4) UUIDs as upper-case hex text.
 */
public class UUIDUtils
{
    private UUIDUtils()
    {
    }

    /**
     * With cfFormat true, the 35-character 8-4-4-16 form (the last two groups joined), e.g.
     * "9C3F6A1E-2B7D-4E0A-8F11D6C2A9B04E7F"; otherwise the standard 8-4-4-4-12 form.
     */
    public static String createUUID(boolean cfFormat)
    {
        String s = UUID.randomUUID().toString().toUpperCase();
        if (cfFormat)
            s = s.substring(0, 23) + s.substring(24);
        return s;
    }
}
