/*
 * Turns whitespace suppression on or off for the tag body. doStartTag pushes the setting onto the
 * NeoPageContext. doFinally pops it, so every push is matched even when the body throws, and
 * doCatch rethrows the error unchanged. Both steps fail with InvalidPageContextException if the
 * page context is not a NeoPageContext.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TryCatchFinally;

public class ProcessingDirectiveTag extends GenericTag implements TryCatchFinally
{

	// holds the value of the suppresswhitespace attribute
	private boolean setting ;

	// called by the tag handler when the suppressWhiteSpace attribute is set
	public void setSuppresswhitespace( boolean setting ){
		this.setting = setting ;
	}

	public int doStartTag() throws JspException {
		getPageContext().pushWSManagementSetting( setting ) ;
		// The body is run with the pushed setting in force.
		return EVAL_BODY_INCLUDE ;
	}

	public void doCatch( Throwable t ) throws Throwable {
		// Rethrows so that errors reach the page while doFinally still restores the setting.
		throw t ;
	}

	public void doFinally(){
		getPageContext().popWSManagementSetting() ;
	}

	private NeoPageContext getPageContext() {
		if ( pageContext instanceof NeoPageContext ) {
			return (NeoPageContext)pageContext ;
		}
		// Pushing and popping the setting need the NeoPageContext methods, so any other context is
		// an error.
		throw new ProcessingDirectiveTag.InvalidPageContextException( this, pageContext ) ;
	}
	
	static class InvalidPageContextException extends NeoException
    {
		public PageContext funkyContext;
		private final ProcessingDirectiveTag outerTag;
    
	    InvalidPageContextException(ProcessingDirectiveTag outerTag, PageContext funkyContext)
        {
	        this.outerTag = outerTag;
	        this.funkyContext = funkyContext;
	    }
    }
}
