package coldfusion.rds;

import coldfusion.wddx.WddxSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * WDDX packets of RDS answers.
 */
public final class WddxUtils
{
    private WddxUtils()
    {
    }

    /**
     * The object as a WDDX packet.
     */
    public static String writeObject(Object value) throws IOException
    {
        StringWriter out = new StringWriter();
        new WddxSerializer().serialize(value, out);
        return out.toString();
    }
}
