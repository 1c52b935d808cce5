package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CfJspPage;
import coldfusion.tagext.GenericTag;

import java.io.File;

import javax.servlet.jsp.JspException;

/**
 * cferror: names the template that shows the request's errors (type request), the errors of one
 * exception type (type exception) or form validation errors (type validation). A relative
 * template is found beside the page that holds the tag.
 */
public class ErrorTag extends GenericTag
{
    private String type = "request";
    private String template;
    private String mailto;
    private String exception = "any";

    public void setType(String type)
    {
        this.type = type;
    }

    public void setTemplate(String template)
    {
        this.template = template;
    }

    public void setMailto(String mailto)
    {
        this.mailto = mailto;
    }

    public void setException(String exception)
    {
        this.exception = exception;
    }

    public int doStartTag() throws JspException
    {
        String path = template;
        Object page = pageContext.getPage();
        if (!path.startsWith("/") && page instanceof CfJspPage && ((CfJspPage) page).getPagePath() != null) {
            path = new File(new File(((CfJspPage) page).getPagePath()).getParentFile(), path).getPath();
        }
        String t = type.trim().toLowerCase();
        if (t.equals("request")) {
            fContext.setRequestErrorHandler(path, mailto);
        } else if (t.equals("validation")) {
            fContext.setValidationErrorHandler(path);
        } else if (t.equals("exception") || t.equals("monitor")) {
            fContext.addExceptionHandler(path, exceptionClass(exception.trim()), mailto);
        } else {
            throw new InvalidErrorTypeException(type);
        }
        return SKIP_BODY;
    }

    /** The class of an exception type: any, a CFML type (Application, Database, ...) or a Java class. */
    static Class exceptionClass(String name)
    {
        if (name.equalsIgnoreCase("any")) {
            return Throwable.class;
        }
        String[] cfml = {"Application", "Expression", "Database", "Template", "MissingInclude", "Lock", "Object"};
        for (int i = 0; i < cfml.length; i++) {
            if (cfml[i].equalsIgnoreCase(name)) {
                name = "coldfusion.runtime." + cfml[i] + "Exception";
            }
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new InvalidErrorTypeException(name);
        }
    }

    public void release()
    {
        type = "request";
        template = null;
        mailto = null;
        exception = "any";
        super.release();
    }

    /** A type or exception cferror does not know. */
    public static class InvalidErrorTypeException extends ApplicationException
    {
        public String type;

        public InvalidErrorTypeException(String type)
        {
            this.type = type;
        }
    }
}
