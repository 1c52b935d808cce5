package coldfusion.document;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;

/**
 * The document a cfdocument is laid out in. It also carries the number of pages of the whole
 * document (all sections, and a merged form), known before the first page is printed so headers
 * and footers can show it.
 */
public class CFDocument extends Document {

    private int totalPageCount;

    public CFDocument(Rectangle pageSize, float marginLeft, float marginRight, float marginTop, float marginBottom) {
        super(pageSize, marginLeft, marginRight, marginTop, marginBottom);
    }

    public int getTotalPageCount() {
        return totalPageCount;
    }

    public void setTotalPageCount(int totalPageCount) {
        this.totalPageCount = totalPageCount;
    }
}
