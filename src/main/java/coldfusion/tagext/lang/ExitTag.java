/*
 * Ends page processing. Inside an enclosing ModuleTag it passes the method value to that module's
 * exit. Outside one it rejects the method "Loop" and otherwise just stops. In every case the rest
 * of the page is skipped.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public final class ExitTag extends GenericTag {
    private String method;
    /**
     * Looked up on the first doEndTag call and reused after that.
     */
    static Class moduleTagClass;

    public void setMethod(String method) {
        this.method = method;
    }

    public int doEndTag() throws JspException {
        ModuleTag template = (ModuleTag) findAncestorWithClass(
                this,
                moduleTagClass == null ? (moduleTagClass = classForName("coldfusion.tagext.lang.ModuleTag")) : moduleTagClass);

        if (template == null) {
            // Outside of a module, exiting with method "Loop" is not allowed
            if ("Loop".equalsIgnoreCase(method)) {
                throw new InvalidExitLoopMethodException();
            }
        } else {
            template.exit(method);
        }

        // SKIP_PAGE is returned even after delegating to the module, so nothing after this tag on
        // the page runs.
        return Tag.SKIP_PAGE;
    }

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    public static class InvalidExitLoopMethodException extends coldfusion.runtime.ApplicationException {
        InvalidExitLoopMethodException() {
        }
    }
}
