package coldfusion.runtime;

/**
 * An error of CFML type MissingInclude: an included template that does not exist.
 */
public class MissingIncludeException extends TemplateException {

    public String missingFileName;

    public MissingIncludeException() {
        super();
    }

    public MissingIncludeException(String missingFileName) {
        super();
        this.missingFileName = missingFileName;
    }

    public String getMissingFileName() {
        return missingFileName;
    }
}
