package coldfusion.document;

import coldfusion.document.spi.DocumentWriter;
import coldfusion.document.spi.Exporter;

import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;

import java.util.Iterator;
import java.util.List;

/**
 * Lays out the content of a cfdocument: the blocks of each page run flow over as many pages as they
 * need, and each page run after the first starts on a new page.
 */
public class DocumentExporter implements Exporter {

    public void export(DocumentSection section, DocumentWriter writer) throws Exception {
        boolean written = false;
        List runs = section.getPageSources();
        for (Iterator it = runs.iterator(); it.hasNext();) {
            section.checkTimeout();
            List elements = section.parse((String) it.next(), writer.getFontMapper());
            if (HtmlContent.isEmpty(elements)) {
                continue;
            }
            if (written) {
                writer.newPage();
            }
            for (Iterator e = elements.iterator(); e.hasNext();) {
                writer.add((Element) e.next());
            }
            written = true;
        }
        if (!written) {
            // an empty section still takes its page
            writer.add(new Paragraph(" "));
        }
    }
}
