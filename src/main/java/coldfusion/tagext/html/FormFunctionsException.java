/*
 * Application exception subtype that adds no fields or methods of its own.
 */
package coldfusion.tagext.html;

import coldfusion.runtime.ApplicationException;

public class FormFunctionsException extends ApplicationException {
}
