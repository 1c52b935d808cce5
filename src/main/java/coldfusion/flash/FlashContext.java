package coldfusion.flash;

import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The state of one Flash remoting call of a page: the service address (a directory) and function
 * (a page in it), the HTTP exchange, the caller's credentials and arguments, and what the page
 * leaves behind: its result, paging request and debug output.
 */
public class FlashContext
{
    /** The service address, dotted: "a.b" is the directory /a/b. */
    public String address;
    /** The page of the service to run, without ".cfm". */
    public String functionName;
    public String contextPath;
    public ServletContext servletContext;
    public HttpServletRequest request;
    public HttpServletResponse response;
    /** The URL the call came to, with its query string. */
    public String url;

    public String username;
    public String password;

    /** The arguments, in order. */
    public Object[] args;
    /** The named arguments, when the caller sent one object of them. */
    public Map mappedArgs;

    /** What the page set as FLASH.result. */
    public Object returnValue;
    /** FLASH.pagesize: the result is a query to be sent in pages of this size. */
    public boolean makePageable;
    public int pageSize;

    /** Debug events of the call, a List of Maps. */
    public Object debugData;
}
