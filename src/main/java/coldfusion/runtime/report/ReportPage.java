package coldfusion.runtime.report;

import coldfusion.runtime.CFDummyComponent;
import coldfusion.runtime.CfJspPage;

/**
 * The page a report component runs on while a report fills: it stands for the report
 * component's page, with a page context of its own whose variables are those of the page that
 * runs the report. A subreport's page runs the body of its component once, so that the
 * component's variables are there for the subreport's expressions; a main report's component
 * has run its body already when it was created.
 */
public class ReportPage extends CFDummyComponent {

    private final CfJspPage reportPage;
    private final boolean isSubReport;
    private boolean bodyRun;

    public ReportPage(CfJspPage page, boolean isSubReport) {
        super(page);
        this.reportPage = page;
        this.isSubReport = isSubReport;
    }

    /** Whether the report this page runs is a subreport of another. */
    public boolean isSubReport() {
        return isSubReport;
    }

    /** The report component's own page. */
    public CfJspPage getReportPage() {
        return reportPage;
    }

    /**
     * Runs the report component's body, for a subreport only and only once.
     */
    public Object runPage() throws Throwable {
        if (!isSubReport || bodyRun) {
            return null;
        }
        bodyRun = true;
        return super.runPage();
    }
}
