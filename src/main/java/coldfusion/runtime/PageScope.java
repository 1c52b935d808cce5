/*
 * Presents a JSP page context's attributes as a Scope. Binding and unbinding act on page scope,
 * but lookups use findAttribute, which searches page, request, session and application scopes in
 * that order. getNames lists only page-scope names and filters out container and internal prefixes
 * through a read-ahead enumerator. Cloning is refused, and memory tracking is turned off.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.servlet.jsp.PageContext;

public final class PageScope extends Scope {

    private PageContext pageContext;
    public PageScope(PageContext pc) {
	pageContext = pc;
    }

    public void setPageContext (PageContext pc) {
	pageContext = pc;
    }

    private PageContext getPageContext() { return pageContext; }

    public void bindName (String name, Object value)  {
	pageContext.setAttribute(name, value);
    }

    public void unbindName (String name) {
	pageContext.removeAttribute(name);
    }

    public Object resolveName (String name) {
      return pageContext.findAttribute(name);
    }

    public boolean containsName (String name) {
	// A missing attribute resolves to null, so only a non-null value in some scope counts as
	// present.
	return resolveName(name) != null;
    }

    public Enumeration getNames () {
	PageContext pageContext = getPageContext();
	return new PageEnumerator(
		pageContext.getAttributeNamesInScope(
			pageContext.PAGE_SCOPE));
    }

    /**
     * Reads one name ahead so that filtered names never reach the caller.
     */
    static class PageEnumerator implements Enumeration {
	private Enumeration enumeration;

	PageEnumerator(Enumeration e) {
	  this.enumeration = e;
	}

	private String next = null; // entry element reserved for reading ahead

	public boolean hasMoreElements () {
	    // Keeps pulling until an acceptable name appears, skipping "variables" in any case and
	    // names starting with java., javax., allaire. or jsp.
	    while (next == null && enumeration.hasMoreElements()) {
		Object nextObj = enumeration.nextElement();
		next = nextObj.toString();
		if (next.equalsIgnoreCase ("variables") ||
			next.startsWith("java.") ||
			next.startsWith("javax.") ||
			next.startsWith("allaire.") ||
			next.startsWith("jsp."))
		    next = null;
	    }
	    return next != null;
	}

	public Object nextElement () {
	    // The finally block clears the read-ahead slot, so each call consumes exactly one name and
	    // the next hasMoreElements reads further.
	    try {
		if (hasMoreElements())
		  return next;
		else
		  throw new NoSuchElementException();
	    }
	    finally { next = null; }
	}
    }

    public Object clone() throws CloneNotSupportedException {
      throw new CloneNotSupportedException();
    }

    public void setupMemoryTracking() {
    }

    public void setMemoryTrackerProxy(coldfusion.monitor.memory.MemoryTrackerProxy mtp) {
        // The argument is ignored; null is always passed up.
        super.setMemoryTrackerProxy(null);
    }


}
