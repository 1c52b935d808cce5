/*
 * Groups a nested exception, a PDFDocException subtype, that keeps its URL in a public field.
 */
package coldfusion.tagext.search.core;

import coldfusion.pdf.core.PDFDocException;

public class SolrExceptions {

    public static class SolrNotRunning extends PDFDocException {
        public String url;
        public SolrNotRunning(String url) {
            this.url = url;
        }
    }

}
