package coldfusion.runtime;

/**
 * A search scope other than "one" or "all".
 */
public class InvalidSearchScopeException extends ExpressionException {

    public String scope;

    public InvalidSearchScopeException(String scope) {
        super();
        this.scope = scope;
    }
}
