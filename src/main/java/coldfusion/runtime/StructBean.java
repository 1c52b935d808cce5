/*
 * Presents a Java object, or the class and object held by a JavaProxy, as a scope keyed by name.
 * Reads resolve a public field, then a no-argument get or is method; writes go to a set method,
 * else a field; invoke calls a named method and falls back to CFML matching rules. Every path
 * shares the mutable instance field: when it is null and the needed member is not static, the type
 * is instantiated on demand and the new object is handed back to the proxy through setInstance.
 * For .NET classes, reads, setter calls and invocations run with the thread's context class loader
 * switched to the class's loader. replaceVars reuses these lookups to fill {name} placeholders in
 * a message.
 */
package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.dotnet.DotNetProxy;
import coldfusion.runtime.java.ClassUtility;
import coldfusion.runtime.java.ExceptionCache;
import coldfusion.runtime.java.Introspectable;
import coldfusion.runtime.java.JavaProxy;
import coldfusion.runtime.java.MethodExecutionException;
import coldfusion.runtime.java.ObjectHandler;
import coldfusion.runtime.java.ReflectionCache;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTagPermission;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.AccessControlException;
import java.util.Enumeration;
import java.util.Hashtable;

public class StructBean extends Scope {
	/**
	 * The target object. It is null when a proxy carries no object yet, and stays null until a
	 * non-static member forces type.newInstance(). It may also be a Class object, which invoke
	 * treats as needing a permission check.
	 */
	private Object instance = null;
	private Class type = null;
	private Introspectable reflector = null;
	private JavaProxy ProxyHandle = null;
	private static final Object[] noParams = new Object[0];
	/**
	 * Reused by bindName both to choose the setter by argument type and to pass that argument, so
	 * after a call it still holds the last bound value.
	 */
	private final Object[] oneParam = new Object[1];
	/**
	 * Caps a substituted value in replaceVars; longer values are cut to 1024 characters plus
	 * "...".
	 */
	private static final int MAX_MESSAGE_VALUE_LENGTH = 1024;

	/**
	 * A null argument throws UninitializedValueException. A proxy supplies its class and object
	 * separately, so instance may start out null while type is known.
	 */
	public StructBean(Object obj) {
		if(obj == null)
			throw new UninitializedValueException();

		if(obj instanceof JavaProxy)
		{
			ProxyHandle = (JavaProxy)obj;
			type = ProxyHandle.getClazz();
			instance = ProxyHandle.getObject();
		}
		else
		{
			instance = obj;
			type = obj.getClass();
		}
		// Reflection data is cached per class; invoke later casts the same cache entry to
		// ObjectHandler.
		reflector = ReflectionCache.get(type);
	}

	/**
	 * Reached only from invoke when instance is a Class. When the service factory is disabled,
	 * coldfusion.* classes allow only getClass. With both JVM and sandbox security on, the call
	 * also needs both object-creation permissions and the cfobject tag permission; lacking either
	 * throws this class's nested SecurityException carrying the method name.
	 */
	private void checkPermission(String methodname) throws SecurityException {
		if ((((Class) instance).getName()).startsWith("coldfusion.")
				&& ServiceFactory.getRuntimeService()
						.isServiceFactoryDisabled()) {
			if (!methodname.equals("getClass"))
				throw new SecurityException(methodname);
		}
		SecurityService SecurityServiceimpl = ServiceFactory
				.getSecurityService();

		if (!SecurityServiceimpl.isJvmSecurityEnabled())
			return;
		if (!SecurityServiceimpl.isSandboxSecurityEnabled())
			return;

		
		boolean createobjectenabled;
		
		// Both create permissions sit in one try, so a denial of either one counts as object
		// creation being disabled.
		try {
			SecurityServiceimpl
			.checkPermission(coldfusion.security.SecurityManager.CREATE_OBJECT);
			SecurityServiceimpl
			.checkPermission(coldfusion.security.SecurityManager.CREATE_JAVA_OBJECT);
			createobjectenabled = true;
		} catch (AccessControlException ae){
			createobjectenabled = false;
		}
		
		boolean cfobjectenabled;
		
		try{
			SecurityServiceimpl.checkPermission(new GenericTagPermission(
					"cfobject"));
			cfobjectenabled = true;
		}catch (AccessControlException ae){
			cfobjectenabled = false;
		}
		
		if (cfobjectenabled && createobjectenabled)
			return;
		throw new SecurityException(methodname);
	}

