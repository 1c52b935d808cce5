/*
 * Wraps a search error message, kept both in the superclass and a public field.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.NativeCFXException;

public class CFSearchTagException extends NativeCFXException {
    public String message;
    
    public CFSearchTagException(String message) {
        super(message);
        this.message = message;
    }
}
