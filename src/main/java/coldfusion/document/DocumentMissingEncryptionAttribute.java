package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * Passwords or permissions given without an encryption strength.
 */
public class DocumentMissingEncryptionAttribute extends ApplicationException {

    public DocumentMissingEncryptionAttribute() {
        super();
    }
}
