package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

/**
 * No Java method (or constructor, "init") of the name fits the arguments (size is 0), or several
 * fit equally well (size of them).
 */
public class MethodSelectionException extends ObjectException {

    public String methodName;
    public int size;

    public MethodSelectionException(String methodName, int size) {
        super();
        this.methodName = methodName;
        this.size = size;
    }

    public String getMessage() {
        return getString(this, size == 0 ? "messageNotFound" : "message", locale);
    }
}
