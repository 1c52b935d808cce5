package coldfusion.runtime;

/**
 * The VARIABLES scope of a page or component: a LocalScope of scope type 3.
 */
public class VariableScope extends LocalScope {

    public VariableScope() {
        super();
        setScopeType(3);
    }
}
