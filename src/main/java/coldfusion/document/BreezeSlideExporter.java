package coldfusion.document;

import coldfusion.document.spi.DocumentWriter;
import coldfusion.document.spi.Exporter;

import com.lowagie.text.Element;
import com.lowagie.text.Paragraph;

import java.util.Iterator;
import java.util.List;

/**
 * Lays out the content of a presentation slide. A slide is a single frame, so page breaks in its
 * content are not kept: all of its blocks follow one another.
 */
public class BreezeSlideExporter implements Exporter {

    public void export(DocumentSection section, DocumentWriter writer) throws Exception {
        boolean written = false;
        List runs = section.getPageSources();
        for (Iterator it = runs.iterator(); it.hasNext();) {
            section.checkTimeout();
            List elements = section.parse((String) it.next(), writer.getFontMapper());
            for (Iterator e = elements.iterator(); e.hasNext();) {
                writer.add((Element) e.next());
                written = true;
            }
        }
        if (!written) {
            writer.add(new Paragraph(" "));
        }
    }
}
