package coldfusion.tagext.validation;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateProxy;

/**
 * A value is not an instance of the component or interface type. value describes the value.
 */
public class CFCTypeValidationException extends ApplicationException {

    public String type;
    public String value;

    public CFCTypeValidationException(String type, Object value) {
        this.type = type;
        this.value = describe(value);
    }

    private static String describe(Object value) {
        if (value instanceof TemplateProxy) {
            try {
                String name = ((TemplateProxy) value).getName();
                if (name != null) {
                    return "[an instance of " + name + "]";
                }
            } catch (RuntimeException e) {
                // fall back to the plain description
            }
        }
        return CFTypeValidationException.describe(value);
    }
}
