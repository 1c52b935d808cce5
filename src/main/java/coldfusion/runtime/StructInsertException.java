package coldfusion.runtime;

/**
 * StructInsert of a key that already exists, without leave to overwrite it.
 */
public class StructInsertException extends ExpressionException {

    public String key;

    public StructInsertException(String key) {
        super();
        this.key = key;
    }
}
