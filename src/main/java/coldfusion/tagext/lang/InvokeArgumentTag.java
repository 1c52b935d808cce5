/*
 * Looks up the nearest enclosing cfinvoke handler when the tag starts and gives it this tag's name
 * and value, failing with a JspException when there is none. The body never runs.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;

/** cfinvokeargument: hands one named argument to the enclosing cfinvoke. */
public class InvokeArgumentTag extends GenericTag
{
    private String name;
    private Object value;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(Object value)
    {
        this.value = value;
    }

    public int doStartTag() throws JspException
    {
        // findAncestorWithClass walks up the parent chain, so cfinvoke still gets the argument
        // when other tags sit between them.
        InvokeTag invoke = (InvokeTag) findAncestorWithClass(this, InvokeTag.class);
        if (invoke == null) {
            throw new JspException("cfinvokeargument must be inside cfinvoke.");
        }
        invoke.setArgument(name, value);
        return SKIP_BODY;
    }

    public void release()
    {
        name = null;
        value = null;
        super.release();
    }
}