	/**
	 * Lookup order is public field, then get+name, then is+name; when none exists it returns null
	 * rather than throwing. For name "Size" it tries field Size, then getSize(), then isSize().
	 */
	public Object resolveName(String name) {
		Thread currThread = Thread.currentThread();
		ClassLoader origLoader = currThread.getContextClassLoader();

		try {
		if(ServiceFactory.getDotNetService().isDotNetClass(type))
				currThread.setContextClassLoader(type.getClassLoader());
			Field f = reflector.getField(name);
			if (f != null) {
				// A static field can be read with no instance; a non-static one forces
				// construction through the no-argument constructor.
				if (instance == null && !Modifier.isStatic(f.getModifiers())) {
					instance = type.newInstance();
					if (ProxyHandle != null)
						ProxyHandle.setInstance(instance);
				}
				return f.get(instance);
			}

			Method get = reflector.findMethod("get".concat(name), noParams);
			if (get == null) {
				get = reflector.findMethod("is".concat(name), noParams);
				if (get == null)
					return null;
			}

			if (instance == null && !Modifier.isStatic(get.getModifiers())) {
				instance = type.newInstance();
				if (ProxyHandle != null)
					ProxyHandle.setInstance(instance);
			}

			Object value;
			try {
				try {
					// A refused setAccessible is ignored; if the method is still inaccessible,
					// invoke throws IllegalAccessException, which becomes a FieldAccessException.
					get.setAccessible(true);
				} catch (java.lang.SecurityException se) {
				}
				value = get.invoke(instance, noParams);
			} catch (InvocationTargetException wrapper) {
				Throwable ex = wrapper.getTargetException();
				// The getter's own exception is unwrapped from the reflection wrapper and reported
				// against the property name.
				throw new FieldAccessException(name, ex);
			}
			return value;
		} catch (InstantiationException e) {
			throw new FieldAccessException(name, e);
		} catch (IllegalAccessException ex) {
			throw new FieldAccessException(name, ex);
		} finally {
			// The original loader is restored even when it was never switched, so an exception
			// cannot leave the thread on the .NET loader.
			currThread.setContextClassLoader(origLoader);
		}
	}

	/**
	 * Runs the same three lookups as resolveName without instantiating anything or calling the
	 * getter.
	 */
	public boolean containsName(String name) {
		return reflector.findMethod("get".concat(name), noParams) != null
				|| reflector.findMethod("is".concat(name), noParams) != null
				|| reflector.getField(name) != null;
	}

	/**
	 * The value is unwrapped first, and the setter is chosen by the unwrapped value's runtime
	 * type. With no matching setter it falls back to a public field, casting the value to the
	 * field's type. If there is neither, it throws FieldAccessException wrapping
	 * NoSuchFieldException. The field path does not switch the class loader.
	 */
	public void bindName(String name, Object value) {
		Object obj = ClassUtility.UnWrap(type, value);
		oneParam[0] = obj;
		Method set = reflector.findMethod("set".concat(name), oneParam);
		if (set == null) {
			try {
				Field f = reflector.getField(name);
				if (f == null)
					throw new FieldAccessException(name,
							new NoSuchFieldException(name));

				if (instance == null && !Modifier.isStatic(f.getModifiers())) {
					instance = type.newInstance();
					if (ProxyHandle != null)
						ProxyHandle.setInstance(instance);
				}
				try {
					f.setAccessible(true);
				} catch (java.lang.SecurityException se) {
				}
				f.set(instance, ClassUtility.cast(obj, f.getType()));
			} catch (IllegalAccessException ex) {
				throw new FieldAccessException(name, ex);
			} catch (InstantiationException x) {
				throw new FieldAccessException(name, x);
			}
		} else {
			Thread currThread = Thread.currentThread();
			ClassLoader origLoader = currThread.getContextClassLoader();
			try {
				try {
					try {
						set.setAccessible(true);
					} catch (java.lang.SecurityException se) {
					}
					// The loader is switched before lazy construction, so both the constructor and
					// the setter run under the .NET class's loader.
					if(ServiceFactory.getDotNetService().isDotNetClass(type))
						currThread.setContextClassLoader(
									type.getClassLoader());
					if (instance == null && !Modifier.isStatic(set.getModifiers())) {
						instance = type.newInstance();
						if (ProxyHandle != null)
							ProxyHandle.setInstance(instance);
					}
					set.invoke(instance, oneParam);
				}
				catch (InstantiationException x) {
					throw new FieldAccessException(name, x);
				}
				catch (IllegalAccessException ex) {
					throw new FieldAccessException(name, ex);
				} catch (InvocationTargetException wrapper) {
					Throwable ex = wrapper.getTargetException();
					throw new FieldAccessException(name, ex);
				}
			} finally {
				currThread.setContextClassLoader(origLoader);
			}
		}
	}

