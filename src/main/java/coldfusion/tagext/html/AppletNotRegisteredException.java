/*
 * Expression exception that keeps the one string given to its constructor in a public field.
 */
package coldfusion.tagext.html;

import coldfusion.runtime.ExpressionException;

public class AppletNotRegisteredException extends ExpressionException {

	public String appletSource;

	public AppletNotRegisteredException(String s) {
		this.appletSource = s;
	}
}
