/*
 * Copies the cause's text into err when it is built; a null cause throws NullPointerException.
 */
package coldfusion.runtime;

public class UnableToRegisterServerException extends ApplicationException
{
  public String err;
  
  public UnableToRegisterServerException(Throwable cause)
  {
    super(cause);
    this.err = cause.toString();
  }
}
