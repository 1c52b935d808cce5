/*
 * Implements the flush tag. With an interval, it sets the byte threshold at which the page's
 * output writer flushes itself. Without one, it flushes the output written so far at once.
 * setInterval must run before doStartTag for the threshold path to be taken, and the body is never
 * evaluated.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.NeoJspWriter;
import coldfusion.tagext.GenericTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public final class FlushTag extends GenericTag
{
	/**
	 * Byte threshold handed to the writer. It has effect only after setInterval has set autoflush.
	 */
	private int		bytes;
	private boolean autoflush = false;

//	bytes interval
	public void setInterval(int i)
	{
		bytes = i;
		autoflush = true;
	}


// sets the auto flush threshold, or flushes right away
	public int doStartTag() throws JspException
	{
		JspWriter out = this.out;
	
		if ( autoflush )
				{		JspWriter writer = out;
						// Walks out through nested body contents to the page's NeoJspWriter, so an
						// interval works even inside a body tag. Each writer on the way that is
						// not a NeoJspWriter is assumed to be a BodyContent.
						while ( !(writer instanceof NeoJspWriter) )
						{
							writer = ((BodyContent)writer).getEnclosingWriter();
						}
						NeoJspWriter cfout = (NeoJspWriter)writer;
						cfout.setFlushThreshold( bytes );
				}
		else
				{	
						// Unlike the interval case, an immediate flush is allowed only when out is
						// the NeoJspWriter itself. Inside a body tag it throws
						// InvalidFlushLocationException.
						if ( out instanceof NeoJspWriter )
						{	try
							{
								NeoJspWriter cfout = (NeoJspWriter)out;
								cfout.flush();
							}
							catch(IOException e)
							{
						    throw new UnexpectedFlushException(e.getMessage());
							}
						}
						else
										throw new InvalidFlushLocationException();
				}
				return SKIP_BODY;		
	}
	
	
	public static class InvalidFlushLocationException  extends ApplicationException
	{
		InvalidFlushLocationException() { }
	}
	
	public static class UnexpectedFlushException  extends ApplicationException
	{	
		String errmsg;
		
		UnexpectedFlushException(String message)
		{
			errmsg=message;
		}
		
		public String geterrmsg()
		{
			return errmsg;
		}
	}
}
