/*
 * Compiles PrecisionEvaluate expressions to classes and runs them against a page. evaluate trims
 * the text and returns an empty one unchanged; otherwise compileStatement looks the text up in a
 * static LRU cache. On a miss, the cache's fetch parses the text in precision mode, gives it to a
 * fresh loader, defines the generated class and instantiates it as an EvaluateFunction. Under a
 * security manager the lookup runs inside doPrivileged.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.CFPage;
import coldfusion.util.LruCache;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * PrecisionEvaluate(): like ExprClassLoader.evaluate, but the expression is parsed in the
 * precision mode, where arithmetic is done on BigDecimal. Compiled expressions are cached by their
 * text. Every generated class gets its own loader.
 */
public class PrecisionEvalExprClassLoader extends ClassLoader {
    /**
     * Counter shared by every loader; createName is synchronized so concurrent compiles never
     * receive the same class name.
     */
    private static long id;

    private PrecisionEvalExprClassLoader() {
        super(Thread.currentThread().getContextClassLoader());
    }

    private static synchronized String createName() {
        return "PrecisionStatement" + (id++);
    }

    Class defineStatement(ASTcfscriptStatement statement) throws java.io.IOException {
        // Assignments are rewritten for BigDecimal before ExprVisitor walks the tree in postorder,
        // and only then is the class assembled and defined in this loader.
        statement.preTransformAssignment(JavaAssembler.BigDecimalClass);
        Treewalker.postorder(statement, new ExprVisitor());
        String className = createName();
        EvaluateAssembler asm = new EvaluateAssembler(className);
        byte[] bytes = asm.assembleStatement(statement);
        return defineClass(className, bytes, 0, bytes.length);
    }

    private static final LruCache cache = new LruCache() {
        protected Object fetch(Object expr) {
            ASTcfscriptStatement statement = EvaluateEngine.parsePrecisionEvaluate((String) expr, null);
            try {
                PrecisionEvalExprClassLoader loader = new PrecisionEvalExprClassLoader();
                return (EvaluateFunction) loader.defineStatement(statement).newInstance();
            } catch (ParseException ex) {
                throw ex;
            } catch (RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new CompilerInternalException(ex);
            }
        }

        public String toString() {
            return "Precision Expression Cache";
        }
    };

    /**
     * Evaluates the expression against the page and returns its value. An empty expression gives
     * the empty string.
     */
    public static Object evaluate(String expr, CFPage page) throws ParseException {
        // The trimmed text is the cache key, so "1+2" and " 1+2 " share one compiled class.
        expr = expr.trim();
        if (expr.length() == 0) {
            return expr;
        }
        return compileStatement(expr).evaluate(page, null);
    }

    public static EvaluateFunction compileStatement(final String expr) throws ParseException {
        if (System.getSecurityManager() == null) {
            return (EvaluateFunction) cache.get(expr);
        }
        try {
            return (EvaluateFunction) AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {
                    return cache.get(expr);
                }
            });
        } catch (PrivilegedActionException e) {
            // doPrivileged wraps checked exceptions from run; they are rethrown as
            // CompilerInternalException.
            Exception ex = e.getException();
            if (ex instanceof RuntimeException) {
                throw (RuntimeException) ex;
            }
            throw new CompilerInternalException(ex);
        }
    }

    /**
     * Drops every compiled expression, so the next call for any text parses and defines a new
     * class.
     */
    public static void clearCache() {
        cache.clear();
    }
}
