package coldfusion.runtime;

/**
 * The CLIENT scope placeholder put in place at the start of every request, until client
 * management connects the real client scope.
 */
public class NoOperClientScope extends NoOperScope {

    public NoOperClientScope(String scopeName) {
        super(scopeName);
    }
}
