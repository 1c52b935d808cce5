/*
 * Reduces a parsed expression tree to one value at compile time by walking it recursively.
 * evaluateNode picks a helper by node id, and each helper calls evaluateNode on its children
 * before combining their values. Values travel as plain Objects and are converted through Cast.
 * Operators are applied through CfJspPage static helpers such as _div, _compare and _contains. The
 * parse methods turn a source string into a statement tree with the cfml40 parser. cfPageClass is
 * loaded on the first function call and shared afterwards.
 */
package coldfusion.compiler;

import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.util.RuntimeWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Folds a parsed expression tree to a value without running a page. Nodes with ids 10000, 10002
 * and 10003, initializers (24, 25), closures (10007) and calls to non-static page methods raise
 * NonConstantExpressionException.
 */
public final class EvaluateEngine {
  /**
   * Filled lazily by evaluateMethodCall on its first run and read from then on.
   */
  static Class cfPageClass;

  /**
   * No instances; every member is static.
   */
  private EvaluateEngine() {
  }

  /**
   * Parses the whole string with the startEvaluate entry point; the translation context may be
   * null, as the callers in ExprClassLoader pass it.
   */
  static ASTcfscriptStatement parse(String expr, NeoTranslationContext tc) {
    cfml40TokenManager lexer = new cfml40TokenManager(new StringCharStream(expr), 2);
    cfml40 parser = new cfml40(lexer);
    parser.setTranslationContext(tc);
    return parser.startEvaluate();
  }

  /**
   * Same lexer and parser setup as parse, but enters through startPrecisionEvaluate.
   */
  static ASTcfscriptStatement parsePrecisionEvaluate(
      String expr, NeoTranslationContext tc) {
    cfml40TokenManager lexer = new cfml40TokenManager(new StringCharStream(expr), 2);
    cfml40 parser = new cfml40(lexer);
    parser.setTranslationContext(tc);
    return parser.startPrecisionEvaluate();
  }

  /**
   * Accepts only a statement of type EXPRESSION and returns its "EXPR" child; any other statement
   * type raises CompilerInternalException carrying the statement.
   */
  static ExprNode parseCFMLExpr(String expr, NeoTranslationContext tc) {
    ASTcfscriptStatement statement = parse(expr, tc);
    if (statement.getStatementType() == ASTcfscriptStatement.EXPRESSION) {
      return statement.getExpression("EXPR");
    }
    throw new CompilerInternalException(statement);
  }

  /**
   * Folds the node and converts the result with Cast._String; a node that cannot be folded raises
   * its exception instead of returning a string.
   */
  public static String _String(ExprNode node) throws AbstractParseException {
    return Cast._String(evaluateNode(node));
  }

  /**
   * Each helper recurses through this method, so a whole tree is folded depth first.
   * IllegalAccessException from a reflective call is rewrapped as the unchecked RuntimeWrapper, so
   * callers only have to handle AbstractParseException.
   */
  static final Object evaluateNode(ExprNode n) throws AbstractParseException {
    try {
      switch (n.id) {
        case ASToperator.CONCAT:
          return evaluateConcat(n);
        case 27:
          return evaluatePrimary((ASTliteral) n);
        case 10001:
          return evaluateMethodCall((ASTruntimeCall) n);

        case ASToperator.EQV: // boolean
        case ASToperator.IMP:
        case ASToperator.XOR:
        case ASToperator.AND:
        case ASToperator.OR:
          return evaluateLogicalOperator(n);

        case ASToperator.ADD: // arithmetic
        case ASToperator.SUBTRACT:
        case ASToperator.MOD:
        case ASToperator.MULTIPLY:
        case ASToperator.DIVIDE:
        case ASToperator.INT_DIVIDE:
        case ASToperator.POWER:
          return evaluateArithmeticOperator((ASToperator) n);

        case ASToperator.LT: // comparison
        case ASToperator.LTE:
        case ASToperator.GT:
        case ASToperator.GTE:
        case ASToperator.EQ:
        case ASToperator.NEQ:
        case ASToperator.CONTAINS:
        case ASToperator.DOES_NOT_CONTAIN:
        case ASToperator.LT_OP:
        case ASToperator.LTE_OP:
        case ASToperator.GT_OP:
        case ASToperator.GTE_OP:
        case ASToperator.EQ_OP:
        case ASToperator.NEQ_OP:
          return evaluateCompare((ASToperator) n);

        case ASToperator.NOT:
          // These three take the single operand subexpr(0), fold it, then convert it: to boolean
          // and invert it, to double and negate it, or to the node's own type.
          return Cast._Object(!Cast._boolean(evaluateNode(n.subexpr(0))));
        case ASToperator.NEGATE:
          return Cast._Object(-Cast._double(evaluateNode(n.subexpr(0))));
        case ASToperator.CAST:
          return Cast._cast(evaluateNode(n.subexpr(0)), n.getType());

        case 10000:
        case 10002:
        case 10003:
        case 24: // array and structure initializers and closures make a new object each time
        case 25:
        case 10007:
          throw new NonConstantExpressionException(n);
        default:
          // An unknown node id gives an unchecked error rather than
          // NonConstantExpressionException, so a caller that catches only the latter will not stop
          // it.
          throw new UnsupportedOperationException(
              "Unable to find an operator implementation for " + n.getClass().getName());
      }
    } catch (IllegalAccessException ex) {
      throw new RuntimeWrapper(ex);
    }
  }