	public void unbindName(String name) {
		throw new UnsupportedOperationException(
				"cannot remove properties from a java object");
	}

	/**
	 * Keys go into a Hashtable, so getName and setName both collapse to the single key "Name", and
	 * isOpen yields "Open". Order is whatever the table's enumeration gives.
	 */
	public Enumeration getNames() {
		Hashtable table = new Hashtable();

		// Property names from accessors are listed only for a plain Java instance, not for static
		// access or .NET objects.
		if (shouldConvertMethodsToFields()) {
			Method[] methods = type.getMethods();
			for (int i = 0; i < methods.length; i++) {
				Method next = methods[i];
				String name = next.getName();
				switch (next.getParameterTypes().length) {
				case 0:
					if (name.startsWith("get") && !(name.equals("getClass"))) {
						name = name.substring(3);
						table.put(name, next);
					}
					if (name.startsWith("is")) {
						name = name.substring(2);
						table.put(name, next);
					}
					break;
				case 1:
					if (name.startsWith("set")) {
						name = name.substring(3);
						table.put(name, next);
					}
					break;
				}
			}
		}

		Field[] fields = type.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field next = fields[i];
			Class declaringClass = next.getDeclaringClass();
			// Public fields are always listed, except those declared by the .NET proxy parent
			// class.
			if (!ServiceFactory.getDotNetService().isProxyParent(declaringClass)) {
				String name = next.getName();
				table.put(name, next);
			}
		}

