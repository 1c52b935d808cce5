package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * An encryption attribute other than 128-bit, 40-bit or none.
 */
public class DocumentInvalidEncryptionStrength extends ApplicationException {

    public String encryption;

    public DocumentInvalidEncryptionStrength(String encryption) {
        this.encryption = encryption;
    }
}
