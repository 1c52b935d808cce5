package coldfusion.runtime.report;

import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;

import java.awt.Color;
import java.io.IOException;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.export.JRPdfExporter;

/**
 * PDF exporter: the JasperReports one, which marks every page of a developer licence's output as
 * not for production use.
 */
public class CFPdfExporter extends JRPdfExporter {

    private Boolean developer;

    protected void exportPage(JRPrintPage page) throws JRException, DocumentException, IOException {
        super.exportPage(page);
        if (developer == null) {
            LicenseService ls = ServiceFactory.getLicenseService();
            developer = Boolean.valueOf(ls.isDeveloper());
        }
        if (developer.booleanValue()) {
            PdfContentByte cb = pdfWriter.getDirectContent();
            BaseFont font = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.WINANSI, false);
            cb.saveState();
            cb.beginText();
            cb.setFontAndSize(font, 9);
            cb.setColorFill(Color.GRAY);
            cb.showTextAligned(PdfContentByte.ALIGN_CENTER, "Developer Edition - Not for production use",
                    jasperPrint.getPageWidth() / 2f, 8f, 0);
            cb.endText();
            cb.restoreState();
        }
    }
}
