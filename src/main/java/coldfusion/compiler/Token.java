package coldfusion.compiler;

/**
 * A token of the CFML lexer: its kind (one of cfml40Constants), its text and its position.
 * Whitespace and comments the lexer keeps ride along as special tokens in front of the token
 * they precede.
 */
public class Token implements java.io.Serializable {

    public int kind;
    public int beginLine;
    public int beginColumn;
    public int endLine;
    public int endColumn;
    public String image;
    public Token next;
    public Token specialToken;

    public Token() {
    }

    public Token(int kind) {
        this(kind, null);
    }

    public Token(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    /** Value attached to the token; none for CFML tokens. */
    public Object getValue() {
        return null;
    }

    public String toString() {
        return image;
    }

    public static Token newToken(int ofKind, String image) {
        return new Token(ofKind, image);
    }

    public static Token newToken(int ofKind) {
        return newToken(ofKind, null);
    }

    /**
     * A copy of t's kind, text and position, detached from the token chain.
     */
    public static Token copyToken(Token t) {
        Token c = new Token(t.kind, t.image);
        c.beginLine = t.beginLine;
        c.beginColumn = t.beginColumn;
        c.endLine = t.endLine;
        c.endColumn = t.endColumn;
        return c;
    }
}
