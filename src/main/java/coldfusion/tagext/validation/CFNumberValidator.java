package coldfusion.tagext.validation;

import coldfusion.runtime.CFDouble;

/**
 * Checks that a value is a number, optionally within bounds. A bound is inclusive unless set as
 * exclusive. Numbers are Java numbers or strings that read as numbers; booleans and dates are
 * not numbers here.
 */
public class CFNumberValidator extends CFTypeValidator {

    private boolean hasLower;
    private boolean lowerExclusive;
    private double lower;
    private boolean hasUpper;
    private boolean upperExclusive;
    private double upper;

    public CFNumberValidator() {
        super("numeric");
    }

    protected CFNumberValidator(String typeName) {
        super(typeName);
    }

    public void setLowerBound(boolean exclusive, double bound) {
        hasLower = true;
        lowerExclusive = exclusive;
        lower = bound;
    }

    public void setUpperBound(boolean exclusive, double bound) {
        hasUpper = true;
        upperExclusive = exclusive;
        upper = bound;
    }

    public boolean isValid(Object value) {
        Double d = toNumber(value);
        return d != null && inBounds(d.doubleValue());
    }

    public void validate(Object value) throws CFTypeValidationException {
        Double d = toNumber(value);
        if (d == null) {
            throw new CFTypeValidationException(getTypeName(), value);
        }
        if (!inBounds(d.doubleValue())) {
            throw new CFTypeValidationException(rangeText(), value);
        }
    }

    public Object cast(Object value) throws CFTypeValidationException {
        validate(value);
        return toNumber(value);
    }

    private boolean inBounds(double d) {
        if (hasLower && (lowerExclusive ? d <= lower : d < lower)) {
            return false;
        }
        if (hasUpper && (upperExclusive ? d >= upper : d > upper)) {
            return false;
        }
        return true;
    }

    /** "number in the range [1, 10]", with ( or ) for an exclusive bound and * for none. */
    private String rangeText() {
        StringBuffer sb = new StringBuffer("number in the range ");
        sb.append(hasLower && !lowerExclusive ? '[' : '(');
        sb.append(hasLower ? format(lower) : "*");
        sb.append(", ");
        sb.append(hasUpper ? format(upper) : "*");
        sb.append(hasUpper && !upperExclusive ? ']' : ')');
        return sb.toString();
    }

    private static String format(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15) {
            return Long.toString((long) d);
        }
        return Double.toString(d);
    }

    /** The value as a number, or null when it is not one. */
    static Double toNumber(Object value) {
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return Double.isNaN(d) ? null : Double.valueOf(d);
        }
        if (value instanceof String || value instanceof Character || value instanceof StringBuffer
                || value instanceof StringBuilder) {
            String s = value.toString().trim();
            if (s.length() == 0) {
                return null;
            }
            return CFDouble.tryParse(s);
        }
        return null;
    }
}
