package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A cfdocumentitem type other than pagebreak, header or footer.
 */
public class DocumentItemInvalidType extends ApplicationException {

    public String type;

    public DocumentItemInvalidType(String type) {
        this.type = type;
    }
}
