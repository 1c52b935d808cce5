/*
 * Raises an error when the tag starts: the setters store the attributes, doStartTag picks what to
 * throw from them, and release empties every field so a reused instance carries nothing over.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CustomException;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;

/**
 * cfthrow: raises the page's own error, a CustomException with the type, message, detail,
 * error code and extended information given; with object, throws that Java exception instead.
 */
public class ThrowTag extends GenericTag
{
    private String type;
    private String message;
    private String detail;
    private String errorcode;
    private String extendedinfo;
    private Object object;

    public void setType(String type)
    {
        this.type = type;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public void setDetail(String detail)
    {
        this.detail = detail;
    }

    public void setErrorcode(String errorcode)
    {
        this.errorcode = errorcode;
    }

    public void setExtendedinfo(String extendedinfo)
    {
        this.extendedinfo = extendedinfo;
    }

    public void setObject(Object object)
    {
        this.object = object;
    }

    public int doStartTag() throws JspException
    {
        // A value wrapped as a Java proxy is unwrapped first, so the checks below see the real
        // object; null or any non-throwable value falls through to the plain CustomException at
        // the end.
        Object o = object instanceof coldfusion.runtime.java.JavaProxy
                ? ((coldfusion.runtime.java.JavaProxy) object).getObject() : object;
        // An unchecked exception is rethrown as it is, without the tag's type or message; any
        // other Throwable becomes the cause of a CustomException that carries them.
        if (o instanceof RuntimeException) {
            throw (RuntimeException) o;
        }
        if (o instanceof Throwable) {
            throw new CustomException(type, message, detail, errorcode, extendedinfo, (Throwable) o);
        }
        throw new CustomException(type, message, detail, errorcode, extendedinfo);
    }

    public void release()
    {
        type = message = detail = errorcode = extendedinfo = null;
        object = null;
        super.release();
    }
}
