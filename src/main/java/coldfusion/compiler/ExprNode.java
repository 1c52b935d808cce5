/*
 * Base for typed expression nodes: it holds the node's static type, gives typed access to
 * children, and keeps one shared table per class that maps method names to that class's public
 * methods, built on first request.
 */
package coldfusion.compiler;

import coldfusion.util.FastHashtable;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public abstract class ExprNode extends Node {
  /**
   * Null until setType runs; setType refuses null, so once the type is set it stays non-null.
   */
  private Class type;

  public Class getType() {
    return type;
  }

  final void setType(Class type) {
    if (type == null) {
      throw new NullPointerException();
    }
    this.type = type;
  }

  ExprNode(int id) {
    super(id);
  }

  // Get a typed subexpression
  final ExprNode subexpr(int i) {
    // Casts the raw child; a child that is not an ExprNode raises ClassCastException.
    return (ExprNode) children[i];
  }

  // getMethod with a reasonable cache (un-synchronized)
  static Map methodMap = new HashMap();
  static Class cfComponentClass;
  static Class cfPageClass;
  static Class treeItemTagClass;
  static Class tagClass;

  static {
    // CFComponent is mapped to the same table built for CFPage, so lookups on either class use one
    // map.
    methodMap.put(cfComponentClass == null ? (cfComponentClass = classForName("coldfusion.runtime.CFComponent")) : cfComponentClass, getMethodMap(cfPageClass == null ? (cfPageClass = classForName("coldfusion.runtime.CFPage")) : cfPageClass));
  }

  /**
   * Builds a table once per class and reuses it after that. Each public method is stored under its
   * name and under its parameter count followed by its name: a one-parameter setParent gives the
   * keys "1setParent" and "setParent". A later overload with the same key overwrites an earlier
   * one. The initial capacity is four times the method count plus one.
   */
  static Map getMethodMap(Class c) {
    Map map = (Map) methodMap.get(c);
    if (map == null) {
      // We need some hacks for TreeItemTag support
      boolean needsTreeItemHack = (treeItemTagClass == null ? (treeItemTagClass = classForName("coldfusion.tagext.html.form.TreeItemTag")) : treeItemTagClass).isAssignableFrom(c);
      Method[] methods = c.getMethods();
      map = new FastHashtable(methods.length * 4 + 1);
      for (int i = 0; i < methods.length; i++) {
        Method method = methods[i];
        String name = method.getName();
        Class[] params = method.getParameterTypes();
        int count = params.length;
        // Skip setParent(Tag) on TreeItemTag subclasses
        if (!needsTreeItemHack || count != 1 || !name.equals("setParent")
            || !params[0].equals(tagClass == null ? (tagClass = classForName("javax.servlet.jsp.tagext.Tag")) : tagClass)) {
          map.put(count + name, method);
          map.put(name, method);
        }
      }
      methodMap.put(c, map);
    }
    return map;
  }

  // Load a class by name, reporting a missing class as NoClassDefFoundError
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
