package coldfusion.compiler;

/**
 * The lexer's character source for an expression held in a string (Evaluate and the like).
 */
public class StringCharStream extends ASCII_CharStream {

    public StringCharStream(String s) {
        super(s == null ? "" : s);
    }
}
