package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A unit other than in or cm.
 */
public class DocumentInvalidUnitException extends ApplicationException {

    public String unit;

    public DocumentInvalidUnitException(String unit) {
        this.unit = unit;
    }
}
