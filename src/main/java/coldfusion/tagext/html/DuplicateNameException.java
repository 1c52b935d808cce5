/*
 * Application exception that stores its three constructor strings, in argument order, each in its
 * own public field.
 */
package coldfusion.tagext.html;

import coldfusion.runtime.ApplicationException;

public class DuplicateNameException extends ApplicationException {

	public String name;

	public String tagName;

	public String parentTagName;

	public DuplicateNameException(String n, String tn, String ptn) {
		this.name = n;
		this.tagName = tn;
		this.parentTagName = ptn;
	}
}
