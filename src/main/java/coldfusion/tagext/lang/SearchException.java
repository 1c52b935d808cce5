/*
 * Native tag exception carrying only a message, passed to its superclass.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.NativeCFXException;

public class SearchException extends NativeCFXException {

    public SearchException (String message) {
        super (message);
    }
}
