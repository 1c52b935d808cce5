package coldfusion.runtime;

/**
 * StructSort met a complex value under the key key.
 */
public class StructSortValueNotSimpleException extends ExpressionException {

    public String key;

    public StructSortValueNotSimpleException(String key) {
        super();
        this.key = key;
    }
}
