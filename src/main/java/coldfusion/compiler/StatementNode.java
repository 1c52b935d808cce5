package coldfusion.compiler;

import java.util.ArrayList;
import java.util.List;

/**
 * A node that compiles to statements. While code is emitted it collects the jumps to patch: the
 * breaks out of it, the continues to its next round, the jsr calls into its finally code, and
 * for switches the case labels as (label, Integer case value) pairs, a null value marking the
 * default.
 */
public abstract class StatementNode extends Node {

    boolean hasFinally;
    List breakLabels;
    List continueLabels;
    List finallyLabels;
    List caseLabels;

    protected StatementNode(int id) {
        super(id);
    }

    void addBreak(Object jump) {
        if (breakLabels == null) {
            breakLabels = new ArrayList();
        }
        breakLabels.add(jump);
    }

    void addContinueLabel(Object jump) {
        if (continueLabels == null) {
            continueLabels = new ArrayList();
        }
        continueLabels.add(jump);
    }

    void addFinally(Object jsr) {
        if (finallyLabels == null) {
            finallyLabels = new ArrayList();
        }
        finallyLabels.add(jsr);
    }

    void addCaseLabel(Object label, Integer value) {
        if (caseLabels == null) {
            caseLabels = new ArrayList();
        }
        caseLabels.add(label);
        caseLabels.add(value);
    }

    /**
     * The statement a break or continue here leaves: the innermost enclosing loop (and, for a
     * script break, switch) within the same function. Null when there is none.
     */
    StatementNode getEnclosingStatement() {
        boolean isContinue = this instanceof ASTcfscriptStatement
            && ((ASTcfscriptStatement) this).getStatementType() == ASTcfscriptStatement.CONTINUE;
        boolean scriptBreak = this instanceof ASTcfbreak && ((ASTcfbreak) this).isScript();
        for (Node n = parent; n != null; n = n.jjtGetParent()) {
            if (n instanceof ASTfunctionDefinition || n instanceof ASTstart) {
                return null;
            }
            if (n instanceof ASTcfscriptStatement) {
                switch (((ASTcfscriptStatement) n).getStatementType()) {
                case ASTcfscriptStatement.FOR:
                case ASTcfscriptStatement.WHILE:
                case ASTcfscriptStatement.DO:
                case ASTcfscriptStatement.STRUCT_LOOP:
                    return (StatementNode) n;
                }
            } else if (n instanceof ASTcfloop && !isContinue) {
                return (StatementNode) n;
            } else if (n instanceof ASTcfswitch && scriptBreak && ((ASTcfswitch) n).isScript()) {
                return (StatementNode) n;
            }
        }
        return null;
    }
}
