// Stand-in for the document assembly (DDX) API (not available from a registry): the DDX is not a document description this assembler handles.
package com.adobe.internal.ddxm;

public class ValidationException extends Exception {

    public ValidationException(String message) {
        super(message);
    }
}
