package coldfusion.runtime;

import java.security.BasicPermission;
import java.util.Locale;

/**
 * Sandbox permission to call a built-in function, named by the function ("fileexists",
 * "createobject(java)", ...). Names are lowercased; "*" grants every function.
 */
public final class FunctionPermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public FunctionPermission(String functionName) {
        super(functionName.toLowerCase(Locale.ENGLISH));
    }

    /** Function permissions have no actions; the argument is ignored. */
    public FunctionPermission(String functionName, String actions) {
        this(functionName);
    }
}
