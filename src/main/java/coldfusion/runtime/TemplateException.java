package coldfusion.runtime;

/**
 * An error of CFML type Template.
 */
public class TemplateException extends NeoException {

    public TemplateException() {
        super();
    }

    public TemplateException(Throwable rootCause) {
        super(rootCause);
    }
}
