package coldfusion.runtime;

import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

/**
 * The page a component method (or a closure) runs on: a stand-in for the component's page with
 * a page context of its own for the one call, over the variables scope of the component. What
 * the page is (path, metadata, attributes, functions) is the wrapped page's.
 */
public class CFDummyComponent extends CFComponent {

    private final CfJspPage actual;
    private boolean isTopRemoteRequest;

    /**
     * actual is the page stood for: a page, or another object (then the stand-in has no page
     * behind it).
     */
    public CFDummyComponent(Object actual) {
        super();
        this.actual = actual instanceof CfJspPage ? (CfJspPage) actual : null;
        if (this.actual != null) {
            this.parent = this.actual.parent;
            if (this.actual.pageContext != null && this.actual.pageContext.getVariableScope() != null) {
                this.variableScope = this.actual.pageContext.getVariableScope();
            } else {
                this.variableScope = this.actual.variableScope;
            }
            this.localScope = this.actual.localScope;
        }
    }

    /** The page this one stands for, or null. */
    public CfJspPage getActualPage() {
        return actual;
    }

    /** Whether the call came straight from outside (a remote call), not from a page. */
    public boolean isTopRemoteRequest() {
        return isTopRemoteRequest;
    }

    public void setIsTopRemoteRequest(boolean isTopRemoteRequest) {
        this.isTopRemoteRequest = isTopRemoteRequest;
    }

    public NeoPageContext initialize(PageContext initializer, Tag parentTag) {
        return super.initialize(initializer, parentTag != null ? parentTag : parent);
    }

    public String getPagePath() {
        return actual != null ? actual.getPagePath() : super.getPagePath();
    }

    /** The wrapped page's body, run in the page context of this stand-in. */
    public Object runPage() throws Throwable {
        if (actual == null) {
            return null;
        }
        synchronized (actual) {
            NeoPageContext own = actual.pageContext;
            actual.pageContext = pageContext;
            try {
                return actual.runPage();
            } finally {
                actual.pageContext = own;
            }
        }
    }

    /** The wrapped page's functions, put into the variables scope of this stand-in. */
    public void registerUDFs() {
        if (actual == null) {
            return;
        }
        synchronized (actual) {
            NeoPageContext own = actual.pageContext;
            VariableScope ownScope = actual.variableScope;
            actual.pageContext = pageContext;
            actual.variableScope = variableScope;
            try {
                actual.registerUDFs();
            } finally {
                actual.pageContext = own;
                actual.variableScope = ownScope;
            }
        }
    }

    public Object getMetadata() {
        return actual != null ? actual.getMetadata() : new AttributeCollection();
    }

    public String getExtends() {
        return actual != null ? actual.getExtends() : null;
    }

    public String getImplements() {
        return actual != null ? actual.getImplements() : null;
    }

    public String getOutput() {
        return actual != null ? actual.getOutput() : null;
    }
}
