package coldfusion.compiler;

/**
 * A call names a built-in function that does not exist, or exists with a different number of
 * arguments.
 */
public class MethodNotFoundException extends ParseException {
    public String methodName;
    public int argCount = -1;

    public MethodNotFoundException(String methodName) {
        this.methodName = methodName;
    }

    public MethodNotFoundException(String methodName, Token t) {
        super(t);
        this.methodName = methodName;
    }

    public MethodNotFoundException(String methodName, int argCount, Token t) {
        super(t);
        this.methodName = methodName;
        this.argCount = argCount;
    }

    public MethodNotFoundException(Token t) {
        super(t);
        this.methodName = t == null ? null : t.image;
    }
}
