package coldfusion.runtime;

/**
 * A variable that is not defined; name is the name it was looked up by.
 */
public class UndefinedVariableException extends ExpressionException {

    public String name;

    public UndefinedVariableException(String name) {
        super();
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
