/*
 * Represents one cfscript statement. Its kind is held in stmtType, and its parts, such as LVAL and
 * RVAL, are stored as named attributes. For an assignment, accept records the target's name for
 * validation and passes the node to the visitor, then visits each named attribute and then the
 * children. A compound assignment token sets stmtSubType, and preTransformAssignment then rewrites
 * RVAL as an operator node over LVAL and the old RVAL, so "x += 2" is evaluated like "x = x + 2".
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;

import java.util.Enumeration;

public final class ASTcfscriptStatement extends StatementNode
implements NamedAttributeNode
{

	/**
	 * Kinds stored in stmtType.
	 */
	static final int STATEMENT_LIST = 1;
	static final int IF = 2;
	static final int ASSIGNMENT = 3;
	static final int EXPRESSION = 4;
	static final int FOR = 5;
	static final int WHILE = 6;
	static final int DO = 7;
	static final int CONTINUE = 9;
	static final int STRUCT_LOOP = 10;

	int stmtType;

	void setStatementType(int type)
	{
		stmtType = type;
	}

	int getStatementType()
	{
		return stmtType;
	}

	ASTcfscriptStatement(int i)
	{
		super(i);
	}

	ASTcfscriptStatement(int i, int stmtType)
	{
		this(i);
		setStatementType(stmtType);
	}

	ExprNode getExpression(String key)
	{
		return (ExprNode)getNamedAttribute(key);
	}

	StatementNode getStatement(String key)
	{
		return (StatementNode)getNamedAttribute(key);
	}

	public String getValidatableName()
	{
		return validationLval;
	}

	public void accept(JJTreeVisitor cfml) throws ParseException
	{
		String name;
		if(stmtType == ASSIGNMENT)
		{
			// cfml.visit(this) runs only when LVAL is a structure reference or a simple-variable
			// reference. For any other target, this node itself is not passed to the visitor, and
			// only its attributes and children are visited.
			Node lval = getExpression("LVAL");
			if(lval instanceof ASTstructureReference)
			{
				validationLval = ((ASTstructureReference)lval).validatableName();
				cfml.visit(this);
			} else
			if(lval instanceof ASTsimpleVariableReference)
			{
				validationLval = ((ASTsimpleVariableReference)lval).getVariableName();
				cfml.visit(this);
			}
		}
		for(java.util.Enumeration keys = getAttrNames(); keys.hasMoreElements();)
		{
			name = keys.nextElement().toString();
			Node value = getNamedAttribute(name);
			value.accept(cfml);
		}

		walkChildren(cfml);
	}

	public String toString()
	{
		return (new StringBuffer()).append(super.toString()).append(" type ").append(stmtType).toString();
	}

	int getStmtSubType()
	{
		return stmtSubType;
	}

	void setStmtSubType(Token t)
	{
		assignmentOpToken = t;
		// Maps lexer token kinds to subtype codes. A plain assignment never calls this, so
		// stmtSubType keeps its default of 0.
		switch(t.kind){
		case 107: // DIV_ASSIGNMENT:
		  stmtSubType = ASTcfscriptStatement.DIV_ASSIGNMENT;
		  break;
		case 106: // MULT_ASSIGNMENT:
		  stmtSubType = ASTcfscriptStatement.MULT_ASSIGNMENT;
		  break;
		case 109: // MINUS_ASSIGNMENT:
		  stmtSubType = ASTcfscriptStatement.MINUS_ASSIGNMENT;
		  break;
		case 108: // PLUS_ASSIGNMENT:
		  stmtSubType = ASTcfscriptStatement.PLUS_ASSIGNMENT;
		  break;
		case 111: // MOD_ASSIGNMENT:
		  stmtSubType = ASTcfscriptStatement.MOD_ASSIGNMENT;
		  break;
		case 110: // CONCAT_ASSIGNMENT:
		  stmtSubType = ASTcfscriptStatement.CONCAT_ASSIGNMENT;
		  break;
		}
	}

	private int getAssignOp()
	{
		// Any subtype other than the six compound codes throws RuntimeException, so callers must
		// first check that stmtSubType is non-zero.
		switch(stmtSubType)
		{
		case MULT_ASSIGNMENT:
			return ASToperator.MULTIPLY;

		case MOD_ASSIGNMENT:
			return ASToperator.MOD;

		case MINUS_ASSIGNMENT:
			return ASToperator.SUBTRACT;

		case DIV_ASSIGNMENT:
			return ASToperator.DIVIDE;

		case CONCAT_ASSIGNMENT:
			return ASToperator.CONCAT;

		case PLUS_ASSIGNMENT:
			return ASToperator.ADD;

		case 14:
		default:
			throw new RuntimeException();
		}
	}

	void preTransformAssignment(Class operandClass)
	{
		// Zero means a plain assignment, which needs no rewrite.
		if(stmtSubType != 0)
		{
			int opType = getAssignOp();
			ASToperator op = new ASToperator(opType);
			op.jjtAddChild(getExpression("LVAL"), 0);
			op.jjtAddChild(getExpression("RVAL"), 1);
			// MOD always uses int operands and CONCAT always uses String operands, whatever
			// operandClass is passed; the other operators use operandClass. For example, "x %= 3"
			// builds a MOD node typed int.
			if(opType == ASToperator.MOD)
			{
				op.setOperator(assignmentOpToken, opType, JavaAssembler.intClass);
			} else
			if(opType == ASToperator.CONCAT)
			{
				op.setOperator(assignmentOpToken, opType, JavaAssembler.StringClass);
			} else
			{
				op.setOperator(assignmentOpToken, opType, operandClass);
			}
			// LVAL now also appears as the operator's first operand, and the new RVAL takes the
			// compound operator token as its start token.
			setNamedAttribute("RVAL", op);
			op.setStartToken(assignmentOpToken);
		}
	}

	private String validationLval;
	int stmtSubType;
	/**
	 * Subtype codes, separate from the statement kinds above. No constant takes the value 14, and
	 * getAssignOp throws for it.
	 */
	static final int MULT_ASSIGNMENT = 17;
	static final int DIV_ASSIGNMENT = 12;
	static final int PLUS_ASSIGNMENT = 13;
	static final int MINUS_ASSIGNMENT = 15;
	static final int MOD_ASSIGNMENT = 16;
	static final int CONCAT_ASSIGNMENT = 18;
	Token assignmentOpToken;
}
