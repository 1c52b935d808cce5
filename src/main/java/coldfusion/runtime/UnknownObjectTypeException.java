package coldfusion.runtime;

/**
 * CreateObject with a type it does not know.
 */
public class UnknownObjectTypeException extends ApplicationException {

    public String type;

    public UnknownObjectTypeException(String type) {
        super();
        this.type = type;
    }
}
