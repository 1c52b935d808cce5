/*
 * Wraps a throwable together with the request details captured when it is constructed: the user
 * agent, remote address, referer, servlet path and query string, plus the mail-to address,
 * generated content and creation time. Missing headers, address and query string become empty
 * strings. getDiagnostics joins the message, the root cause's detail and a line number read from
 * the tagContext entry.
 */
package coldfusion.runtime;

import coldfusion.util.RuntimeWrapper;
import coldfusion.util.Utils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

public class CfErrorWrapper extends RuntimeWrapper {
	private String mailTo;
	private Date date;
	private String browser;
	private String content;
	private String remoteAddress;
	private String referer;
	private String template;
	private String query;

	public CfErrorWrapper(Throwable ex, String mailTo, HttpServletRequest request,
							String sGenContent) {
		super(ex);
		this.mailTo = mailTo;
		date = new Date();
		browser = null2empty(request.getHeader("user-agent"));
		this.content = sGenContent;
		remoteAddress = null2empty(request.getRemoteAddr());
		referer = null2empty(request.getHeader("referer"));
		// The servlet path is stored as returned, without the empty-string substitution used for
		// the other values.
		template = Utils.getServletPath(request);
		query = null2empty(Utils.getQueryString(request));
	}

	private String null2empty(String s) {
		return (s != null) ? s : "";
	}

	/**
	 * return the full diagnostic string of the exception. This will always include the detail and line number
	 * string as well as any string message associated with the error.
	 */
	public String getDiagnostics() {
		String sDetail = null;
		if (getRootCause() instanceof NeoException) {
			sDetail = ((NeoException) getRootCause()).getDetail();
		}
		// Stays "-1" unless the map view holds ExceptionInformation under tagContext. It then
		// passes through a LineNumberException, whose message text is appended.
		String line = "-1";
		Object tagcnxt = Cast._Map(this).get("tagContext");
		if (tagcnxt instanceof ExceptionInformation) {
			line = String.valueOf(((ExceptionInformation) tagcnxt).getLine());
		}
		LineNumberException lne = new LineNumberException(line);

		return getMessage() + " " + sDetail + " " + lne.getMessage();
	}

	public String getMailto() {
		return mailTo;
	}

	public Date getDateTime() {
		return date;
	}

	public String getBrowser() {
		return browser;
	}

	public String getGeneratedContent() {
		return content;
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public String getHTTPReferer() {
		return referer;
	}

	public String getTemplate() {
		return template;
	}

	public String getQueryString() {
		return query;
	}


	public static final class LineNumberException extends NeoException {
		LineNumberException ( String lineNumber )
		{
			m_lineNumber = lineNumber;
		}

		private String m_lineNumber = "-1";

		public String getLineNumber ( )
		{
			return m_lineNumber;
		}
	}

}