  /**
   * Both operands are folded, left first, before the operator is looked at. The operator token's
   * kind, not the node id, selects the operation. Integer division and modulus pass both operands
   * through Cast._int before calling CfJspPage._idiv or _mod. Every other case works on doubles.
   */
  private static final Object evaluateArithmeticOperator(ASToperator binop)
      throws AbstractParseException {
    Object result = evaluateNode(binop.subexpr(0));
    Token operator = binop.getOperator();
    Object rhs = evaluateNode(binop.subexpr(1));
    switch (operator.kind) {
      case 96:
        result = Cast._Object(CfJspPage._div(Cast._double(result), Cast._double(rhs)));
        break;
      case 95:
        result = Cast._Object(Cast._double(result) * Cast._double(rhs));
        break;
      case 90:
        result = Cast._Object(Cast._double(result) + Cast._double(rhs));
        break;
      case 91:
        result = Cast._Object(Cast._double(result) - Cast._double(rhs));
        break;
      case 92:
        result = Cast._Object(Math.pow(Cast._double(result), Cast._double(rhs)));
        break;
      case 94:
        result = Cast._Object(CfJspPage._idiv(Cast._int(result), Cast._int(rhs)));
        break;
      case 93:
        result = Cast._Object(CfJspPage._mod(Cast._int(result), Cast._int(rhs)));
        break;
      default:
        throw new UnsupportedOperationException("Unable to decode operator " + operator);
    }
    return result;
  }

  /**
   * Each relation shares one case between two token kinds and tests the double from
   * CfJspPage._compare against zero. For example, a compare result of -1 makes the less-than,
   * less-or-equal and not-equal cases true and the rest false.
   */
  private static final Object evaluateCompare(ASToperator comparison)
      throws AbstractParseException {
    Object vlhs = evaluateNode(comparison.subexpr(0));
    Object vrhs = evaluateNode(comparison.subexpr(1));
    Token operator = comparison.getOperator();
    boolean outcome;

    switch (operator.kind) {
      case 73:
      case 81:
        outcome = CfJspPage._compare(vlhs, vrhs) == 0d;
        break;
      case 74:
      case 82:
        outcome = CfJspPage._compare(vlhs, vrhs) != 0d;
        break;
      case 69:
      case 83:
        outcome = CfJspPage._compare(vlhs, vrhs) < 0d;
        break;
      case 70:
      case 84:
        outcome = CfJspPage._compare(vlhs, vrhs) <= 0d;
        break;
      case 72:
      case 86:
        outcome = CfJspPage._compare(vlhs, vrhs) >= 0d;
        break;
      case 71:
      case 85:
        outcome = CfJspPage._compare(vlhs, vrhs) > 0d;
        break;
      // These last two cases convert both sides with Cast._String and test containment; the second
      // case just negates the first.
      case 87:
        outcome = CfJspPage._contains(Cast._String(vlhs), Cast._String(vrhs));
        break;
      case 88:
        outcome = !CfJspPage._contains(Cast._String(vlhs), Cast._String(vrhs));
        break;
      default:
        throw new IllegalArgumentException("Cannot use comparison operator " + operator);
    }
    return Cast._Object(outcome);
  }

