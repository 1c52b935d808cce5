package coldfusion.runtime;

/**
 * An array to be sorted as text or numbers holds a complex value at the 1-based position index.
 */
public class ArraySortSimpleValueException extends ExpressionException {

    public int index;

    public ArraySortSimpleValueException(int index) {
        super();
        this.index = index;
    }
}