		return table.keys();
	}

	/**
	 * Returns false for a null instance, a Class instance, and .NET objects or proxies; only these
	 * three cases suppress accessor-derived names.
	 */
	private boolean shouldConvertMethodsToFields() {
		if (instance == null) {
			return false;
		} else if (instance instanceof Class) {
			return false;
		}
		else if (ServiceFactory.getDotNetService().isDotNetObject(instance) || instance instanceof DotNetProxy) {
			return false;
		}
		return true;
	}

	/**
	 * Fills each {name} in text with the matching property. For example, "Hello {Name}!" with
	 * getName() returning "Bob" gives "Hello Bob!". An unknown name stays as {name}. Values pass
	 * through crossSiteProtectString when the security service is available, and an empty value is
	 * written as ''.
	 */
	public static String replaceVars(Object instance, String text) {
		StructBean scope = new StructBean(instance);
		StringBuffer out = new StringBuffer(2 * text.length());
		int i = 0;
		int j;
		int len = text.length();
		while ((j = text.indexOf('{', i)) != -1) {
			if (j > i)
				out.append(text.substring(i, j));
			// With no closing brace, everything from the '{' to the end is copied verbatim and i
			// becomes len, which ends the loop.
			if ((i = text.indexOf('}', j)) == -1) {
				i = len;
				out.append(text.substring(j, i));
			} else {
				String name = text.substring(j + 1, i);
				String value = "";
				if (scope.containsName(name)) {
					try {
						Object val = scope.get(name);
						if (val != null)
							value = val.toString();
					} catch (RuntimeException ex) {
						// should never get an exception, but just to be
						// safe
					}

					// limit the length of the substituted value
					if (value.length() > MAX_MESSAGE_VALUE_LENGTH) {
						value = value.substring(0, MAX_MESSAGE_VALUE_LENGTH)
								+ "...";
					}

					SecurityService secSvc;
					try {
						secSvc = ServiceFactory.getSecurityService();
					} catch (ServiceFactory.ServiceNotAvailableException ex) {
						// go with null
						secSvc = null;
					}

					String safeValue = value;
					if (secSvc != null) {
						safeValue = secSvc.crossSiteProtectString(value);
					}

					if (safeValue.length() == 0)
						safeValue = "''";

					out.append(safeValue);
				} else {
					out.append('{').append(name).append('}');
				}
				// Moves i past the '}'; when that reaches the end of text, the final copy after
				// the loop appends nothing.
				if (++i >= len)
					break;
			}
		}
		// remaining text after the last placeholder
		out.append(text.substring(i, len));
		return out.toString();
	}

	/**
	 * Arguments are unwrapped, then an exact match is tried before CFML-rule matching, which
	 * reinterprets the arguments to the chosen method's parameter types. A target method's
	 * exception is recorded in ExceptionCache and rethrown unwrapped; other reflection failures
	 * are recorded and wrapped in MethodExecutionException. The result passes through wrapCustom.
	 */
	public Object invoke(String methodName, Object[] args) throws Throwable {
		if (instance != null && instance instanceof Class) {
			checkPermission(methodName);
		}
		Thread currThread = Thread.currentThread();
		ClassLoader origLoader = currThread.getContextClassLoader();
		try {
			// Uses the instance's loader when there is an instance, else the type's. The restore in
			// finally runs under the same condition.
			if(ServiceFactory.getDotNetService().isDotNetClass(type))
					currThread.setContextClassLoader((instance != null ? instance.getClass() : type).getClassLoader());
			Object[] UnwrappedArgs = ClassUtility.UnWrap(type, args);
			ObjectHandler handler = (ObjectHandler) ReflectionCache.get(type);

			Method m = handler.findMethod(methodName, UnwrappedArgs);
			Object result;
			if (m != null) {
				if (instance == null && !Modifier.isStatic(m.getModifiers())) {
					instance = type.newInstance();
					if (this.ProxyHandle != null)
						ProxyHandle.setInstance(instance);
				}

				try {
					try {
						m.setAccessible(true);
					} catch (java.lang.SecurityException se) {
					}

					result = m.invoke(instance, UnwrappedArgs);
				} catch (InvocationTargetException ie) {
					Throwable ex = ie.getTargetException();
					ExceptionCache.push(instance, ex);
					throw ex;
				} catch (Exception e) {
					ExceptionCache.push(instance, e);
					throw new MethodExecutionException(methodName, e);
				}
			} else {
				m = handler.findMethodUsingCFMLRules(methodName, UnwrappedArgs);
				if (instance == null) {
					if (!Modifier.isStatic(m.getModifiers()))
						instance = type.newInstance();
					if (ProxyHandle != null)
						ProxyHandle.setInstance(instance);
				}

				try {
					Object[] cfargs = ClassUtility.ReInterpret(UnwrappedArgs,
							m.getParameterTypes());
					try {
						m.setAccessible(true);
					} catch (java.lang.SecurityException se) {
					}
					result = m.invoke(instance, cfargs);
				} catch (InvocationTargetException ie) {
					Throwable ex = ie.getTargetException();
					ExceptionCache.push(instance, ex);
					throw ex;
				} catch (Exception e) {
					ExceptionCache.push(instance, e);
					throw new MethodExecutionException(methodName, e);
				}
			}

			return ClassUtility.wrapCustom(result);
		} finally {
			if(ServiceFactory.getDotNetService().isDotNetClass(type))
					currThread.setContextClassLoader(origLoader);
		}
	}

	/**
	 * Cloning is always refused.
	 */
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	public Object getInstance() {
		return instance;
	}

	/**
	 * Memory tracking is turned off: setup does nothing.
	 */
	@Override
	public void setupMemoryTracking() {
	}

	@Override
	public void setMemoryTrackerProxy(MemoryTrackerProxy mtp) {
		// The given tracker is ignored, and null is always stored instead.
		super.setMemoryTrackerProxy(null);
	}

	/**
	 * Shadows java.lang.SecurityException inside this class, which is why the setAccessible
	 * handlers name java.lang.SecurityException explicitly.
	 */
	public static class SecurityException extends ExpressionException {
		public String MethodName;

		public SecurityException(String MethodName) {
			this.MethodName = MethodName;
		}
	}

	/**
	 *
	 * Thrown when an excption is thrown while accessing (or invoking the
	 * getter/setter of) a field/property on an object.
	 *
	 */
	public static class FieldAccessException extends ExpressionException {
		/** The field that generated the exception */
		public String FieldName;
		/**
		 * Captured from the cause when the exception is created.
		 */
		public String ErrorMessage;

		/**
		 *
		 * Creates a new <Code>FieldAccessException</Code> with the given name
		 * and cause.
		 *
		 * @param fieldName
		 *            The name of the field that generated the exception.
		 * @param x
		 *            The exception that was thrown.
		 */
		public FieldAccessException(String fieldName, Throwable x) {
			super(x);
			this.FieldName = fieldName;
			// The cause must be non-null, since its message is read here.
			this.ErrorMessage = x.getLocalizedMessage();
		}
	}
}
