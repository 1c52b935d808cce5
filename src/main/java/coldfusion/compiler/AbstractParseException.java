package coldfusion.compiler;

/**
 * Base of the semantic errors found while building the tree (bad names, redefinitions,
 * non-constant values where a constant is needed), as opposed to plain syntax errors.
 */
public abstract class AbstractParseException extends ParseException {

    protected AbstractParseException() {
        super();
    }

    protected AbstractParseException(Token errorToken) {
        super(errorToken);
    }
}
