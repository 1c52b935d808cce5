package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

/**
 * A Java class, asked for by name, that the class loader cannot find.
 */
public class JavaObjectClassNotFoundException extends ObjectException {

    public String className;

    public JavaObjectClassNotFoundException(String className, Throwable rootCause) {
        super(rootCause);
        this.className = className;
    }
}
