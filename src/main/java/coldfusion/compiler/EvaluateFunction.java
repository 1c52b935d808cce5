package coldfusion.compiler;

import coldfusion.runtime.CFPage;

/**
 * Implemented by the classes EvaluateAssembler generates for Evaluate() and SetVariable(). value is
 * the value to assign for a set, and null for an expression.
 */
public interface EvaluateFunction {
    Object evaluate(CFPage page, Object value);
}
