/*
 * Lets CFML pages call constructors and methods of a Java class through a single invoke entry
 * point. invoke unwraps the arguments and treats "init" as construction. It tries an exact method
 * match first, then CFML conversion rules, and wraps the result. When a non-static method is
 * called before init, an instance is created lazily with the no-argument constructor. Arguments
 * from the last successful call are kept for getOutArgs, and failures are pushed to ExceptionCache
 * with the current instance.
 */
package coldfusion.runtime.java;

import coldfusion.runtime.ExpressionException;
import coldfusion.runtime.Invokable;
import coldfusion.runtime.ObjectException;
import coldfusion.runtime.dotnet.DotNetProxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.servlet.jsp.PageContext;

public class JavaProxy
  implements Invokable
{
  private Class mClazz;
  private Object mObject;
  private Introspectable mReflector;
  /**
   * Starts empty, is reset to null on each invoke and is set only after a successful method call,
   * so after a failure or an init getOutArgs returns null.
   */
  private Object[] mOutArgs = new Object[0];
  
  public JavaProxy(Class clazz)
  {
    this.mClazz = clazz;
    this.mReflector = ReflectionCache.get(this.mClazz);
  }
  
  public JavaProxy(Object o)
  {
    this.mClazz = o.getClass();
    this.mObject = o;
    this.mReflector = ReflectionCache.get(this.mClazz);
  }
  
  public Object getObject()
  {
    return this.mObject;
  }
  
  public Class getClazz()
  {
    return this.mClazz;
  }
  
  public void setInstance(Object o)
  {
    this.mObject = o;
  }
  
  public Object invoke(String methodName, Object[] args, PageContext pageContext)
    throws Throwable
  {
    Object[] unwrappedArgs = ClassUtility.UnWrap(this.mClazz, args);
    

    Object result = null;
    this.mOutArgs = null;
    // Construction is matched case-insensitively, and the raw new instance is returned without
    // wrapCustom.
    if (methodName.equalsIgnoreCase("init"))
    {
      this.mObject = CreateObject(unwrappedArgs);
      return this.mObject;
    }
    // Matched case-sensitively and only with no arguments, so getClass returns the wrapped class
    // even before any instance exists.
    if ((methodName.equals("getClass")) && (args.length == 0)) {
      return this.mClazz;
    }
    ObjectHandler o = (ObjectHandler)ReflectionCache.get(this.mClazz);
    Method m = o.findMethod(methodName, unwrappedArgs);
    if (m != null)
    {
      // Static methods are invoked with a null target, while instance methods force creation
      // through the no-argument constructor.
      if ((this.mObject == null) && (!Modifier.isStatic(m.getModifiers()))) {
        createObjectWithDefaultConstructor();
      }
      try
      {
        try
        {
          // A refused setAccessible is ignored, and any resulting IllegalAccessException is
          // wrapped by the generic catch below.
          m.setAccessible(true);
        }
        catch (SecurityException se) {}
        result = m.invoke(this.mObject, unwrappedArgs);
        
        this.mOutArgs = unwrappedArgs;
      }
      catch (InvocationTargetException ie)
      {
        ExceptionCache.push(this.mObject, ie.getTargetException());
        // The invoked method's own exception is rethrown unwrapped, so callers see it rather than
        // the reflection wrapper.
        throw ie.getTargetException();
      }
      catch (Exception e)
      {
        ExceptionCache.push(this.mObject, e);
        throw new MethodExecutionException(methodName, e);
      }
    } else {
      // Fallback path: ReInterpret converts the arguments to the chosen method's parameter types,
      // and the converted array becomes the out arguments.
      m = o.findMethodUsingCFMLRules(methodName, unwrappedArgs);
      if ((this.mObject == null) && (!Modifier.isStatic(m.getModifiers()))) {
        createObjectWithDefaultConstructor();
      }
      try
      {
        Object[] cfargs = ClassUtility.ReInterpret(unwrappedArgs, m.getParameterTypes());
        try
        {
          m.setAccessible(true);
        }
        catch (SecurityException se) {}
        result = m.invoke(this.mObject, cfargs);
        
        this.mOutArgs = cfargs;
      }
      catch (InvocationTargetException ie)
      {
        ExceptionCache.push(this.mObject, ie.getTargetException());
        throw ie.getTargetException();
      }
      catch (Exception e)
      {
        ExceptionCache.push(this.mObject, e);
        throw new MethodExecutionException(methodName, e);
      }
    }
    return ClassUtility.wrapCustom(result);
  }
  
  public Object[] getOutArgs()
  {
    return this.mOutArgs;
  }
  
  /**
   * Tries an exact constructor match first, then CFML rules with converted arguments. A JNBridge
   * DotNetClassNotFoundException, recognised by class name, becomes
   * DotNetAssemblyNotRegisteredException, and other failures become
   * JavaObjectInstantiationException.
   */
  private Object CreateObject(Object[] args)
    throws Exception
  {
    Constructor c = this.mReflector.findConstructor(args);
    if (c != null)
    {
      try
      {
        this.mObject = c.newInstance(args);
      }
      catch (Exception e)
      {
        if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException")) {
          throw new DotNetProxy.DotNetAssemblyNotRegisteredException(e);
        }
        throw new JavaObjectInstantiationException(e);
      }
    }
    else
    {
      c = this.mReflector.findConstructorUsingCFMLRules(args);
      if (c == null) {
        throw new NoSuchConstructorException(this.mClazz, args);
      }
      try
      {
        Object[] cfargs = ClassUtility.ReInterpret(args, c.getParameterTypes());
        
        this.mObject = c.newInstance(cfargs);
      }
      catch (ExpressionException ee)
      {
        // A conversion failure is reported as a parameter problem of "init".
        throw new ParameterConversionException("init", ee);
      }
      catch (Exception e)
      {
        if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException")) {
          throw new DotNetProxy.DotNetAssemblyNotRegisteredException(e);
        }
        throw new JavaObjectInstantiationException(e);
      }
    }
    return this.mObject;
  }
  
  private Object createObjectWithDefaultConstructor()
  {
    try
    {
      this.mObject = this.mClazz.newInstance();
    }
    catch (Exception e)
    {
      if (e.getClass().getName().equals("com.jnbridge.jnbcore.DotNetClassNotFoundException")) {
        throw new DotNetProxy.DotNetAssemblyNotRegisteredException(e);
      }
      // The true flag makes getDetail use the default-constructor message.
      throw new JavaObjectInstantiationException(true, e);
    }
    return this.mObject;
  }
  
  public String toString()
  {
    // "Undefined" is returned until an instance exists.
    if (this.mObject == null) {
      return "Undefined";
    }
    return this.mObject.toString();
  }
  
  public static class NoSuchConstructorException
    extends ObjectException
  {
    public String argTypes;
    private Class clazz;
    
    public String getClassName()
    {
      return this.clazz.getName();
    }
    
    /**
     * Builds a comma-separated list of argument class names. For example, {"a", null, 5} gives
     * "java.lang.String, null, java.lang.Integer", and no arguments give "".
     */
    NoSuchConstructorException(Class clazz, Object[] args)
    {
      this.clazz = clazz;
      if (args.length > 0)
      {
        StringBuffer bArgTypes = new StringBuffer();
        for (int i = 0; i < args.length; i++)
        {
          if (i > 0) {
            bArgTypes.append(", ");
          }
          bArgTypes.append(args[i] == null ? "null" : args[i].getClass().getName());
        }
        this.argTypes = bArgTypes.toString();
      }
      else
      {
        this.argTypes = "";
      }
    }
  }
}
