package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

/**
 * A Java method that could not be run (its call failed before or around the method itself);
 * ErrorMessage is the failure's own message.
 */
public class MethodExecutionException extends ObjectException {

    public String methodName;
    public String ErrorMessage;

    public MethodExecutionException(String methodName, Throwable rootCause) {
        super(rootCause);
        this.methodName = methodName;
        this.ErrorMessage = rootCause != null ? rootCause.getLocalizedMessage() : "";
    }
}
