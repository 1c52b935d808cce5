/*
 * Implements the cfreport tag as a body tag. Setters store the report settings, and the body is
 * buffered so that doAfterBody can make its text the formula. doEndTag copies the stored settings
 * onto the report interface from crBase.getReportInterFace, which runs the report against the page
 * context and response. Under a security manager that run happens inside a privileged block.
 * release clears the settings so a pooled instance can be reused.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CFOutput;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;

import java.io.File;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

public class OldReportTag extends GenericTag implements BodyTag
{
    protected Permission getPermission() {
        return OldReportTag.tp;
    }
    
    public void setClass(final String s) {
    }
    
    /**
     * The path is first resolved to a full path against the page context, and reportName is the
     * part after the last platform separator. With separator '/', "/r/sales.rpt" gives
     * "sales.rpt". A path with no separator, or one that ends in a separator, uses the whole path
     * as the name.
     */
    public void setReport(final String s) {
        this.report = Utils.getFileFullPath(s, this.pageContext, true);
        final int lastIndex = this.report.lastIndexOf(File.separatorChar);
        if (lastIndex < 0) {
            this.reportName = this.report;
        }
        else if (lastIndex + 1 < this.report.length()) {
            this.reportName = this.report.substring(lastIndex + 1, this.report.length());
        }
        else {
            this.reportName = this.report;
        }
    }
    
    public String getReport() {
        return this.report;
    }
    
    public void setTitle(final String s) {
        this.title = s;
    }
    
    public String getTitle() {
        return this.title;
    }
    
    public void setDataSource(final String s) {
        this.datasrc = s;
    }
    
    public void setType(final String s) {
        this.type = s;
    }
    
    public String getType() {
        return this.type;
    }
    
    public void setOrderby(final String s) {
        this.orderby = s;
    }
    
    public String getOrderby() {
        return this.orderby;
    }
    
    public void setUsername(final String s) {
        this.username = s;
    }
    
    public String getUsername() {
        return this.username;
    }
    
    public void setPassword(final String s) {
        this.password = s;
    }
    
    /**
     * Protected rather than public, so the password can be read only from this package and from
     * subclasses.
     */
    protected String getPassword() {
        return this.password;
    }
    
    public void setFormula(final String s) {
        this.formula = s;
    }
    
    public String getFormula() {
        return this.formula;
    }
    
    /**
     * Returns EVAL_BODY_BUFFERED, so that doAfterBody can read the body text.
     */
    public int doStartTag() throws JspException {
        return EVAL_BODY_BUFFERED;
    }
    
    public int doEndTag() throws JspException {
        // With no security manager, the report runs directly. With one, it runs inside
        // doPrivileged. run declares only JspException, so the wrapped exception is always a
        // JspException. Returns EVAL_PAGE.
        if (System.getSecurityManager() == null) {
            this._runReport();
            return EVAL_PAGE;
        }
        try {
            // The anonymous action calls back into _runReport on the enclosing instance, so it
            // uses the same fields as the direct path.
            AccessController.doPrivileged((PrivilegedExceptionAction<Object>)new PrivilegedExceptionAction() {
                public Object run() throws JspException {
                    OldReportTag.this._runReport();
                    return null;
                }
            });
            return EVAL_PAGE;
        }
        catch (PrivilegedActionException ex) {
            throw (JspException)ex.getException();
        }
    }
    
    /**
     * Synchronized on the tag instance, so calls on the same instance run one at a time. The
     * interface is fetched on each run, and the title, report, name, data source, credentials,
     * sort order and formula are all set on it before runReport.
     */
    public synchronized void _runReport() throws JspException {
        final crBase reportInterFace = crBase.getReportInterFace();
        reportInterFace.setDataSource(this.datasrc);
        reportInterFace.setFormula(this.formula);
        reportInterFace.setOrderby(this.orderby);
        reportInterFace.setUsername(this.username);
        reportInterFace.setPassword(this.password);
        reportInterFace.setReport(this.report);
        reportInterFace.setReportName(this.reportName);
        reportInterFace.setTitle(this.title);
        reportInterFace.runReport(this.pageContext, this.response);
    }
    
    /**
     * Runs once before the body is first evaluated; only a CFOutput body gets cfoutput(true), and
     * any other body content is left as is.
     */
    public void doInitBody() throws JspException {
        if (this.bodyContent instanceof CFOutput) {
            ((CFOutput)this.bodyContent).cfoutput(true);
        }
    }
    
    /**
     * The body text overwrites any formula attribute. Returning SKIP_BODY means the body is
     * evaluated only once.
     */
    public int doAfterBody() throws JspException {
        this.formula = this.bodyContent.getString();
        return SKIP_BODY;
    }
    
    public void shutdown() {
    }
    
    /**
     * The superclass is released first, then every instance report field is set to null.
     */
    public void release() {
        super.release();
        this.title = null;
        this.report = null;
        this.type = null;
        this.orderby = null;
        this.username = null;
        this.password = null;
        this.formula = null;
        this.datasrc = null;
        this.reportName = null;
    }
    
    /**
     * Shared cfreport permission that getPermission returns for every instance.
     */
    private static final GenericTagPermission tp;
    public static boolean reportCalled = false;
    protected String title;
    protected String report;
    protected String reportName;
    protected String type;
    protected String orderby;
    protected String username;
    protected String password;
    protected String formula;
    protected String datasrc;
    protected static int count;
    
    public OldReportTag() {
        this.title = null;
        this.report = null;
        this.reportName = null;
        this.type = null;
        this.orderby = null;
        this.username = null;
        this.password = null;
        this.formula = null;
        this.datasrc = null;
    }
    
    static {
        tp = new GenericTagPermission("cfreport");
        OldReportTag.count = 0;
    }
}
