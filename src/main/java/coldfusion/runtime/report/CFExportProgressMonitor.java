package coldfusion.runtime.report;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRExportProgressMonitor;

/**
 * Logs the progress of an export, page by page (used when report debugging is on).
 */
public class CFExportProgressMonitor implements JRExportProgressMonitor {

    private final Logger logger = CFLogs.APPLICATION_LOG;
    private final String name;
    private final int total;
    private int exported;
    private final long start = System.currentTimeMillis();

    public CFExportProgressMonitor(JasperPrint print) {
        this.name = print == null ? "" : print.getName();
        this.total = print == null || print.getPages() == null ? 0 : print.getPages().size();
    }

    public void afterPageExport() {
        exported++;
        logger.info("Report " + name + ": page " + exported + " of " + total + " exported after "
                + (System.currentTimeMillis() - start) + " ms");
    }

    /** The number of pages exported so far. */
    public int getExportedPages() {
        return exported;
    }
}
