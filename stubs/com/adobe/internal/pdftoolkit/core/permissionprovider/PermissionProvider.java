// Stand-in for the PDF toolkit API (not available from a registry): answers whether an operation is permitted.
package com.adobe.internal.pdftoolkit.core.permissionprovider;

public interface PermissionProvider {

    /** The provider of the document's encryption permissions. */
    int SECURITY = 1;

    boolean isPermitted(ObjectOperations operation);
}
