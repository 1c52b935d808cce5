package coldfusion.runtime;

import java.io.File;

/**
 * A check the template cache makes before it loads a template. A template the checker rejects
 * is treated as missing.
 */
public interface TemplateChecker {

    /**
     * True when the template file may be loaded.
     */
    public boolean check(File canonicalFile);
}
