package coldfusion.server;

/**
 * Formatter of boolean settings: accepts Booleans, numbers (non-zero is true) and the words
 * true/false, yes/no and on/off in any case.
 */
public class BooleanFormatter implements ValueFormatter
{
    public Object parse(Object value)
    {
        if (value == null || value instanceof Boolean)
            return value;
        if (value instanceof Number)
            return ((Number) value).doubleValue() != 0 ? Boolean.TRUE : Boolean.FALSE;
        String s = value.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1"))
            return Boolean.TRUE;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equalsIgnoreCase("off") || s.equals("0"))
            return Boolean.FALSE;
        throw new IllegalArgumentException("\"" + s + "\" is not a boolean value.");
    }
}
