/*
 * Handles cfexchangeconnection. "open" builds login info from the inherited attributes and stores
 * the opened connection in the page variable named by connection. "close" logs off the connection
 * returned by getExchangeConnection and removes that variable. "getSubfolders" flattens the folder
 * tree through collect into a three-column query stored under name. Every action except
 * getSubfolders requires the connection attribute, as checked in doStartTag.
 */
package coldfusion.tagext.net.exchange;

import coldfusion.exchange.ExchangeConnection;
import coldfusion.exchange.ExchangeFolderInfo;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;

/**
 * cfexchangeconnection: action="open" logs in and keeps the connection in the variable the
 * connection attribute names, "close" logs it off, and "getSubfolders" lists the folders under
 * a folder (the mailbox root by default) as a query in the variable name.
 */
public class ExchangeConnectionTag extends ExchangeTag {

    private boolean recurse = false;

    public void setRecurse(boolean recurse) {
        this.recurse = recurse;
    }

    protected String[] validActions() {
        return new String[] {"open", "close", "getSubfolders"};
    }

    public int doStartTag() throws JspException {
        super.doStartTag();
        // Both open and close need the variable name.
        if (connection == null && !action.equalsIgnoreCase("getSubfolders")) {
            throw new RequiredAttributesException(getTagPublicName(), "connection");
        }
        // The tag takes no body.
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        onTagStart();
        try {
            if (action.equalsIgnoreCase("open")) {
                // If both are missing, server is the one reported.
                if (server == null || username == null) {
                    throw new RequiredAttributesException(getTagPublicName(), server == null ? "server" : "username");
                }
                ExchangeConnection con = openConnection(createLoginInfo(server, username, password, mailboxName,
                        protocol, port, proxyHost, proxyPort, formBasedAuthentication, formBasedAuthenticationURL,
                        exchangeApplicationName, exchangeServerLanguage));
                pageContext.setAttribute(connection, con);
            } else if (action.equalsIgnoreCase("close")) {
                ExchangeConnection con = getExchangeConnection();
                // Logs off directly and removes the page variable; closeExchangeConnection is not
                // called here.
                con.logoff();
                pageContext.removeAttribute(connection);
            } else {
                if (name == null) {
                    throw new RequiredAttributesException(getTagPublicName(), "name");
                }
                List rows = new ArrayList();
                try {
                    // recurse is passed to getSubFolders. collect then flattens the result
                    // depth-first, with each parent before its children: root folders A and C,
                    // where A holds B, give the rows A, B, C.
                    collect(dav().getSubFolders(folder, recurse), rows);
                } catch (Throwable t) {
                    ExchangeExceptions.throwExchangeOperationException(action, t);
                } finally {
                    closeExchangeConnection();
                }
                // A null folder name or path is stored as an empty string, and the size is stored
                // as an Integer.
                QueryTable q = new QueryTable(rows.size(), new String[] {"FOLDERNAME", "FOLDERPATH", "FOLDERSIZE"});
                for (int i = 0; i < rows.size(); i++) {
                    ExchangeFolderInfo f = (ExchangeFolderInfo) rows.get(i);
                    q.setField(i + 1, 1, f.getFolderName() == null ? "" : f.getFolderName());
                    q.setField(i + 1, 2, f.getFolderPath() == null ? "" : f.getFolderPath());
                    q.setField(i + 1, 3, new Integer(f.getFolderSize()));
                }
                pageContext.setAttribute(name, q);
            }
        } finally {
            onTagEnd();
        }
        return EVAL_PAGE;
    }

    /** The folders, each followed by the sub-folders a recursive listing hangs under it. */
    private static void collect(List folders, List rows) {
        // A null list ends the recursion as well as the top-level call.
        if (folders == null) {
            return;
        }
        for (int i = 0; i < folders.size(); i++) {
            ExchangeFolderInfo f = (ExchangeFolderInfo) folders.get(i);
            rows.add(f);
            collect(f.getSubFolders(), rows);
        }
    }

    public void release() {
        // Resets recurse to its default so the next use of the tag does not inherit it.
        recurse = false;
        super.release();
    }
}
