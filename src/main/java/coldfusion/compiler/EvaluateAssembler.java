package coldfusion.compiler;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Assembles a class implementing EvaluateFunction whose evaluate method
 * runs a given expression or assignment.
 *
 */
public class EvaluateAssembler extends ExprAssembler {
    /**
    * Name of the class being built.
    */
    String className;

    /**
     * evaluate is looked up with parameters (CFPage, Object), which are named page and value
     * below.
     */
    static Class EvaluateFunctionClass = EvaluateFunction.class;
    static Method evaluate = getDeclaredMethod(EvaluateFunctionClass, "evaluate", new Class[] {CFPageClass, ObjectClass});

    /**
     * Start the class and its evaluate method.
     *
     * @param className name of the class to build.
     */
    public EvaluateAssembler(String className) {
        this.className = className;
        startClass(className, ObjectClass,
                new Class [] {EvaluateFunctionClass}, "<generated>");
        implementMethod(evaluate, new String[] {"page", "value"});
        pageVar = findLocal("page");
        valueVar = findLocal("value");
    }

    /**
     * Fill the evaluate method with code for an expression statement or
     * an assignment, and return the class bytes.
     */
    byte [] assembleStatement(ASTcfscriptStatement statement) throws IOException {
    synchronized (compileLock) {
        // An expression statement returns the EXPR value as an Object.
        if (statement.getStatementType() == ASTcfscriptStatement.EXPRESSION) {
            cast(statement.getExpression("EXPR"), ObjectClass);
            areturn();
        } else if (statement.getStatementType() == ASTcfscriptStatement.ASSIGNMENT) {
            // An assignment keeps RVAL in value, assigns it to LVAL and returns it. Other
            // statement types add no code before the bytes are taken.
            cast(statement.getExpression("RVAL"), ObjectClass);
            store(valueVar);
            assignStatement(statement.getExpression("LVAL"));
            load(valueVar);
            areturn();
        }
        return getBytes();
    }
    }



  /**
   * Fill the evaluate method with code assigning the value argument to
   * lval, and return the class bytes.
   */
  byte [] assembleSet(ExprNode lval) throws IOException {
      // Assigns the value argument passed to evaluate to lval, then returns that same value.
      assignStatement(lval);
      load(valueVar);
      areturn();
      return getBytes();
  }

}
