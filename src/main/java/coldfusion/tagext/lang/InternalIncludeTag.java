package coldfusion.tagext.lang;

/**
 * The include the server itself performs (application, end-of-request and debugging templates,
 * through filter/CfincludeFilter). It runs the template at the path given to setTemplatePath over
 * the page's variables scope, as cfinclude does, and shows itself as CFINCLUDE in the tag list.
 */
public class InternalIncludeTag extends IncludeTag {

    public InternalIncludeTag() {
        super();
    }

    public String getTagPublicName() {
        return "cfinclude";
    }
}
