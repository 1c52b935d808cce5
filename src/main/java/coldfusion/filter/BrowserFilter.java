package coldfusion.filter;

import coldfusion.runtime.RuntimeServiceImpl;

/* Sets the content type and flushes out the buffer
*/
public class BrowserFilter extends FusionFilter {
    public BrowserFilter(FusionFilter next) {
        super(next);		
    }

    public void invoke(FusionContext context) throws Throwable {
        try {
            context.getResponse().setContentType(
                        "text/html; charset=" + RuntimeServiceImpl.getDefaultCharset());
            // The content type is set before the page runs, so it is in place before any output is
            // flushed.
            next.invoke(context);
        } finally {		        
            // always flush the page output
            context.pageContext.flushOutput();
        }
    }
}
