/*
 * Represents a case or default case inside a switch. Its value comes from a VALUE attribute or,
 * failing that, from a separate case expression. getCasespec evaluates whichever one is present,
 * and a null result marks the default case. normalizedConstant turns a value into a Double,
 * otherwise a Date, otherwise an upper-cased string. getSwitch climbs past statement-list wrappers
 * to find the owning switch.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;

import java.util.Date;

public class ASTcfcase extends TagNode {

    public ASTcfcase(int id) {
        super(id);
    }

    void setCfcase(boolean b) {
        this.isCfcase = b;
    }

    void setCasespec(ExprNode n) {
        if(n == null) {
            throw new CompilerInternalException(this);
        } else {
            caseSpec = n;
            n.jjtSetParent(this);
            return;
        }
    }

    String getCasespec() throws ParseException {
    	ExprNode valueNode = getAttrNode("VALUE");
        // The VALUE attribute takes precedence over caseSpec when both are set.
        if (valueNode != null) {
        	return EvaluateEngine._String(valueNode);
        } else if (caseSpec != null) {
            return EvaluateEngine._String(caseSpec);
        } else {
            return null;
        }
    }

    Object normalizedConstant(String constValue) {
        try {
            double d = Cast._double(constValue, false);
            // For example, "10" yields the Double 10.0.
            return new Double(d);
        } catch(Exception ne) {
            try {
                Date date = Cast._Date(constValue);
                if(date != null)
                    return date;
            } catch(Exception de) { }
            // A value that is neither a number nor a date is upper-cased, so "abc" and "ABC"
            // normalize to the same string.
            return constValue.toUpperCase();
        }
    }

    boolean isDefaultcase() throws ParseException {
    	return getCasespec() == null;
    }

    public void accept(JJTreeVisitor cfml) throws ParseException {
        cfml.visit(this);
        walkChildren(cfml);
    }

    ASTcfswitch getSwitch() throws ParseException  {
        Node n = jjtGetParent();
        // Skips any number of nested statement-list nodes. Any other kind of parent, or no parent
        // at all, makes the case misplaced and throws.
        for(; n != null && (n instanceof ASTcfscriptStatement) && ((ASTcfscriptStatement)n).getStatementType() == ASTcfscriptStatement.STATEMENT_LIST;  n = n.jjtGetParent());
        if(n instanceof ASTcfswitch) {
            return (ASTcfswitch) n;
        } else {
            throw new InvalidCaseStructureException(this, this);
        }
    }

    public static class InvalidCaseStructureException extends ParseException
    {
        private final ASTcfcase owner;
        public ASTcfcase invalidCase;

	public InvalidCaseStructureException(ASTcfcase owner, ASTcfcase invalid)
	{
	        super(invalid.getStartToken());
                this.owner = owner;
        	invalidCase = invalid;
	}
    }


    private ExprNode caseSpec;
    boolean isCfcase;
}
