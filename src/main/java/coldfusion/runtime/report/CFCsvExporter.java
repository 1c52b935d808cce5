package coldfusion.runtime.report;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.export.JRCsvExporter;

/**
 * CSV exporter: the JasperReports one, with a first record that marks the output of a developer
 * licence as not for production use.
 */
public class CFCsvExporter extends JRCsvExporter {

    protected void exportReportToWriter() throws JRException, IOException {
        LicenseService ls = ServiceFactory.getLicenseService();
        if (ls.isDeveloper()) {
            writer.write(prepareText("Developer Edition - Not for production use"));
            writer.write(recordDelimiter);
        }
        super.exportReportToWriter();
    }
}
