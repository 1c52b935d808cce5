/*
 * Converts values between the CF runtime and .NET proxy classes in both directions. cfToDotnet
 * maps BigDecimal and Date values, or arrays of them, to System.Decimal and System.DateTime
 * classes loaded through the thread's context class loader, and stores the Java value in a
 * by-value mapped class's NativeImpl field. dotnetToCF works the other way by testing the object's
 * runtime class: it builds query, hashtable and list wrappers that convert nested values back
 * through dotnetToCF, unboxes boxed values and arrays, and turns strings into java.lang.String.
 * convertToSystemObject wraps Java strings, boxed primitives and arrays in System wrapper classes.
 * Class objects for the marker and Java types are kept in static fields, each filled the first
 * time it is needed.
 */
package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Cast;
import coldfusion.sql.QueryTable;

import com.jnbridge.jnbcore.ByValueMappedCollectionMarker;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class CFDotNetTranslator {
	/**
	 * Each of these static fields is filled on first use by the conditional expressions below,
	 * through loadClassByName.
	 */
	static Class byValueMarkerClass;
	static Class bigDecimalClass;
	static Class dateClass;
	static Class stringClass;
	static Class objectClass; 
	
	public static Object cfToDotnet(Object cfobj) {
		// Mapped .NET names resolve through the thread's context class loader, which
		// DotNetProxy.invoke sets to the proxied class's loader for the length of a call.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
				
		// An array is converted element by element into a new array of the mapped .NET type; for
		// example, a Date[3] becomes a System.DateTime array of length 3.
		if ( cfobj.getClass().isArray() ) {
			Class arrayType = cfobj.getClass().getComponentType();
			String dotNetArrayType = getMappedDotNetClass(arrayType);
			
			// Only BigDecimal and Date component types map, so an array such as a String[] is
			// returned unchanged.
			if ( dotNetArrayType == null ) {
				//This is a objectfield which conatins
				//an array of constants.
				return cfobj;
			}	
			
			int arrLen = Array.getLength(cfobj);
			Object dotnetObj = null;		
	        try {
	            Class dotNetClass = loader.loadClass(dotNetArrayType);
	            dotnetObj = Array.newInstance(dotNetClass, arrLen);
			
    			for ( int i = 0; i <arrLen; i++ ) {
    				Object cfarrObj =Array.get(cfobj, i);
    				Array.set(dotnetObj, i, createDotNetObject(cfarrObj, dotNetClass));
        			
    			}
	        } catch ( Throwable th ) {
        		CFLogs.DOTNET_LOG.error(th);
			}
			// dotnetObj is null if loading the class or creating the array threw, and holds only
			// the elements set before the failure if storing a later element threw.
			return dotnetObj;
			
		} 
		
		// A single value takes the same mapping as an array element: BigDecimal becomes
		// System.Decimal, Date becomes System.DateTime, and any other value is returned as is.
		String dotNetClassName = getMappedDotNetClass(cfobj.getClass());
        
		if ( dotNetClassName == null ) {
			//This is a constant passed in a objectfield.
			return cfobj;
		}	
		
		try {			
        	Class dotNetClass = loader.loadClass(dotNetClassName);
			// If the class cannot be loaded, the error is logged and the original value is
			// returned, so the caller always receives a value.
			return createDotNetObject(cfobj, dotNetClass);
        } catch ( Throwable th ) {
        	CFLogs.DOTNET_LOG.error(th);
			return cfobj;
		}		
	}

	
	/**
	 * Creates a dotnet object to be passed in case of
	 * objectfield.
	 *
	 * @param cfobj value-type ( java.util.Date). 
	 * @param dotNetClass dotnet ValueType class.
	 */
	private static Object createDotNetObject(Object cfobj, Class dotNetClass) {
		try {
			// Only classes implementing the by-value marker interface are wrapped. For any other
			// class, cfobj passes through unchanged.
			if ( ! (byValueMarkerClass != null  ? byValueMarkerClass : 
	       		( byValueMarkerClass	= loadClassByName("com.jnbridge.jnbcore.ByValueMappedCollectionMarker") )).isAssignableFrom(dotNetClass) ) {
				// Not a by-value mapped class, so no conversion step is needed.
				// Return the java Native objectType in this case.
				return cfobj;
			}
				
			// newInstance needs an accessible no-argument constructor. If there is none, the catch
			// below logs the error and returns cfobj.
			Object dotnetObject= dotNetClass.newInstance();
				
			Field field = dotNetClass.getField("NativeImpl");
		
			if(field == null) {
				//No NativeImpl field for this value-mapped class,
				//hence no need to proceed further.
				return cfobj;
			}
			
			// For System.Decimal the value is cast to BigDecimal first. For System.DateTime the
			// Date is stored as it is.
			Object objTobeSet = createJavaObject( dotNetClass.getName(), cfobj );

			field.set( dotnetObject, objTobeSet );
			
			return dotnetObject;
		} catch ( Throwable e ) {
			// Any reflection failure is logged, and the unconverted value is handed back.
			CFLogs.DOTNET_LOG.error(e);
			return cfobj;
		}
	}

	/**
	 * Only System.Decimal needs a Java-side conversion; every other class name returns arg
	 * unchanged.
	 */
	private static Object createJavaObject ( String dotnetClassName, Object arg ) {
	  if ( dotnetClassName.equals("System.Decimal") )
	    return Cast._BigDecimal(arg);
	  return arg;
    }
	
	/**
	 * isAssignableFrom also accepts subclasses, so java.sql.Timestamp, which extends Date, maps to
	 * System.DateTime. A null result tells the callers to pass the value through unchanged.
	 */
	private static String getMappedDotNetClass(Class clazz) {
	    if ( (bigDecimalClass != null ? bigDecimalClass : 
		        (bigDecimalClass = loadClassByName("java.math.BigDecimal")) ).isAssignableFrom(clazz) ) {
	        return "System.Decimal";
	    }
	    else if ( (dateClass != null ? dateClass :
		        (dateClass = loadClassByName("java.util.Date")) ).isAssignableFrom(clazz) ) {
	        return "System.DateTime";
	    }
		return null;
	}


    /* Auto-conversion of dotnet objects to CF objects, unless disabled
     * through the coldfusion.dotnet.disableautoconversion system property.
     */

	public static Object autoConvertDotnetToCF(Object dotNetObj) {
		// Boolean.getBoolean is true only when the property's value equals "true", ignoring case.
		// The property is read on every call.
		boolean disableConversion =
		    Boolean.getBoolean("coldfusion.dotnet.disableautoconversion");
		if ( disableConversion ) {
		    //ByValue or Collection-mapped objects will be
		    // converted to the corresponding CF objects, but all
		    // other objects will be left as is.

		    if (dotNetObj instanceof ByValueMappedCollectionMarker) {
	    		return convertValueTypeObject(dotNetObj);
		    }
		    return dotNetObj; //do nothing for VO-CFType
		}
		//else, proceed with Auto conversion...
		return dotnetToCF (dotNetObj);
	}
	
	// Converts dotnet objects to their CF counterparts.
	public static Object dotnetToCF(Object dotNetObj) {
		// The checks run in a fixed order: the marker interface first, then DataTable, Hashtable
		// and ArrayList or SortedList by assignability, then exact class names for DotNetString
		// and DotNetArray. Any other object is returned unchanged. dotNetObj must be non-null,
		// because every check after the first calls getClass on it.
		if (dotNetObj instanceof ByValueMappedCollectionMarker) {
			return convertValueTypeObject(dotNetObj); 
		} else if ( isInstanceOfDotNetClass(dotNetObj, "System.Data.DataTable") ) {				
			return convertDataTable(dotNetObj);
		} else if ( isInstanceOfDotNetClass(dotNetObj, "System.Collections.Hashtable") ) {
			return convertDotNetHashtable(dotNetObj);
		} else if ( isInstanceOfDotNetClass(dotNetObj, "System.Collections.ArrayList") 
				|| isInstanceOfDotNetClass(dotNetObj, "System.Collections.SortedList") ) { 
			// A SortedList is also read through Get_Count and Get_Item, so it becomes a plain
			// ordered DotNetList.
			return convertDotNetArrayList(dotNetObj);
		} else if ( isInstanceOfDotNetClass(dotNetObj, "System.BoxedValue") ) {
			return unboxValue(dotNetObj);
		} else if ( dotNetObj.getClass().getName().equals("System.DotNetString")) {
			return dotNetObj.toString();
		} else if ( dotNetObj.getClass().getName().equals("System.DotNetArray")) {
			//Not doing any conversion to CF array.
			return unboxDotNetArray(dotNetObj);  
		}
 		
		return dotNetObj;
	}

	/**
	 * NativeImpl holds the Java value behind a by-value mapped object. A Hashtable or ArrayList
	 * found there is converted recursively, and any other value is returned as it is. A null field
	 * or a reflection failure returns the original object without logging.
	 */
	private static Object convertValueTypeObject(Object dotNetObj) {
		try {
			Class dotNetClass = dotNetObj.getClass();
			Field field = dotNetClass.getField("NativeImpl");			
			Object obj = field.get(dotNetObj);
			if(obj == null) return dotNetObj;
			if(obj instanceof Hashtable) {
				// The cast selects the private Hashtable overload rather than the public Object
				// one. Calling the Object overload would send the value back to the same type
				// tests.
				return dotnetToCF((Hashtable)obj);
			} else if(obj instanceof java.util.ArrayList) {
				return dotnetToCF((java.util.ArrayList)obj);
			}
			return obj;

		} catch ( Throwable e ) {
			//Do nothing.
		}

		return dotNetObj;
	}

	/**
	 * The name is resolved through the object's own loader, so the comparison uses the .NET
	 * classes of that assembly's loader. A name that loader does not know means the object is not
	 * an instance.
	 */
	private static boolean isInstanceOfDotNetClass(Object dotNetObject, String dotNetClassName) {
		Class dotNetClass = dotNetObject.getClass();
		
		try {
			ClassLoader loader = dotNetClass.getClassLoader();
			if ( loader == null ) {
				//core classes have no loader and cannot be .NET classes
				return false;
			}
            Class namedClass = loader.loadClass(dotNetClassName);
        
            return namedClass.isAssignableFrom(dotNetClass);
		} catch ( ClassNotFoundException ex ) {
			//if the class is not found in the class loader
			//then dotNetObj cannot be instance of the class
			return false;
		}
	}

	/**
	 * A new Hashtable is built with converted keys and values. If two keys convert to equal
	 * objects, the later entry replaces the earlier one.
	 */
	private static Object dotnetToCF(Hashtable map) {
		Hashtable returnMap = new Hashtable();
		Iterator iter = map.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry entry = (Map.Entry)iter.next();
			Object key = dotnetToCF(entry.getKey());
			Object value = dotnetToCF(entry.getValue());
			returnMap.put(key, value);
		}
		return returnMap;
	}
		
	/**
	 * The list is converted in place, each element replaced by its converted form, and the same
	 * list is returned.
	 */
	private static Object dotnetToCF(ArrayList list) {
		for ( int i = 0; i < list.size(); i++ ) {
			Object obj = list.get(i);
			Object cfObj = dotnetToCF(obj);
			list.set(i, cfObj);
		}
		return list;
	}
			
	/**
	 * These wrappers copy eagerly in their constructors and convert nested elements through
	 * dotnetToCF.
	 */
	private static QueryTable convertDataTable(Object dataTableObj) {
		return new DotNetQueryTable(dataTableObj);
	}
	
	private static Hashtable convertDotNetHashtable(Object dotNetHashtable) {
		return new DotNetHashtable(dotNetHashtable);
	}
	
	private static ArrayList convertDotNetArrayList(Object dotNetArrayList) {	
		return new DotNetList(dotNetArrayList);
	}
	
	/**
	 * The proxy's no-argument unboxToJava method is called by reflection. On failure the error is
	 * logged and the boxed object is returned.
	 */
	private static Object unboxValue(Object dotNetBoxedValue) {
		try {
			Class boxedClass = dotNetBoxedValue.getClass();
			Method unboxToJava = boxedClass.getMethod("unboxToJava", (Class[])null);
			
			return unboxToJava.invoke(dotNetBoxedValue, (Object[])null);
		} catch ( Throwable e ) {
			CFLogs.DOTNET_LOG.error(e);
			return dotNetBoxedValue;
		}
	}
	
	/**
	 * arrayValue returns the Java array held by the DotNetArray, and its elements are not
	 * converted.
	 */
	private static Object unboxDotNetArray(Object dotnetArray) {
		try {
			Class dotnetArrayClass = dotnetArray.getClass();
			Method arrayValueMethod = dotnetArrayClass.getMethod("arrayValue", (Class[])null);
			
			return  arrayValueMethod.invoke(dotnetArray, (Object[])null);
		} catch ( Throwable e ) {
			CFLogs.DOTNET_LOG.error(e);
			return dotnetArray;
		}
	}
	
	/**
	 * A System wrapper is chosen by the Java type of val and built through the constructor taking
	 * the matching type. For example, an Integer 5 becomes a System.BoxedInt created with its int
	 * constructor, and reflection unwraps the Integer. Wrapper classes load through targetClass's
	 * loader. Unmatched types, such as BigDecimal, return null. val must be non-null, since the
	 * array test calls getClass.
	 */
	public static Object convertToSystemObject(Class targetClass, Object val) {
						
		if ( val instanceof String ) {
			return createSystemObject(targetClass.getClassLoader(), "System.DotNetString", ( stringClass != null ? stringClass : (stringClass = loadClassByName("java.lang.String")) ), val);
		}
		else if ( val instanceof Short ) {
			return createSystemObject(targetClass.getClassLoader(), "System.BoxedShort", short.class, val);
		}
		else if ( val instanceof Byte ) {
			// A Java byte is signed, so it maps to the signed System.BoxedSByte.
			return createSystemObject(targetClass.getClassLoader(), "System.BoxedSByte", byte.class, val);
		}
		else if ( val instanceof Integer ) {
			return createSystemObject(targetClass.getClassLoader(), "System.BoxedInt", int.class, val);
		}
		else if ( val instanceof Long ) {
			return createSystemObject(targetClass.getClassLoader(), "System.BoxedLong", long.class, val);
		}
		else if ( val instanceof Float ) {
			return createSystemObject(targetClass.getClassLoader(), "System.BoxedFloat", float.class, val);
		}
		else if ( val instanceof Double ) {
			return createSystemObject(targetClass.getClassLoader(), "System.BoxedDouble", double.class, val);
		}
		else if ( val instanceof Character ) {
			return createSystemObject(targetClass.getClassLoader(), "System.BoxedChar", char.class, val);
		}
		else if ( val instanceof Boolean ) {
			return createSystemObject(targetClass.getClassLoader(), "System.BoxedBoolean", boolean.class, val);
		}
		else if ( val.getClass().isArray() ) {
			return createSystemObject(targetClass.getClassLoader(), "System.DotNetArray", ( objectClass != null ? objectClass : (objectClass = loadClassByName("java.lang.Object")) ), val);
		}
		return null;
	}

	
	/**
	 * getConstructor needs an exact parameter-type match. Any failure is logged with the class
	 * name and yields null.
	 */
	private static Object createSystemObject(ClassLoader loader, String dotNetClass, Class constructorArgType, Object value) {
		try {
			Class systemClass = loader.loadClass(dotNetClass);
			Constructor constructor = systemClass.getConstructor(constructorArgType);
			return constructor.newInstance(value);
		} catch ( Throwable e ) {
			CFLogs.DOTNET_LOG.error("Error while creating object for " + dotNetClass, e);
		}
		return null;
	}

	/**
	 * A ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked Error, so the
	 * lazy field initialisers need no try block.
	 */
	static Class loadClassByName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
