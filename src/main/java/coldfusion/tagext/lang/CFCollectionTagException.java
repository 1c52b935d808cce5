package coldfusion.tagext.lang;

import coldfusion.tagext.NativeCFXException;

/**
 * This is the CFCOLLECTION Tag exception class.
 */
public class CFCollectionTagException extends NativeCFXException
{
    /**
     * Exception message
     */
    public String message = null;

    /**
     * Creates an CFCOLLECTION Tag exception
     * 
     * @param m the exception message
     */
    public CFCollectionTagException(String m)
    {
        // The message is also kept in the public message field.
        super(m);
        this.message = m;
    }
}
