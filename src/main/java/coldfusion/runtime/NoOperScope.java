package coldfusion.runtime;

import java.util.Collections;
import java.util.Enumeration;

/**
 * Stands in for a scope that is not enabled (no application, session or client management).
 * It holds nothing, so lookups find nothing and removals do nothing; an assignment fails with
 * ScopeNotEnabledException naming the scope.
 */
public class NoOperScope extends Scope {

    private final String scopeName;

    public NoOperScope(String scopeName) {
        this.scopeName = scopeName;
    }

    protected Object resolveName(String name) {
        return null;
    }

    protected boolean containsName(String name) {
        return false;
    }

    protected Enumeration getNames() {
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    protected void bindName(String name, Object value) {
        throw new ScopeNotEnabledException(scopeName);
    }

    protected void unbindName(String name) {
        // nothing is ever bound here
    }

    public void search(ScopeSearchResult searcher) {
        searcher.setFound(false);
    }

    public static class ScopeNotEnabledException extends ExpressionException {
        public String scopeName;

        public ScopeNotEnabledException(String scopeName) {
            this.scopeName = scopeName;
        }
    }
}
