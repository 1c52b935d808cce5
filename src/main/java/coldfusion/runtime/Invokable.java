package coldfusion.runtime;

import javax.servlet.jsp.PageContext;

/**
 * An object whose methods a page can call with positional arguments: a component, a Java or .NET
 * object, a web service.
 */
public interface Invokable {

    Object invoke(String methodName, Object[] args, PageContext pageContext) throws Throwable;
}
