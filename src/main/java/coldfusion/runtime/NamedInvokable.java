package coldfusion.runtime;

import java.util.Map;

import javax.servlet.jsp.PageContext;

/**
 * An object whose methods a page can call with named arguments (name to value).
 */
public interface NamedInvokable {

    Object invoke(String methodName, Map args, PageContext pageContext) throws Throwable;
}
