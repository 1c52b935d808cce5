package coldfusion.runtime;

import coldfusion.server.StringFormatter;
import coldfusion.util.RB;

import java.io.FileNotFoundException;

/**
 * This is the TemplateNotFoundException class.  It is thrown whenever 
 * a requested file is not found.
 *
 */ 

public class TemplateNotFoundException extends FileNotFoundException 
{
    /**
     * The detail message.
     */
    String _message;
    
    /**
     * The template that was requested and not found.
     */
    public String _template;

    /**
     * Constructs a new TemplateNotFoundException for the given template.
     */
    public TemplateNotFoundException(String template) 
    {
       // The placeholder keeps both the message and getTemplate non-null.
       if ( template == null )
           template = "{template unknown}";

       _template = template;
       // The template name is XML-escaped before it goes into the message.
       _message = RB.getString(this, "TemplateNotFoundException.message",
                               StringFormatter.xmlFormat(_template));
    }
    
    /**
     * Return the template that was accessed.
     * @return the template that was not found.
     */
    public String getTemplate() 
    {       
       return _template;
    }    
    
    /**
     * Return the detailed message for this exception.
     * @return message the detailed message for this exception. 
     */
    public String getMessage() {
        // Falls back to the superclass message when the resource lookup yielded null.
        if ( _message == null )
            return super.getMessage();
        else 
            return _message;
    }
    
    /**
     * Used to return a localized version of the exception.
     * @return a localized version of the exception
     */
    public String getLocalizedMessage() {
        return getMessage();
    }  
}
