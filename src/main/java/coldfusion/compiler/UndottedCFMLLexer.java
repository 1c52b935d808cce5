/*
 * Runs CFML expression text through the generated token manager in its CFEXPR state and splits
 * each Variable token on dots, handing out the name parts and the dots as separate tokens, one per
 * call. The tokenizer and its source token persist between calls until every piece has been
 * returned.
 */
package coldfusion.compiler;

import coldfusion.server.ServiceFactory;

import java.util.StringTokenizer;

public class UndottedCFMLLexer {

    private cfml40TokenManager wrappedLex;
    private Token dottedToken;
    private StringTokenizer dotTokenizer;

    public UndottedCFMLLexer(String expr) {

        wrappedLex = new cfml40TokenManager(new StringCharStream(expr), cfml40Constants.CFEXPR);
        dottedToken = null;
        dotTokenizer = null;
    }

    public Token getNextToken() {

        Token result = null;

        if ((dotTokenizer != null) && (dotTokenizer.countTokens() > 0)) {
            try {
                result = Token.copyToken(dottedToken);
                result.image = dotTokenizer.nextToken();
                if (result.image.equals(".")) {
                    result.kind = cfml40Constants.DOT;
                }
            }
            catch (Exception e) {
                ServiceFactory.getDebuggingService()
                              .getDebugger()
                              .unexpected(e);
            }
        }
        else {
            result = wrappedLex.getNextToken();
            // Every Variable whose image does not start with a dot is split, including one with no
            // dot at all. "a.b" returns a, then "." with kind DOT, then b, each copied from the
            // original token.
            if ((result.kind == cfml40Constants.Variable) && (result.image.indexOf('.') != 0)) {
                dottedToken = result;
                dotTokenizer = new StringTokenizer(result.image, ".", true);
                result = getNextToken();
            }
        }
        return result;
    }
}
