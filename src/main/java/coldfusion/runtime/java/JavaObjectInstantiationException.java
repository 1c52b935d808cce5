/*
 * Wraps a Throwable raised while creating a Java object and keeps its localized message in
 * ErrorMessage. When the exception is flagged as a default-constructor failure, getDetail returns
 * the detailDefaultConstructor resource text instead.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ObjectException;

public class JavaObjectInstantiationException
  extends ObjectException
{
  public String ErrorMessage;
  private boolean defaultContructor;
  
  public JavaObjectInstantiationException(Throwable x)
  {
    super(x);
    this.ErrorMessage = x.getLocalizedMessage();
  }
  
  public JavaObjectInstantiationException(boolean defaultContructor, Throwable x)
  {
    this(x);
    this.defaultContructor = defaultContructor;
  }
  
  public String getDetail()
  {
    if (this.defaultContructor) {
      return getString(this, "detailDefaultConstructor", locale);
    }
    return super.getDetail();
  }
}
