/*
 * Expression exception that stores the single string passed to its constructor in a public field.
 */
package coldfusion.tagext.html;

import coldfusion.runtime.ExpressionException;

public class AppletInvalidAlignException extends ExpressionException {

	public String validAlign;

	public AppletInvalidAlignException(String s) {
		this.validAlign = s;
	}
}
