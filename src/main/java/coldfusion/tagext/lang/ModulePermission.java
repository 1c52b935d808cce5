package coldfusion.tagext.lang;

import java.security.BasicPermission;
import java.util.Locale;

/**
 * Sandbox permission to run a module found by name in the custom tag paths (cfmodule name="a.b"
 * and CF_ tags resolved there), named by the module: "a.b", "foo", or "*" for every module.
 * Names are lowercased.
 */
public final class ModulePermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public ModulePermission(String moduleName) {
        super(moduleName.toLowerCase(Locale.ENGLISH));
    }

    /** Module permissions have no actions; the argument is ignored. */
    public ModulePermission(String moduleName, String actions) {
        this(moduleName);
    }
}
