package coldfusion.document;

import coldfusion.runtime.ApplicationException;

/**
 * A permissions list names an unknown permission, or is empty.
 */
public class DocumentInvalidEncryptionPermission extends ApplicationException {

    public String permissions;

    public DocumentInvalidEncryptionPermission(String permissions) {
        this.permissions = permissions;
    }
}
