package coldfusion.tagext.validation;

/**
 * Checks that a value is of one CFML type (string, numeric, struct, email, ...), and converts it
 * to that type. The validators are stateless once set up; CFTypeValidatorFactory hands them out.
 */
public abstract class CFTypeValidator {

    private final String typeName;

    protected CFTypeValidator(String typeName) {
        this.typeName = typeName;
    }

    /** The type name, as the validator was asked for (lower case). */
    public String getTypeName() {
        return typeName;
    }

    /** Whether value is of the type. */
    public abstract boolean isValid(Object value);

    /**
     * @throws CFTypeValidationException when value is not of the type
     */
    public void validate(Object value) throws CFTypeValidationException {
        if (!isValid(value)) {
            throw new CFTypeValidationException(typeName, value);
        }
    }

    /**
     * The value as the type's own representation (a Double for numeric, a String for string, ...).
     * This implementation validates and returns the value unchanged.
     *
     * @throws CFTypeValidationException when value is not of the type
     */
    public Object cast(Object value) throws CFTypeValidationException {
        validate(value);
        return value;
    }

    public String toString() {
        return getClass().getName() + "[" + typeName + "]";
    }
}