  /**
   * The left operand is always folded, and the right one only inside its case; the switch uses the
   * node id. OR and AND short-circuit and return an operand object itself rather than a boolean.
   * For example, OR with a true left side returns that left value unchanged, and the right side is
   * never folded, so a non-constant right side raises nothing. IMP, XOR and EQV always fold both
   * sides and return a boxed boolean.
   */
  private static final Object evaluateLogicalOperator(ExprNode n) throws AbstractParseException {
    Object result = evaluateNode(n.subexpr(0));
    ExprNode right = n.subexpr(1);
    switch (n.id) {
      case ASToperator.IMP:
        // The non-short-circuit | always folds the right side. With left true and right false,
        // !true | false gives false; every other pair gives true.
        result = Cast._Object(!Cast._boolean(result) | Cast._boolean(evaluateNode(right)));
        break;
      case ASToperator.OR:
        result = Cast._boolean(result) ? result : evaluateNode(right);
        break;
      case ASToperator.XOR:
        result = Cast._Object(Cast._boolean(result) ^ Cast._boolean(evaluateNode(right)));
        break;
      case ASToperator.EQV:
        result = Cast._Object(!(Cast._boolean(result) ^ Cast._boolean(evaluateNode(right))));
        break;
      case ASToperator.AND:
        result = Cast._boolean(result) ? evaluateNode(right) : result;
        break;
      default:
        throw new UnsupportedOperationException(
            "Unable to determine boolean value of logical operator " + n.getClass().getName());
    }
    return result;
  }

  /**
   * A single token is returned as it is, or folded first if it is a nested node. Otherwise every
   * token is appended in order: nested nodes go through Cast._String and the rest are cast to
   * String. An empty token list skips the loop and yields an empty string.
   */
  private static final Object evaluatePrimary(ASTliteral p) throws AbstractParseException {
    if (p.tokens.size() == 1) {
      Object token = p.tokens.elementAt(0);
      if (token instanceof ExprNode) {
        return evaluateNode((ExprNode) token);
      }
      return token;
    }
    // otherwise we do string concatenation on multiple tokens
    StringBuffer tempstr = new StringBuffer();
    int count = p.tokens.size();
    for (int i = 0; i < count; i++) {
      Object token = p.tokens.elementAt(i);
      if (token instanceof ExprNode) {
        ExprNode node = (ExprNode) token;
        tempstr.append(Cast._String(evaluateNode(node)));
      } else {
        tempstr.append((String) token);
      }
    }
    return tempstr.toString();
  }

  /**
   * Resolves the call to a Method of CFPage and folds it only when that method is static, because
   * invoke then gets null as its target and needs no page.
   */
  private static final Object evaluateMethodCall(ASTruntimeCall cRef)
      throws IllegalAccessException, AbstractParseException {
    try {
      // Loads CFPage on first use and stores it in the shared static field.
      Class pageClass = (cfPageClass == null) ? (cfPageClass = classForName("coldfusion.runtime.CFPage")) : cfPageClass;
      Method method = cRef.getMethod(pageClass);
      if (!Modifier.isStatic(method.getModifiers())) {
        throw new NonConstantExpressionException(cRef);
      }
      ASTfuncparams parameters = cRef.getParameters();
      Object[] args = new Object[parameters.getParamCount()];
      Class[] paramTypes = method.getParameterTypes();
      for (int i = 0; i < args.length; i++) {
        // Arguments are folded left to right and converted to the declared parameter types. The
        // count comes from the call node, so the method must declare at least that many
        // parameters.
        args[i] = Cast._cast(evaluateNode(parameters.subexpr(i)), paramTypes[i]);
      }
      return method.invoke(null, args);
    } catch (InvocationTargetException ex) {
      try {
        throw ex.getTargetException();
      } catch (RuntimeException e) {
        throw e;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new RuntimeWrapper(t);
      }
    } catch (MethodNotFoundException ex) {
      throw ex;
    } catch (IllegalAccessException ex) {
      throw ex;
    }
  }

  /**
   * Starts from the string form of the first child and appends each later child in order, so
   * children that fold to "a" and "b" give "ab". The node needs at least one child, or subexpr(0)
   * fails.
   */
  private static final Object evaluateConcat(ExprNode n) throws AbstractParseException {
    StringBuffer result = new StringBuffer(Cast._String(evaluateNode(n.subexpr(0))));
    int count = n.jjtGetNumChildren();
    for (int i = 1; i < count; i++) {
      result.append(Cast._String(evaluateNode(n.subexpr(i))));
    }
    return result.toString();
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no throws
   * clause.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
