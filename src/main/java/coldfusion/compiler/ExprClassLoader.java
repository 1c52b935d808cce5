/*
 * Evaluates expression strings against a page at run time, and assigns values to variable paths,
 * by compiling each distinct string into a generated EvaluateFunction class. evaluate and set try
 * fast paths first: blank text, true or false, and plain dotted identifiers skip compilation.
 * Other strings go through a soft cache layered over an LRU cache. On a load, the LRU cache parses
 * the text, runs ExprVisitor over the tree, assembles bytecode with EvaluateAssembler and defines
 * the class in a new loader. Class names come from one synchronized counter, and a main method
 * evaluates lines from arguments or standard input.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.CFPage;
import coldfusion.util.AbstractCache;
import coldfusion.util.LruCache;
import coldfusion.util.SoftCache;

import java.io.FileOutputStream;
import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashSet;
import java.util.Set;

public class ExprClassLoader extends ClassLoader {
  /**
   * Counter for generated class names; it is read and incremented only inside the synchronized
   * createName.
   */
  private static long id;

  /**
   * A new loader is created for each generated class, so every compiled expression has its own
   * loader.
   */
  private ExprClassLoader() {
    // Parent is the current thread's context class loader
    super(Thread.currentThread().getContextClassLoader());
  }

  // Create a class to handle storing CFSET values
  Class defineSet(ExprNode lval) throws IOException {
    // ExprVisitor walks the l-value tree in postorder before assembly. The bytes are defined under
    // the same name the assembler was given, because defineClass fails if the two differ.
    String className = createName("Set");
    Treewalker.postorder(lval, new ExprVisitor());
    EvaluateAssembler asm = new EvaluateAssembler(className);
    byte[] classBytes = asm.assembleSet(lval);
    return defineClass(className, classBytes, 0, classBytes.length);
  }

  // Create a class to run an expression
  Class defineStatement(ASTcfscriptStatement statement) throws IOException {
    // Assignment nodes are rewritten with the double class before the visitor runs, so ExprVisitor
    // sees the rewritten tree; only then is the name taken and the class assembled.
    statement.preTransformAssignment(JavaAssembler.doubleClass);
    Treewalker.postorder(statement, new ExprVisitor());
    String className = createName("Statement");
    EvaluateAssembler asm = new EvaluateAssembler(className);
    byte[] bytes = asm.assembleStatement(statement);
    return defineClass(className, bytes, 0, bytes.length);
  }

  /**
   * LRU layer keyed by the raw expression string. A load parses and compiles the string into a new
   * EvaluateFunction instance, so each cached entry has its own class and loader.
   */
  static class StatementCache extends LruCache {

    @Override
    protected Object fetch(Object expr) {
      // Parsed with a null translation context; a string that is not valid raises its parse
      // exception here, before any loader is created.
      ASTcfscriptStatement statement = EvaluateEngine.parse((String) expr, null);
      try {
        ExprClassLoader loader = new ExprClassLoader();
        // ParseException reaches the caller. Any other failure is printed and rethrown unchecked.
        return (EvaluateFunction) loader.defineStatement(statement).newInstance();
      } catch (ParseException ex) {
        throw ex;
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Soft cache for statements; ExprCache hands loading to the LRU StatementCache through
   * fetchSerial.
   */
  private static final ExprCache stmtCache = new ExprCache(new StatementCache());

  /**
   * Works like StatementCache, but parses the text as a bare expression and builds a class that
   * stores a value into it. Runtime exceptions pass through unchanged, while checked ones are
   * printed and wrapped in RuntimeException.
   */
  static class SetCache extends LruCache {

    @Override
    protected Object fetch(Object expr) {
      ExprNode lval = EvaluateEngine.parseCFMLExpr((String) expr, null);
      try {
        ExprClassLoader loader = new ExprClassLoader();
        return (EvaluateFunction) loader.defineSet(lval).newInstance();
      } catch (RuntimeException ex) {
        throw ex;
      } catch (Exception ex) {
        ex.printStackTrace();
        throw new RuntimeException(ex);
      }
    }
  }

  /**
   * Soft cache for assignment targets, backed by SetCache.
   */
  private static final ExprCache setCache = new ExprCache(new SetCache());

  /**
   * Evaluate the Expression string and return the final value
   */
  public static Object evaluate(String expr, CFPage page) throws ParseException {
    // Surrounding blanks are dropped first. An empty result, or the word true or false in any
    // letter case, is returned as the trimmed string without parsing: " TRUE " gives "TRUE".
    expr = expr.trim();
    if (expr.length() == 0) {
      return expr;
    }
    switch (expr.charAt(0)) {
      case 'f':
      case 'F': {
        if (expr.equalsIgnoreCase("false")) {
          return expr;
        }
        break;
      }
      case 't':
      case 'T': {
        if (expr.equalsIgnoreCase("true")) {
          return expr;
        }
        break;
      }
    }
    // A plain variable path such as a.b is looked up with _autoscalarize. Anything else is
    // compiled once per distinct trimmed string and run with null as the second argument.
    if (isIdentifierExpr(expr)) {
      return page._autoscalarize(expr);
    }
    return compileStatement(expr).evaluate(page, null);
  }

  /**
   * Accepts dot-separated segments that start with a letter or underscore and go on with letters,
   * digits or underscores. start is true at the beginning and after each dot, so a digit there, a
   * leading dot, two dots in a row or a trailing dot is illegal. Any other character, including a
   * space, also fails. An undotted keyword such as "mod" or "AND" is rejected, but "x.and" passes
   * because a dot was seen. An empty string leaves start true and returns false.
   */
  static boolean isIdentifierExpr(String expr) {
    boolean legal = true;
    boolean start = true;
    boolean dot = false;
    int exprLen = expr.length();
    for (int i = 0; i < exprLen && legal; i++) {
      char c = expr.charAt(i);
      switch (c) {
        case '.': {
          dot = true;
          if (start) {
            legal = false;
            break;
          }
          start = true;
          break;
        }

        case '0':
        case '1':
        case '2':
        case '3':
        case '4':
        case '5':
        case '6':
        case '7':
        case '8':
        case '9': {
          if (start) {
            legal = false;
          }
          start = false;
          break;
        }
        default: {
          start = false;
          if (c == '_' || ((c >= 'a') && (c <= 'z')) || ((c >= 'A') && (c <= 'Z'))) {
            break;
          }
          legal = false;
          break;
        }
      }
    }
    if (start) {
      legal = false;
    }
    return legal && (dot || !keywords.contains(expr.toLowerCase()));
  }

  /**
   * Lower-case operator words; isIdentifierExpr rejects an undotted expression equal to any of
   * them, compared after lowering.
   */
  private static final Set keywords;

  static {
    String[] words =
        {
    "imp", "eqv", "xor",
    "or", "and", "not",
    "eq", "equal", "is",
    "neq", "lt", "lte",
    "le", "gt", "gte",
    "ge", "contains", "mod"
        };

    keywords = new HashSet(words.length);
    for (int i = 0; i < words.length; i++) {
      keywords.add(words[i]);
    }
  }

  /**
   * Compile the EvaluateFunction generated for the given string
   */
  public static EvaluateFunction compileStatement(final String expr) throws ParseException {
    // Without a security manager the cache is read directly. With one, the lookup runs inside
    // doPrivileged, so compiling and defining classes uses this class's own permissions. A checked
    // exception from the lookup is unwrapped and cast to ParseException.
    SecurityManager securityManager = System.getSecurityManager();
    if (securityManager == null) {
      return ((EvaluateFunction) stmtCache.get(expr));
    } else {
      try {
        return (EvaluateFunction) AccessController.doPrivileged(
            new PrivilegedExceptionAction() {
              @Override
              public Object run() throws Exception {
                return (EvaluateFunction) stmtCache.get(expr);
              }
            });
      } catch (PrivilegedActionException e) {
        throw (ParseException) e.getException();
      }
    }
  }

  // Find a valid class name
  private static synchronized String createName(String prefix) {
    // Synchronized so that two compilations never get the same number. Both prefixes share the
    // counter: from a fresh start, a statement then a setter give Statement0 and Set1.
    return prefix + (id++);
  }

  /**
   * Set the named variable to the given value
   */
  public static void set(String name, Object value, CFPage page) {
    // If the trimmed name is a plain variable path, it is assigned directly with _set. Otherwise a
    // compiled setter is fetched by the untrimmed name and run with the value as its second
    // argument.
    String varName = name.trim();
    if (isIdentifierExpr(varName)) {
      page._set(varName, value);
    } else {
      ((EvaluateFunction) setCache.get(name)).evaluate(page, value);
    }
  }

  /**
   * Writes the bytes to a file named after the class in the working directory; the stream is
   * closed even if the write fails.
   */
  private static void saveClass(String className, byte[] classBytes) throws IOException {
    FileOutputStream out = new FileOutputStream(className + ".clas");
    try {
      out.write(classBytes);
    } finally {
      out.close();
    }
  }

  /**
   * Each command-line argument is evaluated and printed. With no arguments, each line from
   * standard input is evaluated, with a "=> " prompt before each one. The page is null throughout.
   */
  public static void main(String[] args) throws Throwable {
    CFPage testPage = null;
    if (args.length > 0) {
      for (int i = 0; i < args.length; i++) {
        String expr = args[i];
        System.out.print(expr + " => ");
        test(expr, testPage);
      }
    } else {
      StringBuffer buffer = new StringBuffer();
      System.out.print("=> ");
      System.out.flush();
      int ch;
      // Bytes are read one at a time and cast to char; a line is evaluated once its newline
      // arrives, newline included, and evaluate trims it.
      while ((ch = System.in.read()) != -1) {
        buffer.append((char) ch);
        if (ch == '\n') {
          String expr = buffer.toString();
          test(expr, testPage);
          buffer = new StringBuffer();
          System.out.print("=> ");
          System.out.flush();
        }
      }
    }
  }

  /**
   * Prints either the value or the stack trace of a parse or runtime failure, so one bad
   * expression does not end the loop.
   */
  private static void test(String expr, CFPage page) {
    try {
      Object value = evaluate(expr, page);
      System.out.println(value);
    } catch (ParseException ex) {
      ex.printStackTrace();
    } catch (RuntimeException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * clear, setSize and remove act on the soft layer and the secondary under this object's lock, so
   * the two layers change together.
   */
  private static class ExprCache extends SoftCache {
    final AbstractCache secondary;

    ExprCache(AbstractCache secondary) {
      this.secondary = secondary;
    }

    @Override
    public synchronized void clear() {
      super.clear();
      this.secondary.clear();
    }

    @Override
    protected Object fetchSerial(Object expr) {
      return this.secondary.get(expr);
    }

    @Override
    public synchronized void setSize(int capacity) {
      super.setSize(capacity);
      this.secondary.setSize(capacity);
    }

    @Override
    public synchronized void remove(Object expr) {
      super.remove(expr);
      this.secondary.remove(expr);
    }

    @Override
    public String toString() {
      return "Expression Soft Cache";
    }
  }
}
