package coldfusion.document;

import coldfusion.document.spi.HeaderFooterContentProvider;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Struct;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.VariableScope;

import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;

/**
 * A header or footer whose cfdocumentitem body is run again for every page (evalAtPrint): the body
 * was compiled into a function of the page, which is called with the item's extra attributes as
 * its "attributes" argument while its output is captured. The page numbers reach it through the
 * CFDOCUMENT scope, set before each call.
 */
public class HeaderFooterContentProviderImpl implements HeaderFooterContentProvider {

    private final NeoPageContext pageContext;
    private final String funcName;
    private final Map attributes;
    private final UDFMethod function;

    public HeaderFooterContentProviderImpl(PageContext pageContext, String funcName, Map extraAttributes) {
        if (!(pageContext instanceof NeoPageContext)) {
            throw new IllegalArgumentException("cfdocumentitem needs a CFML page context");
        }
        this.pageContext = (NeoPageContext) pageContext;
        this.funcName = funcName;
        this.attributes = extraAttributes;
        this.function = findFunction();
    }

    /** The function compiled from the item's body, bound on the page that holds the item. */
    private UDFMethod findFunction() {
        Object f = null;
        VariableScope variables = pageContext.getVariableScope();
        if (variables != null) {
            f = variables.get(funcName);
        }
        if (!(f instanceof UDFMethod)) {
            f = pageContext.findAttribute(funcName);
        }
        if (!(f instanceof UDFMethod)) {
            throw new IllegalStateException("The body of cfdocumentitem (function " + funcName + ") is not defined.");
        }
        return (UDFMethod) f;
    }

    public String getContent(int currentPageNumber, int totalPageCount, int currentSectionPageNumber, int totalSectionPageCount) throws Exception {
        return evaluate();
    }

    /** Runs the body once and returns what it wrote. */
    String evaluate() throws Exception {
        Struct args = new Struct();
        if (attributes != null) {
            for (Iterator it = attributes.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null && e.getValue() != null) {
                    args.put(e.getKey(), e.getValue());
                }
            }
        }
        BodyContent body = pageContext.pushBody();
        try {
            CfJspPage._invokeUDF(function, funcName, (CFPage) pageContext.getPage(), new Object[] {args});
            return body.getString();
        } catch (Exception e) {
            throw e;
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        } finally {
            pageContext.popBody();
        }
    }
}
