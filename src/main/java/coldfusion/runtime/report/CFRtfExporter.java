/*
 * Exports reports as RTF and writes a small centered, bold notice group before each page when the
 * license service reports a developer license.
 */
package coldfusion.runtime.report;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import java.io.IOException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.export.JRRtfExporter;

/**
* 
* Class for exporting RTF; simply adds a disclaimer for 
* developers.
*
*/
public class CFRtfExporter extends JRRtfExporter
{    
    protected void exportPage(JRPrintPage page, boolean isLastPage) throws JRException, IOException
    {
        LicenseService ls = ServiceFactory.getLicenseService();
        
        if(ls.isDeveloper())
        {
          // Opens an RTF group: \pard resets paragraph settings, \b turns on bold, \qc centers the
          // text, and \fs20 sets 10 points, because RTF sizes are given in half-points.
          writer.write("{\\pard");
          writer.write("\\b");
          writer.write("\\qc");
          writer.write("\\fs20");
          writer.write(" ");
          writer.write("\\par\n ");   //newline needed
          writer.write("Adobe ColdFusion 8 Developer Edition\\par");
          writer.write(" ");
          writer.write("Not for production use\\par");
          writer.write("\\par}\n");   //newline needed    
        }
        
        // The page content always follows, with or without the notice.
        super.exportPage(page,isLastPage);
    }
}
