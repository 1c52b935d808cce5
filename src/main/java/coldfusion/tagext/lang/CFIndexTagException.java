/*
 * Native CFX exception that also stores its message in a public field.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.NativeCFXException;

public class CFIndexTagException extends NativeCFXException {
    public String message;
     public CFIndexTagException( String message) {
       super(message);
       this.message = message;
     }
}
