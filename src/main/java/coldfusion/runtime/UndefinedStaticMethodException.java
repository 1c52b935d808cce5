/*
 * Undefined static variable error raised for a missing static method, with an optional extra
 * message.
 */
package coldfusion.runtime;

public class UndefinedStaticMethodException
  extends UndefinedStaticVariableException
{
  public UndefinedStaticMethodException(String method)
  {
    super(method);
  }

  public UndefinedStaticMethodException(String method, String message)
  {
    super(method,message);
  }
}
