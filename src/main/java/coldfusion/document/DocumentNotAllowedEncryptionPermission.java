package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * Permissions that 40-bit encryption cannot hold.
 */
public class DocumentNotAllowedEncryptionPermission extends ApplicationException {

    public DocumentNotAllowedEncryptionPermission() {
        super();
    }
}
