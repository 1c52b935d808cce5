/*
 * Undefined variable error for a static name. Its message field stays empty when the one-argument
 * constructor is used.
 */
package coldfusion.runtime;

public class UndefinedStaticVariableException
  extends UndefinedVariableException
{
  public String message = "";

    
  public UndefinedStaticVariableException(String name)
  {
    super(name);
  }

  public UndefinedStaticVariableException(String name, String message)
  {
    super(name);
    this.message=message;
  }

}
