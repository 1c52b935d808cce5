/*
 * Generates class bytes for a web-service skeleton of a component, and for its BeanInfo, from the
 * component metadata that a TemplateProxy supplies. assemble emits a class that extends either
 * CFComponentSkeleton or the generated skeleton of the component's parent. That class gets a
 * getter and setter per declared property and one method per remote function, which loads its
 * arguments into the inherited params table and calls __invoke. assembleBeanInfo emits a matching
 * BeanInfo class whose getPropertyDescriptors calls __bean with the component name and __property
 * with each property name, then defers to its superclass. Each build runs startClass, then
 * startMethod/setMethod plus emitted instructions, then getBytes, all under compileLock.
 */
package coldfusion.xml.rpc;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.util.RB;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class SkeletonAssembler extends JavaAssembler {
  /**
   * Class caches start null and are filled by the ternaries in the field initializers below.
   * Static initializers run in textual order, so each cache is set the first time an initializer
   * needs it.
   */
  static Class beanInfoClass;
  static Class stringClass;
  static Class skeletonClass;
  static Class fastHashtableClass;
  static Class objectClass;
  static Class skeletonClassLoaderClass;

  /**
   * Reflective handles to helpers that the generated code calls. A missing class makes loadClass
   * throw NoClassDefFoundError during static initialization of this assembler.
   */
  private final static Method __bean = getDeclaredMethod(beanInfoClass == null ? (beanInfoClass = loadClass("coldfusion.xml.rpc.CFComponentSkeletonBeanInfo")): beanInfoClass, "__bean", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")): stringClass } );
  private final static Method __property = getDeclaredMethod(beanInfoClass == null ? (beanInfoClass = loadClass("coldfusion.xml.rpc.CFComponentSkeletonBeanInfo")): beanInfoClass, "__property", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")): stringClass } );
  private final static Method __getPD = getDeclaredMethod(beanInfoClass == null ? (beanInfoClass = loadClass("coldfusion.xml.rpc.CFComponentSkeletonBeanInfo")): beanInfoClass, "getPropertyDescriptors", new Class[] {} );
  /**
   * props holds the values behind the generated property getters and setters. params is refilled
   * with converted arguments before every generated call to __invoke.
   */
  private final static Field params = getDeclaredField(skeletonClass == null ? (skeletonClass = loadClass("coldfusion.xml.rpc.CFComponentSkeleton")): skeletonClass, "params");
  private final static Field props = getDeclaredField(skeletonClass == null ? (skeletonClass = loadClass("coldfusion.xml.rpc.CFComponentSkeleton")): skeletonClass, "props");
  /**
   * The clear, put and get handles are used on the params and props tables, which the generated
   * code treats as FastHashtable instances.
   */
  private final static Method clear = getInstanceMethod(fastHashtableClass == null ? (fastHashtableClass = loadClass("coldfusion.util.FastHashtable")): fastHashtableClass, "clear", new Class[] {} );
  private final static Method put = getInstanceMethod(fastHashtableClass == null ? (fastHashtableClass = loadClass("coldfusion.util.FastHashtable")): fastHashtableClass, "put", new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")): objectClass, objectClass == null ? (objectClass = loadClass("java.lang.Object")): objectClass } );
  private final static Method get = getInstanceMethod(fastHashtableClass == null ? (fastHashtableClass = loadClass("coldfusion.util.FastHashtable")): fastHashtableClass, "get", new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")): objectClass } );
  private final static Method __convertIn = getDeclaredMethod(skeletonClass == null ? (skeletonClass = loadClass("coldfusion.xml.rpc.CFComponentSkeleton")): skeletonClass, "__convertIn", new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")): objectClass } );
  private final static Method __convertOut = getDeclaredMethod(skeletonClass == null ? (skeletonClass = loadClass("coldfusion.xml.rpc.CFComponentSkeleton")): skeletonClass, "__convertOut", new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")): objectClass } );
  private final static Method __cast = getDeclaredMethod(skeletonClass == null ? (skeletonClass = loadClass("coldfusion.xml.rpc.CFComponentSkeleton")): skeletonClass, "__cast", new Class[] { objectClass == null ? (objectClass = loadClass("java.lang.Object")): objectClass, stringClass == null ? (stringClass = loadClass("java.lang.String")): stringClass } );
  private final static Method __invoke = getDeclaredMethod(skeletonClass == null ? (skeletonClass = loadClass("coldfusion.xml.rpc.CFComponentSkeleton")): skeletonClass, "__invoke", new Class[] { stringClass == null ? (stringClass = loadClass("java.lang.String")): stringClass } );

  /**
   * Builds the BeanInfo class for the proxied component and returns its bytes. The
   * SkeletonClassLoader and page context arguments are not used here.
   */
  public byte[] assembleBeanInfo(SkeletonClassLoader cl, TemplateProxy proxy, NeoPageContext pageContext) throws Throwable {
    synchronized (compileLock) {
      AttributeCollection descriptor = (AttributeCollection) proxy.getMetadata();
      AttributeCollection base = (AttributeCollection) descriptor.get("extends");
      String baseClass = null;
      boolean isBasePath = false;
      // With no extends entry, or when the parent is the base component WEB-INF.cftags.component,
      // the BeanInfo extends CFComponentSkeletonBeanInfo directly. Otherwise it extends the
      // parent's generated BeanInfo.
      if(base != null) {
        baseClass = (String) base.get("name");
        isBasePath = "WEB-INF.cftags.component".equals(baseClass);
      }else{
        isBasePath = true;
      }
      String cfcName = (String) descriptor.get("name");
      int index = cfcName.lastIndexOf(".");
      // Both branches yield the component name with BeanInfo appended, so a.b.Foo becomes
      // a.b.FooBeanInfo before getSafeJavaName adjusts it.
      String fullClassName = (index == -1) ? cfcName + "BeanInfo" : cfcName.substring(0, index) + "." + cfcName.substring(index + 1) + "BeanInfo";
      fullClassName = SkeletonClassLoader.getSafeJavaName(fullClassName);

      if(!isBasePath){
        baseClass = SkeletonClassLoader.getSafeJavaName(baseClass);
        startClass(fullClassName, baseClass + "BeanInfo", new String[0], (String) descriptor.get("path"), 1);
      }else {
        startClass(fullClassName, beanInfoClass == null ? (beanInfoClass = loadClass("coldfusion.xml.rpc.CFComponentSkeletonBeanInfo")): beanInfoClass, new Class[0], (String) descriptor.get("path"), 1);
      }
      startMethod("getPropertyDescriptors", new String[0], new String[0], "java.beans.PropertyDescriptor[]", 1, new String[0]);
      setMethod("getPropertyDescriptors");
      Object[] properties = (Object[]) descriptor.get("properties");
      // Every call in the generated body runs on the BeanInfo instance itself, so this is loaded
      // before each invoke.
      Object thisVar = findLocal("this");
      load(thisVar);
      aconst(cfcName);
      invoke(__bean);
      // A null properties entry skips the loop, and the method then only registers the bean.
      for(int i = 0; properties != null && i < properties.length; i++) {
        Map prop = (Map) properties[i];
        String prop_name = (String) prop.get("name");
        load(thisVar);
        aconst(prop_name);
        invoke(__property);
      }
      load(thisVar);
      // invokespecial runs the superclass getPropertyDescriptors directly. A virtual call would
      // dispatch back to this generated override and recurse.
      invokespecial(__getPD);
      mreturn(__getPD.getReturnType());
      return getBytes();
    }	
  }

  /**
   * Builds the skeleton class for the proxied component and returns its bytes. Every type that
   * names a component is resolved through TemplateProxyFactory relative to this proxy and page
   * context.
   */
  public byte[] assemble(SkeletonClassLoader cl, TemplateProxy proxy, NeoPageContext pageContext) throws Throwable {
    synchronized (compileLock) {
      AttributeCollection descriptor = (AttributeCollection) proxy.getMetadata();
      AttributeCollection base = (AttributeCollection) descriptor.get("extends");
      String baseClass = null;
      TemplateProxy tp = null;
      AttributeCollection metadata = null;
      boolean isBasePath = false;
      boolean needQuerybean = false;

    // For document-style services, a plain query type is rewritten to documentquery before
    // convertType maps it to a Java class name.
    boolean makeDocumentQueryBean = false;
    String style = (String) descriptor.get("style");
    if (style !=null && style.equalsIgnoreCase("document")) 
        makeDocumentQueryBean = true;
      
      if(base != null) {
        baseClass = (String) base.get("name");
        isBasePath = "WEB-INF.cftags.component".equals(baseClass);
      }else {
        isBasePath = true;
      }
      String cfcName = (String) descriptor.get("name");
      // The skeleton uses the component's own name made Java-safe, so a child skeleton can extend
      // its parent's skeleton by the parent's safe name.
      String fullClassName = SkeletonClassLoader.getSafeJavaName(cfcName);

      if(!isBasePath){
        baseClass = SkeletonClassLoader.getSafeJavaName(baseClass);
        startClass(fullClassName, baseClass, new String[0], (String) descriptor.get("path"), 1);
      }else{
        startClass(fullClassName, skeletonClass == null ? (skeletonClass = loadClass("coldfusion.xml.rpc.CFComponentSkeleton")): skeletonClass, new Class[0], (String) descriptor.get("path"), 1);
      }
      Object[] properties = (Object[]) descriptor.get("properties");
      for(int i = 0; properties != null && i < properties.length; i++) {
        Map prop = (Map) properties[i];
        String prop_name = null;
		String method_name = null;
        String prop_type = (String) prop.get("type");
        // A property without a type is treated as any, which also sets needQuerybean through
        // usesQuery.
        if(prop_type == null) {
          prop_type = "any";
        }
        prop_name = (String) prop.get("name");
        // A component type is replaced by the resolved component's metadata name. The proxy is
        // released once that name is read.
        if(SkeletonClassLoader.isCFC(prop_type)) {
          tp = TemplateProxyFactory.resolveName(prop_type, proxy, pageContext);
          metadata = (AttributeCollection) tp.getMetadata();
          prop_type = (String) metadata.get("name");
          prop_type = SkeletonClassLoader.getSafeJavaName(prop_type);
          tp.release();
        }else if(SkeletonClassLoader.isCFCArray(prop_type)) {
          // For a component array, only the part before [] is resolved, and the suffix from []
          // onward is kept, so Foo[] becomes the resolved safe name plus [].
          int pos = prop_type.indexOf("[]");
          tp = TemplateProxyFactory.resolveName(prop_type.substring(0,pos), proxy, pageContext);
          metadata = (AttributeCollection) tp.getMetadata();
          prop_type = SkeletonClassLoader.getSafeJavaName((String) metadata.get("name")) + prop_type.substring(pos);
          tp.release();
        }else if(SkeletonClassLoader.isQuery(prop_type)) {
          // The brackets and commas become underscores, the final character is dropped and [] is
          // appended. For example, q[a,b] in class X becomes X_q_a_b[]. The substring length is
          // taken from the original string, which is safe because replace keeps the length.
          prop_type = fullClassName + "_" + prop_type.replace('[', '_').replace(',', '_').substring(0, prop_type.length() - 1) + "[]";
        }else {
          needQuerybean |= usesQuery(prop_type);
          if(prop_type.equalsIgnoreCase("query") && makeDocumentQueryBean) prop_type ="documentquery";
          prop_type = SkeletonClassLoader.convertType(prop_type);
        }
  
        // Only the first letter is capitalised, so a property named name yields getName and
        // setName, and x yields getX and setX.
        if(prop_name.length() == 1) {
          method_name = prop_name.toUpperCase();
          
        }else {
          method_name = prop_name.substring(0, 1).toUpperCase() + prop_name.substring(1);
        }
        String prop_class = prop_type;
        // The getter pushes this, reads this.props.get(name), and passes that value with the Java
        // type name to __cast. It then casts the result to that type and returns it.
        startMethod("get" + method_name, new String[0], new String[0], prop_class, 1, new String[] { "coldfusion.xml.rpc.CFCInvocationException" });
        setMethod("get" + method_name);
        Object thisVar = findLocal("this");
        load(thisVar);
        load(thisVar);
        getfield(props);
        aconst(prop_name);
        invoke(get);
        aconst(prop_class);
        invoke(__cast);
        cast(prop_class);
        mreturn(prop_class);
  
        // The setter's single parameter is named after the property, so findLocal(prop_name) finds
        // the argument slot.
        startMethod("set" + method_name, new String[] { prop_class }, new String[] { prop_name }, "void", 1, new String[0]);
        setMethod("set" + method_name);
        load(thisVar);
        getfield(props);
        aconst(prop_name);
        Object p = findLocal(prop_name);
        load(p);
        invoke(put);
        // The value returned by put is discarded so the void method ends with an empty stack.
        pop(put.getReturnType());
        vreturn();
      }

      Object[] methods = (Object[]) descriptor.get("functions");
      for(int i = 0; methods != null && i < methods.length; i++) {
        String[] arg_types = null, arg_names = null;
        Map method = (Map) methods[i];
        // Only functions with remote access get a skeleton method. Others are skipped entirely.
        if("remote".equalsIgnoreCase((String) method.get("access"))) {
          String ret_type = (String) method.get("returnType");
          if(ret_type == null) {
            // A remote function must declare a return type, otherwise assembly stops with a
            // CFCInvocationException.
            throw new CFCInvocationException(RB.getString(skeletonClassLoaderClass == null ? (skeletonClassLoaderClass = loadClass("coldfusion.xml.rpc.SkeletonClassLoader")): skeletonClassLoaderClass, "SkeletonClassLoader.NoReturnType"));
          }
          if(SkeletonClassLoader.isCFC(ret_type)) {
            tp = TemplateProxyFactory.resolveName(ret_type, proxy, pageContext);
            metadata = (AttributeCollection) tp.getMetadata();
            ret_type = (String) metadata.get("name");
            ret_type = SkeletonClassLoader.getSafeJavaName(ret_type);
            tp.release();
          }else if(SkeletonClassLoader.isCFCArray(ret_type)) {
            int pos = ret_type.indexOf("[]");
            tp = TemplateProxyFactory.resolveName(ret_type.substring(0,pos), proxy, pageContext);
            metadata = (AttributeCollection) tp.getMetadata();
            ret_type = SkeletonClassLoader.getSafeJavaName((String) metadata.get("name")) + ret_type.substring(pos);
            tp.release();
          }else if(SkeletonClassLoader.isQuery(ret_type)) {
            // A query return type is prefixed with the highest ancestor in the unbroken chain that
            // declares the same function, rather than with this skeleton's name.
            ret_type = getOverridenMethodClassName(descriptor, (String) method.get("name")) + "_" +
              ret_type.replace('[', '_').replace(',', '_').substring(0, ret_type.length() - 1) + "[]";
          }else { 
            needQuerybean |= usesQuery(ret_type);
            if(ret_type.equalsIgnoreCase("query") && makeDocumentQueryBean) ret_type  = "documentquery";
            ret_type = SkeletonClassLoader.convertType(ret_type);
          }
          
          Object[] parameters = (Object[]) method.get("parameters");
          // Argument names and types share one index, so position j in both arrays describes the
          // j-th declared parameter.
          arg_types = (parameters == null) ? new String[0] : new String[parameters.length];
          arg_names = new String[arg_types.length];
          for(int j = 0; parameters != null && j < parameters.length; j++) {
            Map parameter = (Map) parameters[j];
            String param_type = (String) parameter.get("type");
            if(param_type == null) {
              param_type = "any";
            }
            if(SkeletonClassLoader.isCFC(param_type)) {
              tp = TemplateProxyFactory.resolveName(param_type, proxy, pageContext);
              metadata = (AttributeCollection) tp.getMetadata();
              param_type = (String) metadata.get("name");
              param_type = SkeletonClassLoader.getSafeJavaName(param_type);
              tp.release();
            }else if(SkeletonClassLoader.isCFCArray(param_type)) {
              int pos = param_type.indexOf("[]");
              tp = TemplateProxyFactory.resolveName(param_type.substring(0,pos), proxy, pageContext);
              metadata = (AttributeCollection) tp.getMetadata();
              param_type = SkeletonClassLoader.getSafeJavaName((String) metadata.get("name")) + param_type.substring(pos);
              tp.release();
            }else if(SkeletonClassLoader.isQuery(param_type)) {
              param_type = fullClassName + "_" + param_type.replace('[', '_').replace(',', '_').substring(0, param_type.length() - 1) + "[]";
            }else {
              needQuerybean |= usesQuery(param_type);
             if(param_type.equalsIgnoreCase("query") && makeDocumentQueryBean) param_type = "documentquery";
              param_type = SkeletonClassLoader.convertType(param_type);
            }
            arg_types[j] = param_type; 
            arg_names[j] = (String) parameter.get("name"); 
          }

          String ret_class = "void".equalsIgnoreCase(ret_type) ? "void" : ret_type;
          String method_name = (String) method.get("name");
          startMethod(method_name, arg_types, arg_names, ret_class, 1, new String[] { "coldfusion.xml.rpc.CFCInvocationException" });
          setMethod(method_name);
          Object thisVar = findLocal("this");
          // params is cleared at the start of every generated method, so arguments from an earlier
          // call never reach __invoke.
          load(thisVar);
          getfield(params);
          invoke(clear);

          // Each argument is passed through this.__convertIn and stored in params under its
          // declared name, and the value returned by put is popped.
          for(int j = 0; j < arg_names.length; j++) {
            load(thisVar);
            getfield(params);
            aconst(arg_names[j]);
            load(thisVar);
            Object arg_var = findLocal(arg_names[j]);
            load(arg_var);
            invoke(__convertIn);
            invoke(put);
            pop(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
          }
          // Three copies of this are pushed so that __invoke, __convertOut and __cast each have a
          // receiver. The result then flows as __cast(__convertOut(__invoke(name)), ret_class),
          // followed by a checkcast to the return type.
          if(!"void".equalsIgnoreCase(ret_type)) {
            load(thisVar);
            load(thisVar);
            load(thisVar);
            aconst(method_name);
            invoke(__invoke);
            invoke(__convertOut);
            aconst(ret_class);
            invoke(__cast);
            cast(ret_class);
            mreturn(ret_class);
          }else {
            // A void function still calls __invoke, and its result is popped before returning.
            load(thisVar);
            aconst(method_name);
            invoke(__invoke);
            pop(objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass);
            vreturn();
          }
        }
        }
        // __needQuery, returning true, is emitted only when some property, parameter or return
        // type was struct, any or array.
        if(needQuerybean){
            startMethod("__needQuery", new Class[0], new String[0], boolean.class, 4);
            setMethod("__needQuery");
            iconst(1);
            mreturn(boolean.class);
        }
        return getBytes();
      }
  }


    /**
     * Walks up the extends chain while each parent declares the method, matched
     * case-insensitively, and returns the last such name. For C extends B extends A, with the
     * method declared in B and A, it returns A. If B does not declare it, it returns C even when A
     * does.
     */
    private static String getOverridenMethodClassName(AttributeCollection descriptor, String method) {
    AttributeCollection parent;
    String class_name = (String) descriptor.get("name");
    while((parent = (AttributeCollection) descriptor.get("extends")) != null) {
      Object[] functions = (Object[]) parent.get("functions");
      int i = 0;
      for(; functions != null && i < functions.length; i++) {
        Map f = (Map) functions[i];
        if(method.equalsIgnoreCase((String) f.get("name"))) {
          class_name = (String) parent.get("name");
          break;
        }
      }
      if(functions == null || i >= functions.length)
        return class_name; // the parent does not declare the method, stop searching
      else
        descriptor = parent; // continue the search
    }
    return class_name;
  }

  /**
   * The match is exact and case-sensitive, so only struct, any and array count. A differently
   * cased Any returns false.
   */
  private static boolean usesQuery(String type){
    if (!type.equals("struct") && 
       !type.equals("any") &&
       !type.equals("array")
       ) 
      return false;
    
    return true;
  }
  
  /**
   * A ClassNotFoundException is turned into a NoClassDefFoundError, an unchecked error, so the
   * static field initializers can call this without a try block.
   */
  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }catch(ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
