package coldfusion.compiler;

import coldfusion.runtime.TemplateException;

import java.io.File;

/**
 * A CFML page or expression that cannot be compiled. The error token gives the position; the
 * parser adds the page file and the source line (the snippet) when the error leaves it.
 * Unchecked, like every runtime exception of the server.
 */
public class ParseException extends TemplateException {

    /** The token the error is reported at; may be null. */
    Token errorToken;

    /** Set by the generated parser: the last token consumed before the error. */
    protected Token currentToken;

    /** Set by the generated parser: the token sequences that would have been accepted. */
    protected int[][] expectedTokenSequences;

    /** Set by the generated parser: the images of the token kinds. */
    protected String[] tokenImage;

    private String explicitMessage;
    private File pageFile;
    private String snippet;
    private boolean wrapsCause;

    public ParseException() {
        super();
    }

    public ParseException(Token errorToken) {
        super();
        this.errorToken = errorToken;
    }

    public ParseException(String message) {
        super();
        this.explicitMessage = message;
    }

    /**
     * The form the generated parser raises: currentToken is the last token consumed, so the
     * offending one is currentToken.next.
     */
    public ParseException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        super();
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
        this.errorToken = currentToken != null && currentToken.next != null ? currentToken.next : currentToken;
    }

    protected ParseException(Throwable rootCause, Token errorToken) {
        super(rootCause);
        this.errorToken = errorToken;
        this.wrapsCause = rootCause != null;
    }

    public Token _getErrorToken() {
        return errorToken;
    }

    public void _setErrorToken(Token t) {
        errorToken = t;
    }

    public void _setPageFile(File f) {
        pageFile = f;
    }

    public File _getPageFile() {
        return pageFile;
    }

    /** Line of the error, or -1 when it has no position. */
    public int getLine() {
        return errorToken == null ? -1 : errorToken.beginLine;
    }

    /** Column of the error, or -1 when it has no position. */
    public int getColumn() {
        return errorToken == null ? -1 : errorToken.beginColumn;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public String getMessage() {
        if (explicitMessage != null) {
            return explicitMessage;
        }
        if (getClass() == ParseException.class && errorToken != null && !wrapsCause) {
            // a plain syntax error
            if (errorToken.kind == cfml40Constants.EOF) {
                return "Invalid CFML construct found at the end of the page, line " + errorToken.beginLine
                        + ", column " + errorToken.beginColumn + ".";
            }
            return "Invalid CFML construct found on line " + errorToken.beginLine + " at column "
                    + errorToken.beginColumn + ".";
        }
        return super.getMessage();
    }

    public String getDetail() {
        String detail = super.getDetail();
        StringBuffer sb = new StringBuffer(detail == null ? "" : detail);
        if (currentToken != null && errorToken != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append("The parser was looking at the following text: ");
            sb.append(errorToken.kind == cfml40Constants.EOF ? "<EOF>" : errorToken.image);
            String expected = expectedText();
            if (expected.length() > 0) {
                sb.append(". Expected one of: ").append(expected);
            }
        }
        if (errorToken != null && errorToken.beginLine > 0 && (getClass() != ParseException.class || wrapsCause)) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append("The error occurred on line ").append(errorToken.beginLine)
              .append(", column ").append(errorToken.beginColumn).append('.');
        }
        if (pageFile != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append("Page: ").append(pageFile.getPath());
        }
        return sb.toString();
    }

    private String expectedText() {
        if (expectedTokenSequences == null || tokenImage == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < expectedTokenSequences.length && i < 12; i++) {
            int[] seq = expectedTokenSequences[i];
            if (seq.length == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(", ");
            }
            for (int j = 0; j < seq.length; j++) {
                if (j > 0) {
                    sb.append(' ');
                }
                int k = seq[j];
                sb.append(k >= 0 && k < tokenImage.length ? tokenImage[k] : String.valueOf(k));
            }
        }
        return sb.toString();
    }

    public String toString() {
        String m = getMessage();
        return m != null ? getClass().getName() + ": " + m : getClass().getName();
    }

    /**
     * A ParseException for any failure met while working on node n: a ParseException passes
     * through (given n's position when it has none), anything else is wrapped.
     */
    public static ParseException wrap(Throwable e, Node n) {
        Token t = n == null ? null : n.getStartToken();
        if (e instanceof ParseException) {
            ParseException pe = (ParseException) e;
            if (pe.errorToken == null) {
                pe.errorToken = t;
            }
            return pe;
        }
        return new ParseException(e, t);
    }
}
