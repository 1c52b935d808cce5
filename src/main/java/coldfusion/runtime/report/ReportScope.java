package coldfusion.runtime.report;

import coldfusion.runtime.NeoException;
import coldfusion.runtime.Scope;

/**
 * Base of the scopes report expressions read while a report fills: PARAM (the report parameters),
 * QUERY (the fields of the report query) and CALC (the report's calculated fields). They read
 * through calc, the evaluator of the report being filled, and cannot be written.
 */
public abstract class ReportScope extends Scope {

    /** The evaluator that answers the names of this scope. */
    protected CFExprEvaluator calc;

    /** The report whose evaluators these scopes belong to; null until one takes them. */
    Object owner;

    protected ReportScope() {
    }

    public CFExprEvaluator getCalculator() {
        return calc;
    }

    public void setCalculator(CFExprEvaluator calc) {
        this.calc = calc;
    }

    /** The scope's name, as reports write it (PARAM, QUERY, CALC). */
    public String getScopeName() {
        String n = getClass().getName();
        n = n.substring(n.lastIndexOf('.') + 1);
        return n.endsWith("Scope") ? n.substring(0, n.length() - "Scope".length()).toUpperCase() : n.toUpperCase();
    }

    protected void bindName(String name, Object value) {
        throw new ReadOnlyReportScopeException(getScopeName(), name);
    }

    protected void unbindName(String name) {
        throw new ReadOnlyReportScopeException(getScopeName(), name);
    }

    /**
     * A report expression tried to change a report scope.
     */
    public static class ReadOnlyReportScopeException extends NeoException {
        public String scope;
        public String name;

        public ReadOnlyReportScopeException(String scope, String name) {
            this.scope = scope;
            this.name = name;
        }
    }
}
