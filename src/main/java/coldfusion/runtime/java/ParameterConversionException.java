package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

/**
 * An argument that could not be converted to the parameter type of the Java method (or
 * constructor, "init") chosen for it.
 */
public class ParameterConversionException extends ObjectException {

    public String methodName;

    public ParameterConversionException(String methodName, Throwable rootCause) {
        super(rootCause);
        this.methodName = methodName;
    }
}
