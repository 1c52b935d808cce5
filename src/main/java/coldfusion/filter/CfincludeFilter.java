/*
 * Runs a template by driving an InternalIncludeTag with the context's page path, and include
 * temporarily swaps that path for another one. The tag instance is taken from the page context on
 * first use and kept in this filter. Its class is looked up once and cached in a static field
 * shared by all instances.
 */
package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.lang.InternalIncludeTag;

public class CfincludeFilter extends FusionFilter {

    public CfincludeFilter() {
        super(null);
    }

    void include(String canonicalPath, FusionContext context) throws Throwable {
        String oldPath = context.getPagePath();
        // The old path is put back in finally only if it was non-null; when it was null, the
        // included path stays on the context.
        context.setPagePath(canonicalPath);
        try {
            invoke(context);
        } finally {
            if (oldPath != null)
                context.setPagePath(oldPath);
        }
    }

    public void invoke(FusionContext context) throws Throwable {
        NeoPageContext pageContext = context.pageContext;

        // The first invoke takes a tag handler from that call's page context; later calls reuse it
        // and only rebind its page context and parent.
        if (cfinclude == null)
            cfinclude = (InternalIncludeTag) pageContext.getTagHandlerInstance(
                    internalIncludeTagClass == null ? internalIncludeTagClass = classForName(
                            "coldfusion.tagext.lang.InternalIncludeTag") : internalIncludeTagClass);
        FusionContext oldContext = FusionContext.setCurrent(context);
        boolean oldUseMappings = context.setUseMappings(true);
        try {
            cfinclude.setPageContext(context.pageContext);
            cfinclude.setParent(context.parentTag);

            // the include tag resolves the page path itself
            cfinclude.setTemplatePath(context.getPagePath());
            cfinclude.doStartTag();
        } finally {
            FusionContext.setCurrent(oldContext);
            context.setUseMappings(oldUseMappings);
        }
    }

    private InternalIncludeTag cfinclude;
    static Class internalIncludeTagClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // A missing tag class becomes an Error rather than a checked exception, so callers
            // need no catch clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
