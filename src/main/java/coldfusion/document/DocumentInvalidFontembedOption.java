package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A fontembed attribute other than a boolean or selective.
 */
public class DocumentInvalidFontembedOption extends ApplicationException {

    public String fontembed;

    public DocumentInvalidFontembedOption(String fontembed) {
        this.fontembed = fontembed;
    }
}
