/*
 * Exports reports to HTML through the JasperReports exporter. When the license service reports a
 * developer license, a bold notice is written before each page. After the export, the generated
 * images directory can be handed to a cleanup task.
 */
package coldfusion.runtime.report;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.CFFileServlet;

import java.io.IOException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.export.JRHtmlExporter;

public class CFHtmlExporter extends JRHtmlExporter
{
    
    protected void exportPage(JRPrintPage page) throws JRException, IOException
    {
        LicenseService ls = ServiceFactory.getLicenseService();
        
        // The notice is written before every page, not once per report.
        if(ls.isDeveloper())
        {
          writer.write("<p><b>Adobe ColdFusion 8 Developer Edition\n");
          writer.write("</br>Not for production Use\n");
          writer.write("</b></p>\n");
        }
        
        super.exportPage(page);
    }
    
    public void exportReport() throws JRException
    {
        super.exportReport();
        if(imagesDir.exists())
        {
            //schedule cleanup of the image files only if the images dir was really created
            //and a positive timespan was given
            Integer timespan = (Integer)parameters.get(CFHtmlExporterParameter.RESOURCE_TIMESPAN);
            // The timespan comes from the exporter parameters; if it is absent or not positive,
            // the images are left in place.
            if (timespan != null && timespan.intValue() > 0)
            {
                CFFileServlet.submitTaskForCleanup(imagesDir, timespan);
            }
        }
    }    
}
