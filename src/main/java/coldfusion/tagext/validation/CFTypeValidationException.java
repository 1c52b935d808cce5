package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A value is not of the CFML type a validator checks for (type), or not within its bounds.
 * value describes the value that failed.
 */
public class CFTypeValidationException extends ApplicationException {

    public String type;
    public String value;

    public CFTypeValidationException(String type, Object value) {
        this.type = type;
        this.value = describe(value);
    }

    /** A short text for a value: simple values as they are (cut after 100 characters), others by kind. */
    static String describe(Object value) {
        if (value == null) {
            return "[null]";
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date) {
            String s = String.valueOf(value);
            return s.length() > 100 ? s.substring(0, 100) + "..." : s;
        }
        if (value instanceof Map) {
            return "[a structure]";
        }
        if (value instanceof List || value.getClass().isArray() && !(value instanceof byte[])) {
            return "[an array]";
        }
        if (value instanceof byte[]) {
            return "[binary data]";
        }
        return "[an object of class " + value.getClass().getName() + "]";
    }
}
