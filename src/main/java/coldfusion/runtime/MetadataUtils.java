package coldfusion.runtime;

import java.io.File;

/**
 * Reads component metadata structs.
 */
public final class MetadataUtils {

    private MetadataUtils() {
    }

    /**
     * The metadata struct of the component in cfcFile (whose real path is path). With
     * resolveInheritance the component is resolved through its proxy first, so NAME, PATH, TYPE
     * and EXTENDS are filled in (this runs the component's setup); otherwise the compiled
     * page's own metadata is returned as declared.
     */
    public static Object getComponentMetadata(File cfcFile, NeoPageContext pageContext, String path,
                                              boolean resolveInheritance) throws Throwable {
        if (resolveInheritance) {
            TemplateProxy proxy = TemplateProxyFactory.resolveFile(pageContext, cfcFile);
            return proxy.getMetadata();
        }
        return TemplateClassLoader.newInstance(pageContext.getServletContext(), path, null).getMetadata();
    }
}
