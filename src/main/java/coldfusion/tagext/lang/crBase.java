package coldfusion.tagext.lang;

import coldfusion.runtime.NeoException;
import coldfusion.util.CFFileServlet;

import java.io.File;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * The report engine behind the old form of cfreport (a report file with a data source, formula and
 * order). The engine is reached through COM, so it is only there where COM is; getReportInterFace
 * raises a clear error everywhere else.
 */
abstract class crBase {

    /** Seconds an exported report file is kept before it is removed. */
    static final int CLEANUP_SECONDS = 300;

    protected String report;
    protected String reportName;
    protected String title;
    protected String formula;
    protected String orderby;
    protected String username;
    protected String password;
    protected String datasrc;

    /** Numbers the exported files, so two runs of one report do not overwrite each other. */
    protected static int count = 0;

    crBase() {
    }

    /**
     * The engine to run reports with.
     *
     * @throws ReportEngineNotAvailableException when no engine can be created on this platform
     */
    static crBase getReportInterFace() {
        crBase engine = new cr10();
        if (!engine.isSupported()) {
            throw new ReportEngineNotAvailableException();
        }
        return engine;
    }

    /** Whether the engine can be created here. */
    public abstract boolean isSupported();

    /** Runs the report and sends its output (or a redirect to it) to the client. */
    public abstract void runReport(PageContext pageContext, HttpServletResponse response);

    public void setReport(String report) {
        this.report = report;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }

    public void setOrderby(String orderby) {
        this.orderby = orderby;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setDataSource(String datasrc) {
        this.datasrc = datasrc;
    }

    /**
     * Removes the exported file name + ".html" in directory dir (and the folder of its images,
     * name + "_files", if there is one) once clients have had time to fetch it.
     */
    protected void setCleanUpTask(String dir, String name) {
        CFFileServlet.submitTaskForCleanup(new File(dir, name + ".html"), CLEANUP_SECONDS);
        File images = new File(dir, name + "_files");
        if (images.exists()) {
            CFFileServlet.submitTaskForCleanup(images, CLEANUP_SECONDS);
        }
    }

    /**
     * An error the report engine reported: its code, description and source.
     */
    public static class CrystalReportException extends NeoException {
        public int code;
        public String description;
        public String source;

        CrystalReportException(crBase owner, int code, String description, String source) {
            this.code = code;
            this.description = description;
            this.source = source;
        }
    }

    /**
     * The report engine of the old cfreport form cannot be created on this platform.
     */
    public static class ReportEngineNotAvailableException extends NeoException {
        public String platform = System.getProperty("os.name");

        ReportEngineNotAvailableException() {
        }
    }
}
