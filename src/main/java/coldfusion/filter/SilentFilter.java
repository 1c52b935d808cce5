package coldfusion.filter;

import coldfusion.runtime.NeoPageContext;

import javax.servlet.jsp.tagext.BodyContent;

/**
 * Runs the rest of the chain with its output thrown away, as a function or component declared
 * with output="false" needs: the output goes into a body buffer pushed for the call, which is
 * emptied and popped afterwards.
 */
public class SilentFilter extends FusionFilter {

    /**
     * Adds the filter when output is false ("false", "no" or "0"); otherwise the chain is
     * returned as it is.
     */
    public static FusionFilter add(FusionFilter chain, String output) {
        if (isFalse(output)) {
            return new SilentFilter(chain);
        }
        return chain;
    }

    public SilentFilter(FusionFilter next) {
        super(next);
    }

    public void invoke(FusionContext context) throws Throwable {
        NeoPageContext pageContext = context.pageContext;
        if (pageContext == null) {
            // no page output to silence
            next.invoke(context);
            return;
        }
        BodyContent body = pageContext.pushBody();
        try {
            next.invoke(context);
        } finally {
            body.clearBody();
            pageContext.popBody();
        }
    }

    static boolean isFalse(String output) {
        if (output == null) {
            return false;
        }
        String s = output.trim();
        return s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0");
    }
}
