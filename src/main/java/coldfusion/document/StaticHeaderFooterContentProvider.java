/*
 * Evaluates a header or footer body once, when the provider is built, through
 * HeaderFooterContentProviderImpl.evaluate, and keeps the resulting text. For each page,
 * getContent swaps the four page-number placeholders in that fixed text for the page's numbers,
 * one token after another, each through a case-insensitive scan. Later pages reuse the same
 * evaluated string without running the body again.
 */
package coldfusion.document;

import coldfusion.document.spi.HeaderFooterContentProvider;

import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * A header or footer whose cfdocumentitem body is run once, when the item ends. The CFDOCUMENT
 * scope then holds placeholders ({currentpagenumber}, {totalpagecount}, {currentsectionpagenumber},
 * {totalsectionpagecount}) that are replaced by the numbers of each page it is printed on.
 */
public class StaticHeaderFooterContentProvider implements HeaderFooterContentProvider {

    /**
     * The order must match the values array built in getContent: index i of each pairs a
     * placeholder with its number.
     */
    private static final String[] TOKENS = {
        "{currentpagenumber}", "{totalpagecount}", "{currentsectionpagenumber}", "{totalsectionpagecount}"
    };

    private final String content;

    public StaticHeaderFooterContentProvider(PageContext pageContext, String funcName, Map extraAttributes) throws Exception {
        this.content = new HeaderFooterContentProviderImpl(pageContext, funcName, extraAttributes).evaluate();
    }

    public String getContent(int currentPageNumber, int totalPageCount, int currentSectionPageNumber, int totalSectionPageCount) {
        int[] values = {currentPageNumber, totalPageCount, currentSectionPageNumber, totalSectionPageCount};
        String result = content;
        for (int i = 0; i < TOKENS.length; i++) {
            // Matching ignores case, so on page 3 "Page {CurrentPageNumber}" becomes "Page 3".
            result = replaceIgnoreCase(result, TOKENS[i], String.valueOf(values[i]));
        }
        return result;
    }

    private static String replaceIgnoreCase(String s, String token, String value) {
        StringBuffer sb = null;
        int from = 0;
        // The scan walks the original string, so an inserted value is never rescanned. After a
        // match, i jumps past the token, so matches never overlap. Example with "a{x}b", token
        // "{x}" and value "7": a match at i=1 appends "a" then "7", i becomes 3 and from becomes
        // 4, and the tail "b" gives "a7b".
        for (int i = 0; i + token.length() <= s.length(); i++) {
            if (s.regionMatches(true, i, token, 0, token.length())) {
                if (sb == null) {
                    sb = new StringBuffer();
                }
                sb.append(s, from, i).append(value);
                i += token.length() - 1;
                from = i + 1;
            }
        }
        // With no match the input string itself is returned and no buffer is built.
        if (sb == null) {
            return s;
        }
        sb.append(s.substring(from));
        return sb.toString();
    }

    /**
     * The evaluated text, with the placeholders still in it.
     */
    public String getContent() {
        return content;
    }
}
