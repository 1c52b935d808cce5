package coldfusion.runtime;

/**
 * A required argument that a function was called without. internal marks one raised while the
 * arguments are checked, before the name the function was called by is known; the caller then
 * raises it again with that name.
 */
public class MissingArgumentException extends ApplicationException {

    public String paramName;
    public String functionName;
    boolean internal;

    public MissingArgumentException(String paramName, String functionName, boolean internal) {
        super();
        this.paramName = paramName;
        this.functionName = functionName;
        this.internal = internal;
    }

    public boolean isInternal() {
        return internal;
    }
}
