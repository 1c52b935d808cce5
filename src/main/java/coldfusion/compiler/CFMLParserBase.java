package coldfusion.compiler;

import coldfusion.util.BOMReader;

import java.io.InputStreamReader;
import java.io.StringBufferInputStream;
import java.io.UnsupportedEncodingException;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Base for the generated CFML parser. It holds lookahead predicates over getToken, the stacks of
 * open body tags and open tree nodes, and helpers that build operator nodes and add context to
 * parse errors.
 */
public abstract class CFMLParserBase implements cfml40Constants,
    cfml40TreeConstants {
    public static final int CF_COMPONENT = 1;
    public static final int CF_INTERFACE = 2;
    public static final int NONE = 0;
    /**
     * Is this ColdFusion component or interface?
     *
     * @see #setModuleAttribute(int)
     * @see #getModuleAttribute()
     */
    private int moduleAttribute = NONE;

    /**
     * The match ignores case, so "precisionevaluate" also counts.
     */
    protected boolean isPrecisionEvaluate(String methodName){
        if ( "PrecisionEvaluate".equalsIgnoreCase(methodName) ) {
            return true;
        }
        return false;
    }

    /**
     * Stores CF_COMPONENT or CF_INTERFACE; any other value becomes NONE.
     */
    public void setModuleAttribute(int type) throws ParseException {
        // Any other value, including NONE itself, leaves the parser neither a component nor an
        // interface.
        if (type != CF_COMPONENT && type != CF_INTERFACE) {
            moduleAttribute = NONE;
        } else {
            moduleAttribute = type;
        }
    }

    public int getModuleAttribute() {
        return moduleAttribute;
    }

    public boolean isComponent() {
        if (moduleAttribute == CF_COMPONENT) {
            return true;
        }
        return false;
    }

    public boolean isInterface() {
        if (moduleAttribute == CF_INTERFACE) {
            return true;
        }
        return false;
    }

    /**
     * Should CF functions invoke BigDecimal's precise evaluation?
     *
     */
    protected boolean precisionEvaluate = false;

    /**
     * Opaque object encapsulating settings with dependencies on the
     * translation context running a parse.
     */
    NeoTranslationContext translationContext;

    /**
     * First token parsed, used for building error snippets.
     */
    private Token firstToken;

    /**
     * Name token of the most recently recognized tag start.
     */
    protected Token lastKnownTagStart = null;

    /**
    * Stack of the tokens of the body tags currently open.
    */
    protected Stack bodyTagStack =
            new Stack();

    /**
     * Nodes whose scope is open, innermost on top. jjtreeOpenNodeScope pushes,
     * jjtreeCloseNodeScope pops, and isOrphanTag reads the top.
     */
    private Stack openNodes =
        new Stack();

    public abstract Token getToken(int i);

    /**
    * Returns the node at the given depth on the node stack.
    */
    abstract Node peekNode(int whichChild);

    /**
     * Pop the top node off the stack.
     */
    abstract Node popNode(boolean jjtree_node_scope);


    /**
     * Encoding the source was read with.
     */
    private String inputEncoding;

    /**
     * Specify the translation context that governs this parse.
     */
    public void setTranslationContext(NeoTranslationContext tc) {
        translationContext = tc;
    }

    /**
     * Records the first token parsed, used when building error snippets.
     */
    public void setFirstToken(Token t) {
        firstToken = t;
    }

    /**
     * Is this the name of a ColdFusion tag? cfx_ tags always count as
     * known; other names are checked by the translation context.
     *
     */
    public boolean isKnownTagName(String image) {
        // The prefix test ignores case and simply fails for names shorter than four characters.
        // Those names go to the translation context, so setTranslationContext must have run first.
        if (image.regionMatches(true, 0, "cfx_", 0, 4)) {
            return true;
        }
        return translationContext.isKnownTag(image);
    }

    /**
     * A start tag is a punc followed by an identifier naming a known tag.
     */
    protected boolean isStartTag() {
        if (getToken(1).kind != STAGO) {
            return false;
        }
        Token t2 = getToken(2);
        if (t2.kind != CFTAG || !isKnownTagName(t2.image)) {
            return false;
        }
        // This is recorded only when the lookahead succeeds, so a failed check leaves the previous
        // tag start in place.
        lastKnownTagStart = t2;
        return true;
    }

    /**
     * Is the next token sequence a start or end punc followed by the
     * given built-in tag kind?
     */
    protected boolean isBuiltinTag(int builtinKind) {
        // Either the start or the end punc is accepted, so this matches both the opening and the
        // closing form of the tag.
        int kind = getToken(1).kind;
        if (kind != STAGO && kind != ETAGO) {
            return false;
        }
        Token t2 = getToken(2);
        if (t2.kind != builtinKind) {
            return false;
        }
        lastKnownTagStart = t2;
        return true;
    }

    /**
    * An end tag is a punc "/" followed by an identifier where that
    * identifier is known to be the name of a tag
    */
    protected boolean isEndTag() {
        if (getToken(1).kind != ETAGO) {
            return false;
        }
        Token t2 = getToken(2);
        if (t2.kind != CFTAG || !isKnownTagName(t2.image)) {
            return false;
        }
        return true;
    }

    /**
    * Is the next token an angle bracket that cannot start a tag, i.e. one
    * followed by another punc or by an identifier that is not a known tag?
    */
    protected boolean isTrivialAngleBracket() {
        Token t1 = getToken(1);
        if (t1.kind != STAGO && t1.kind != ETAGO) {
            return false;
        }
        Token t2 = getToken(2);
        int kind = t2.kind;
        // && binds tighter than ||, so the known-tag test applies only to kind 35. Any other
        // listed kind always makes the bracket trivial.
        return kind == MISC_HTML_ELEMENT || kind == PCDATA || kind == HASHMARK ||
               kind == ESCAPED_HASHMARK || kind == STAGO || kind == ETAGO ||
               kind == CFTAG && !isKnownTagName(t2.image);
    }

    /**
    * Are the next two tokens something that can be a variable declaration,
    * i.e., 'var identifier', where the first identifier is a
    * case-insensitive match for the string "var"?
    */
    protected boolean isVarDeclaration() {
        Token t1 = getToken(1);

        // Both tokens must be kind 122, and the first must also read "var" in any case, e.g. "VAR
        // x".
        return t1.kind == Variable && t1.image.equalsIgnoreCase("var") &&
               getToken(2).kind == Variable;
    }

    /**
    * Is the next token sequence (t1 t2)?
    */
    protected boolean next2Tokens(int t1, int t2) {
        return getToken(1).kind == t1 && getToken(2).kind == t2;
    }

    /**
     * Is any body tag currently open?
     *
     * @return true if the body tag stack is not empty
     */
    public boolean isBodyTag() {
        return !bodyTagStack.empty();
    }

    protected void pushBodyTag(Token t) {
        bodyTagStack.push(t);
    }

    /**
     * If the bodyTagStack is empty we're in trouble and we bail out
     * immediately.
     */
    protected void popBodyTag() {
        // Popping with nothing open is reported as a CompilerInternalException rather than letting
        // Stack throw EmptyStackException.
        if (bodyTagStack.empty()) {
            throw new CompilerInternalException(bodyTagStack);
        }
        bodyTagStack.pop();
    }

    public static boolean isValidSimpleIdentifier(Token t) {
        return isValidSimpleIdentifier(t.image);
    }

    public static boolean isValidSimpleIdentifier(String image) {
        if (image == null)
            return false;
        boolean result = Character.isJavaIdentifierStart(image.charAt(0));
        int i = 1;
        while (result && i < image.length()) {
            result &= Character.isJavaIdentifierPart(image.charAt(i));
            i++;
        }
        return result;
    }

    /**
     * Certain tags raise exceptions when they occur in the body of a tag
     * other than the one where they're expected.
     */
    protected boolean isOrphanTag(JJTcfml40State jjtree) {
        // Always returns false. A misplaced tag is reported only by the exceptions below, decided
        // by the innermost open node or by its absence.
        Token t1 = getToken(1);
        Token t2 = getToken(2);
        Node openNode;
        try {
            openNode = (Node) openNodes.peek();
        } catch (EmptyStackException ex) {
            openNode = null;
        }
        if (t1.kind == STAGO) {
            switch (t2.kind) {
            case CFELSEIF:
            case CFELSE:
                // Kinds 14 and 17 are accepted only directly inside a node whose start token is
                // kind 13 or 14. Otherwise the error names CFIF as the enclosing tag expected.
                if (openNode == null ||

                    !(openNode.getStartToken().kind == CFIF ||
                      openNode.getStartToken().kind == CFELSEIF))
                    throw new InvalidTagNestingException(t2, "CFIF");
                break;
            case CFCATCH:

                // Accepted only when the innermost open node has id 11; otherwise the error names
                // CFTRY.
                if (openNode == null || openNode.id != JJTCFTRY)
                    throw new InvalidTagNestingException(t2, "CFTRY");
                break;
            case CFARGUMENT:
                // Accepted only when the innermost open node has id 20; otherwise the error names
                // CFFUNCTION.
                if (openNode == null || openNode.id != JJTCFFUNCTION)
                    throw new InvalidTagNestingException(t2, "CFFUNCTION");
                break;
            }
        }
        return false;
    }

    void jjtreeOpenNodeScope(Node astNode) {
        astNode.setParser(this);
        // getToken(1) is the node's first token; the close step uses getToken(0), the last token
        // consumed.
        astNode.setStartToken(getToken(1));
        openNodes.push(astNode);
    }

    void jjtreeCloseNodeScope(Node astNode) {
        astNode.setEndToken(getToken(0));
        // Pops without checking which node is on top, so every open must be paired with exactly
        // one close.
        openNodes.pop();
    }

    void createOperator(JJTcfml40State jjtree, Token t, int id, Class type) {
        ASToperator op = new ASToperator(id);
        // The top of the stack is the right operand, so it is popped first into slot 1, and the
        // left operand then goes into slot 0.
        op.jjtAddChild(jjtree.popNode(true), 1);
        op.jjtAddChild(jjtree.popNode(true), 0);
        op.setOperator(t, id, type);
        jjtree.pushNode(op);
        // The node's start token is the operator token, not the first token of the left operand.
        op.setStartToken(t);
    }

    ASTcfscriptStatement createcfScriptStmt(JJTcfml40State jjtree) {
        ASTcfscriptStatement stmt = new ASTcfscriptStatement(JJTCFSCRIPTSTATEMENT);
        // The new statement becomes child 0 of the node on top, which stays on the stack; the
        // statement itself is not pushed.
        jjtree.peekNode().jjtAddChild(stmt, 0);
        return stmt;
    }

    void createUnaryOperator(JJTcfml40State jjtree, Token t, int id,
                             Class type) {
        ASToperator op = new ASToperator(id);
        op.jjtAddChild(jjtree.popNode(true), 0);
        op.setOperator(t, id, type);
        jjtree.pushNode(op);
        op.setStartToken(t);
    }

    /**
    * Search down the stack for the most recent unmatched start tag
    * whose name is tagName (case insensitive), and move the nodes above
    * it into it as children.
    */
    protected void matchEndToStartTag(Token tagName, Class tagClass) throws
            UnmatchedEndTagException {
        int i = 0;
        try {
            // The loop ends only by a break on a match, or by an ArrayIndexOutOfBoundsException
            // past the stack bottom. The catch turns that exception into an unmatched end tag.
            do {
                Node n = peekNode(i);
                // Only a childless start node of the given class that is not yet marked empty can
                // match. A node that already has children is passed over.
                if (n.jjtGetNumChildren() == 0 && n.getClass() == tagClass) {
                    if (!((TagNode) n).isEmpty() &&
                        ((TagNode) n).getTagName().equalsIgnoreCase(
                            tagName.image)) {
                        // Nothing sits above the start node, so the tag had no body. Marking it
                        // empty stops a later end tag of the same name from matching it again.
                        if (i == 0) { // special case
                            ((ASTcftag) n).setEmpty();
                        }
                        // Pops the i nodes above the match, putting each at index i so their order
                        // is kept. For a match at depth 2, the top node becomes child 1 and the
                        // node below it child 0.
                        while (i-- > 0) {
                            try {
                                Node c = popNode(true);
                                c.jjtSetParent(n);
                                n.jjtAddChild(c, i);
                            } catch (Exception badPop) {
                                // A failing pop is reported against the matched start tag and the
                                // innermost open node.
                                throw new
                                        InvalidEndTagNestingConfigurationException(this,
                                        n.getStartToken(),
                                        ((Node) openNodes.peek()).
                                        getStartToken());
                            }
                        }
                        break;
                    }
                }
                ++i;
            }
            while (i > 0);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            // we got all the way down to here without finding a match.
            throw new UnmatchedEndTagException(tagName);
        }
    }

    /**
     * Does this plain parse error sit on an end punc followed by an
     * identifier or a name starting with "CF"?
     */
    protected boolean looksLikeUnmatchedEndTag(ParseException pex) {
        // This is an exact class test, so the ParseException subclasses declared in this class
        // never qualify.
        boolean result = pex.getClass() == coldfusion.compiler.ParseException.class;
        result &= pex.errorToken != null && pex.errorToken.kind == ETAGO &&
                  pex.errorToken.next != null;
        if (result) {
            Token next = pex.errorToken.next;
            // This reads as kind 35, or else a non-null image starting with "CF" in any case, e.g.
            // "cfoutput".
            result &= next.kind == CFTAG || next.image != null &&
                      next.image.toUpperCase().startsWith("CF");

        }
        return result;
    }

    /**
     * If the page specifies an encoding, it had better be true to
     * what we thought the source file's encoding actually was. Also,
     * there better be a translation for it in the VM we're running on.
     *
     * @param encoding expression naming the page's encoding.
     */
    protected void verifyPageEncoding(ExprNode encoding) {
        String desiredEncoding = EvaluateEngine._String(encoding);
        try {
            // A missing input encoding counts as a conflict. The conflict check runs before the
            // test for VM support.
            if (inputEncoding == null ||
                !BOMReader.isEncodingMatch(desiredEncoding, inputEncoding)) {
                throw new ConflictingEncodingSpecificationException(desiredEncoding,
                        inputEncoding);
            }
            // Building a reader over an empty stream only tests that the VM supports the encoding.
            // An UnsupportedEncodingException becomes InvalidEncodingSpecificationException.
            InputStreamReader r = new InputStreamReader(
                    new StringBufferInputStream(""),
                    desiredEncoding);
            String dummy = r.getEncoding();
        }
        catch (UnsupportedEncodingException noEncoding) {
            throw new InvalidEncodingSpecificationException(desiredEncoding);
        }
    }

    public void setInputEncoding(String encoding) {
        inputEncoding = encoding;
    }

    /**
     * Does the error look like an unterminated construct, i.e. the error
     * token directly follows the start token and is followed by a punc
     * or similar token?
     */
    protected boolean possibleUnterminatedConstruct(Token startToken,
            Token errorToken) {
        // errorToken.next must be non-null.
        int kind = errorToken.next.kind;
        // True only when the error token directly follows the start token and the token after it
        // is one of the listed kinds.
        boolean result = startToken.next == errorToken;
        result &= kind == STAGO || kind == ETAGO || kind == EXTAGC ||
                  kind == EXTAGCEMPTY || kind == TagAttrSingleQuote || kind == TagAttrDoubleQuote ||
                  kind == StartDoubleQuoteStringLiteral || kind == StartSingleQuoteStringLiteral;
        return result;
    }

    /**
     * We got a parse error, so we want to add some context lines to the
     * error message produced by the parser.
     */
    protected void addContextLines(ParseException pex) {
        // The page file is set even when no snippet is built.
        pex._setPageFile(translationContext.getPageFile());
        int errorLine = pex.getLine();
        // An error line below 1, or an unset first token, leaves the snippet unchanged.
        if (errorLine >= 1 && firstToken != null) {
            StringBuffer result = new StringBuffer();
            Token t = firstToken;
            // Walks from the first token and stops once tokens begin past the error line. Only
            // tokens beginning on that line are kept, each preceded by its specialToken image. For
            // error line 3, the snippet is the images of the line-3 tokens, joined in order.
            while (t != null && t.beginLine <= errorLine) {
                if (t.beginLine == errorLine) {
                    if (t.specialToken != null) {
                        result.append(t.specialToken.image);
                    }
                    result.append(t.image);
                }
                t = t.next;
            }
            pex.setSnippet(result.toString());
        }
    }

    public static class BodyTagParseException extends ParseException {
        BodyTagParseException(Token startToken) {
            super(startToken);
        }
    }

    public static class InvalidScriptStatementException extends ParseException {
        InvalidScriptStatementException(Token scriptToken) {
            super(scriptToken);
        }
    }

    public static class UnexpectedExpressionElementException extends
            ParseException {
        UnexpectedExpressionElementException(Token startToken) {
            super(startToken);
        }
    }

    public static class UnknownParseElementException extends ParseException {
        UnknownParseElementException(Token t) {
            super(t);
        }
    }

    public static class TagLevelParseException extends ParseException {
        TagLevelParseException(Token startToken) {
            super(startToken);
        }
    }

    public static class PossiblyEmptyCPDException extends ParseException {
        PossiblyEmptyCPDException(Token t) {
            super(t);
        }
    }

    public static class InvalidEncodingSpecificationException extends
            ParseException {
        public String desiredEncoding;

        InvalidEncodingSpecificationException(String desiredEncoding) {
            this.desiredEncoding = desiredEncoding;
        }
    }

    /**
     * Raised from matchEndToStartTag. The error position is the innermost open node's start token,
     * while startTagToken is the start tag being matched.
     */
    public static class InvalidEndTagNestingConfigurationException extends
            ParseException {
        public Token startTagToken;
        private final CFMLParserBase parser;

        InvalidEndTagNestingConfigurationException(CFMLParserBase parser,
                                                   Token st, Token nt) {
            super(nt);
            this.parser = parser;
            startTagToken = st;
        }

        public String getStartTagName() {
            return startTagToken.image;
        }

        public int getStartTagLine() {
            return startTagToken.beginLine;
        }

        public int getStartTagColumn() {
            return startTagToken.beginColumn;
        }

    }

    public static class InvalidTagAttributeException extends ParseException {
        InvalidTagAttributeException(Token tagName) {
            super(tagName);
        }
    }

    public static class MissingNameException extends ParseException {
        MissingNameException(Token t) {
            super(t);
        }
    }

    public static class InvalidSimpleIdentifierException extends ParseException {
        InvalidSimpleIdentifierException(Token startToken) {
            super(startToken);
        }
    }

    public static class KeywordIdentifierException extends ParseException {
        public KeywordIdentifierException(Token errorToken) {
            super(errorToken);
        }
    }

    public static class UnterminatedStringException extends ParseException {
        UnterminatedStringException(Token startToken) {
            super(startToken);
        }
    }

    public static class UnterminatedCommentException extends ParseException {
        public int startCommentLine;

        /**
         * Carries only the line where the comment began, with no token.
         */
        UnterminatedCommentException(int startCommentLine) {
            this.startCommentLine = startCommentLine;
        }
    }

    public static class StartOctothorpeMissingException extends ParseException {
        StartOctothorpeMissingException(Token startToken) {
            super(startToken);
        }
    }

    public static class EndOctothorpeMissingException extends ParseException {
        EndOctothorpeMissingException(Token startToken) {
            super(startToken);
        }
    }
}
