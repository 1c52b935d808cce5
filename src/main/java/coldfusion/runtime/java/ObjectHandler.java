/*
 * Indexes one Java class's public fields, constructors and callable methods, and picks the member
 * a call should use given only a name and the runtime argument objects. The constructor fills all
 * the maps once: field keys and the case-insensitive method keys are upper-cased, while the
 * exact-name map keeps one method per parameter signature. Lookups first gather candidates whose
 * formal types accept the argument classes, under Java widening or CFML conversion in
 * ClassUtility. A single exact match short-circuits; otherwise candidates are narrowed by runtime
 * compatibility, by matching types and by specificity. mParamMap, keyed by Member, supplies the
 * parameter types at every stage.
 */
package coldfusion.runtime.java;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ObjectHandler implements Introspectable {
	private Class mClazz;
	/**
	 * Upper-cased method name to the kept methods with that name, with no signature deduplication;
	 * a name whose methods were all filtered out still maps to an empty list.
	 */
	private HashMap mMethodMap;
	/**
	 * Exact method name to kept methods, holding at most one entry per parameter signature from
	 * related declaring classes.
	 */
	private HashMap exactMethodMap;
	private ArrayList mCtorList;
	/**
	 * Member to its parameter types, filled for every constructor and every kept method; the
	 * lookup stages read types only from here.
	 */
	private HashMap mParamMap;
	private HashMap mFieldMap;
	/**
	 * Creates a handler for the given class and loads its members.
	 * 
	 * @param clazz
	 *            The Class that this handler is to provide access to
	 */
	public ObjectHandler(Class clazz) {
		mClazz = clazz;
		exactMethodMap = new HashMap();
        mMethodMap = new HashMap();
        mCtorList = new ArrayList();
        mParamMap = new HashMap();
        mFieldMap = new HashMap();
		// Runs last because it writes into the maps created above.
		Initialize();
	}
	/**
	 * Loads all public fields and constructors, and the public, non-abstract
	 * methods not declared by an interface.
	 */

	private void Initialize() {

		Field[] flds = mClazz.getFields();

		for (int i = 0; i < flds.length; i++) {
			Field f = flds[i];
			// If two public fields share an upper-cased name, the one later in the getFields array
			// replaces the earlier one.
			mFieldMap.put(f.getName().toUpperCase(), f);
		}

		Constructor[] ctors = mClazz.getConstructors();

		for (int i = 0; i < ctors.length; i++) {
			mCtorList.add(ctors[i]);
			// Constructors are not filtered, so every public constructor is a candidate for
			// findConstructor.
			mParamMap.put(ctors[i], ctors[i].getParameterTypes());

		}

		Method[] methods = mClazz.getMethods();

		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			String exactMethodName = m.getName();
			String methodName = exactMethodName.toUpperCase();
			Class[] paramTypes = m.getParameterTypes();
			// The list is created before the filter below, so a name can map to an empty list;
			// findMethod then finds nothing and falls back to the case-insensitive map.
			List exactMethodList = (List) exactMethodMap.get(exactMethodName);
			if (exactMethodList == null) {
				exactMethodList = new ArrayList();
				exactMethodMap.put(exactMethodName, exactMethodList);
			}
			
			List methList = (List) mMethodMap.get(methodName);

			if (methList == null) {
				methList = new ArrayList();
				mMethodMap.put(methodName.toUpperCase(), methList);
			} 
			// Keeps public, non-abstract methods whose declaring class is not an interface. The
			// volatile bit on a method is the bridge flag, so bridges are skipped unless
			// ClassUtility.isVisibilityBridge accepts them.
			if (Modifier.isPublic(m.getModifiers()) && (!Modifier.isVolatile(m.getModifiers()) || ClassUtility.isVisibilityBridge(m)) && !Modifier.isAbstract(m.getModifiers())
            && !m.getDeclaringClass().isInterface()) {
				// paramTypes was read before this swap, so mParamMap stores the original method's
				// parameter types under the returned Method.
				m = ClassUtility.accessibleMethod(m);
				if (exactMethodList.size() == 0) {
					exactMethodList.add(m);
				} else {
					filterAndAddMethod(exactMethodList, m);
				}
				// The case-insensitive list gets every kept method, so same-signature versions
				// filtered out of the exact-name list can still appear here.
				methList.add(m);
				mParamMap.put(m, paramTypes);
			}
		}
	}

	 /**
	  * Among entries with identical parameter types, keeps the method from the more derived class.
	  * With Base.run() already listed, Sub.run() replaces it; arriving in the other order,
	  * Base.run() is dropped. Different parameters or unrelated declaring classes add another
	  * overload.
	  */
	 private void filterAndAddMethod(List list, Method newMethod) {
	        boolean sameMethodExists = false;

	        for (int i = 0; i < list.size(); i++) {
	            Method method = (Method) list.get(i);
	            Class[] oldMethParamTypes = method.getParameterTypes();
	            Class[] newMethParamTypes = newMethod.getParameterTypes();

	            if (areParametersSame(oldMethParamTypes, newMethParamTypes)) {
	                Class methDeclaringClass = method.getDeclaringClass();
	                Class newMethDeclaringClass = newMethod.getDeclaringClass();

	                // Also true when both come from the same class, so the later method replaces
	                // the earlier one.
	                if (methDeclaringClass.isAssignableFrom(newMethDeclaringClass)) {
	                    sameMethodExists = true;
	                    list.set(i, newMethod);
	                    break;
	                } else if (newMethDeclaringClass.isAssignableFrom(methDeclaringClass)) {
	                    sameMethodExists = true;
	                    break;
	                }
	            }
	        }

	        if (!sameMethodExists) {
	            list.add(newMethod);
	        }
	    }

	    /**
	     * A null array counts as empty. Elements are compared by identity, so equally named
	     * classes from different loaders differ.
	     */
	    private static boolean areParametersSame(Class[] class1, Class[] class2) {
	        if (class1 == null) {
	            return class2 == null || class2.length == 0;
	        } else if (class2 == null) {
	            return class1.length == 0;
	        }

	        if (class1.length != class2.length) {
	            return false;
	        }

	        for (int i = 0; i < class1.length; i++) {
	            if (class1[i] != class2[i]) {
	                return false;
	            }
	        }
	        return true;
	    }

	/**
	 * Returns a single exact match if there is exactly one, otherwise a single primitive-exact
	 * match, otherwise every widening-compatible member. Two or more exact matches fall through to
	 * the full compatible list. A null member list, meaning an unknown name, yields an empty list.
	 */
	private ArrayList findMembers(ArrayList MemberList, Object[] args) {

		ArrayList MatchingList = new ArrayList();
		if (MemberList == null)
			return MatchingList;

		// A null argument has no class, so a null entry is passed to ClassUtility.
		Class[] CFMLArgTypes = new Class[args.length];

		for (int i = 0; i < args.length; i++) {
			CFMLArgTypes[i] = (args[i] == null) ? null : args[i].getClass();
		}

		ArrayList exactArgsMatchList = null;
		ArrayList exactPrimArgsMatchList = null;
		java.util.Iterator it = MemberList.iterator();
		while (it.hasNext()) {
			Member m = (Member) it.next();
			Class[] FormalParamTypes = (Class[]) mParamMap.get(m);
			
			if (ClassUtility.argumentsMatchExactly(FormalParamTypes, CFMLArgTypes)) {
				if (exactArgsMatchList == null)
					exactArgsMatchList = new ArrayList(2);
				exactArgsMatchList.add(m);
			}
			if (ClassUtility.primArgumentsMatchExactly(FormalParamTypes, CFMLArgTypes)) {
				if (exactPrimArgsMatchList == null)
					exactPrimArgsMatchList = new ArrayList(2);
				exactPrimArgsMatchList.add(m);
			}

			if (ClassUtility.CompatibleClasses_using_Java_widening_rule(FormalParamTypes, CFMLArgTypes)) {
				MatchingList.add(m);
			}
		}

		if (exactArgsMatchList != null && exactArgsMatchList.size() == 1)
			return exactArgsMatchList;

		if (exactPrimArgsMatchList != null && exactPrimArgsMatchList.size() == 1)
			return exactPrimArgsMatchList;

		return MatchingList;
	}

	/**
	 * first counts as more specific when second's parameter types accept first's parameter types
	 * under the same widening test findMembers uses.
	 */
	private boolean memberIsMoreSpecific(Member first, Member second) {
		Class[] firstParamTypes = (Class[]) mParamMap.get(first);
		Class[] secondParamTypes = (Class[]) mParamMap.get(second);
		return ClassUtility.CompatibleClasses_using_Java_widening_rule(secondParamTypes, firstParamTypes);
	}

	/**
	 * Keeps the set of mutually incomparable most specific members. Each new member is compared
	 * against the current entries until one decides it. Strictly more specific than every entry,
	 * it replaces the set. Equivalent to an entry, or incomparable with it, it is added. Strictly
	 * less specific, it is dropped. More than one result means the call is ambiguous.
	 */
	private ArrayList findMostSpecificMembers(ArrayList memberList) {
		ArrayList mostSpecificMembers = new ArrayList();
		Iterator memberIt = memberList.iterator();
		while (memberIt.hasNext()) {
			Member member = (Member) memberIt.next();
			if (mostSpecificMembers.isEmpty()) {
				mostSpecificMembers.add(member);
				continue;
			}
			boolean moreSpecific = true;
			boolean lessSpecific = false;
			Iterator specificIt = mostSpecificMembers.iterator();
			while (specificIt.hasNext()) {
				Member moreSpecificMember = (Member) specificIt.next();
				if (memberIsMoreSpecific(member, moreSpecificMember)) {
					if (memberIsMoreSpecific(moreSpecificMember, member)) {
						moreSpecific = false;
						lessSpecific = false;
						break;
					}
					continue;
				} else {
					moreSpecific = false;
					lessSpecific = memberIsMoreSpecific(moreSpecificMember, member);
					break;
				}
			}

			if (moreSpecific) {
				// Clearing is correct only because member was strictly more specific than every
				// entry checked.
				mostSpecificMembers.clear();
				mostSpecificMembers.add(member);
			} else if (!lessSpecific)
				mostSpecificMembers.add(member);
		}

		return mostSpecificMembers;
	}

	/**
	 * Case-insensitive lookup; returns null when the class has no such public field.
	 */
	public Field getField(String fieldname) {
		return (Field) mFieldMap.get(fieldname.toUpperCase());
	}

	/**
	 * An interface is called, knowing only the name of the member function. In
	 * fact, a valid function could have the same name but take different
	 * arguments, and hence there is a list of methods to choose from. This
	 * function finds, a single matching function call
	 * 
	 * @param methodName
	 *            The name of the method that is to be examined
	 * @param args
	 *            An array of Objects, comprising arguments of the method
	 *            require
	 * @return An appropriate method, only if it is found
	 * @throws MethodSelectionException
	 */

	public Method findMethod(String methodName, Object[] args) throws MethodSelectionException {
	    // A missing exact-name entry gives a null list, which findMembers turns into no
	    // candidates.
	    ArrayList t = (ArrayList) exactMethodMap.get(methodName);

	    Method retval = findMethod(t, args, methodName);
	    if (retval == null) {
	        // The fallback also runs when the exact name exists but no overload accepts the
	        // arguments. An ambiguous exact-name match throws before reaching here.
	        t = (ArrayList) mMethodMap.get(methodName.toUpperCase());
	        retval = findMethod(t, args, methodName);
	    }
	    return retval;
	}

	/**
	 * Returns null when nothing is compatible and throws when specificity leaves several. No
	 * throws clause is declared, so MethodSelectionException must be unchecked.
	 */
	private Method findMethod(ArrayList t, Object[] args, String methodName) {
	    Method retval = null;
	    ArrayList list = findMembers(t, args);
	    if (list.size() > 0) {
	        if (list.size() > 1) {
	            list = findMostSpecificMembers(list);
	        }
	        if (list.size() > 1) {
	            throw new MethodSelectionException(methodName, list.size());
	        }
	        retval = (Method) list.get(0);
	    }
	    return retval;
	}

	/**
	 * Behavior follows rules of overloading specified in CFML.
	 * 
	 * Candidates are matched with CFML conversion rules, first by the exact
	 * method name and then case-insensitively. Multiple candidates are narrowed
	 * by run-time compatibility, then by matching argument types, and finally
	 * to the most specific members. If no method or more than one method
	 * remains, a MethodSelectionException is thrown.
	 */

	public Method findMethodUsingCFMLRules(String methodName, Object[] args) throws MethodSelectionException {

	    ArrayList t = (ArrayList) exactMethodMap.get(methodName);
	    ArrayList list = findMethodUsingCFMLRules(t, args);

	    // The fallback runs only on an empty result; several exact-name candidates never widen the
	    // search.
	    if (list.size() == 0) {
	        t = (ArrayList) mMethodMap.get(methodName.toUpperCase());
	        list = findMethodUsingCFMLRules(t, args);
	    }

	    if (list.size() > 1) {
	        list = findMostSpecificMembers(list);
	    }
	    // Unlike findMethod, finding no method throws, with a count of zero, instead of returning
	    // null.
	    if (list.size() == 0) {
	        throw new MethodSelectionException(methodName, list.size());
	    } else if (list.size() > 1) {
	        throw new MethodSelectionException(methodName, list.size());
	    }
	    return (Method) list.get(0);
	}

	/**
	 * The in-place removal is safe because findMembers_with_CFMLRule always builds a new list.
	 * Runtime reduction can empty the list, which skips ReduceWithMatchingType.
	 */
	private ArrayList findMethodUsingCFMLRules(ArrayList t, Object[] args) {
	    ArrayList list = findMembers_with_CFMLRule(t, args);
	    if (list.size() > 1) {
	        ReduceWithRuntimeType(list, args);
	    }
	    if (list.size() > 1) {
	        list = ReduceWithMatchingType(list, args);
	    }
	    return list;
	}

	/**
	 * Uses Java widening only and returns null when no constructor is compatible; ambiguity is
	 * reported under the name "init".
	 */
	public Constructor findConstructor(Object[] args) throws MethodSelectionException {
		ArrayList list = findMembers(mCtorList, args);
		Constructor retval = null;
		if (list.size() == 0)
			return null;
		else if (list.size() > 1) {
			list = findMostSpecificMembers(list);
		}
		if (list.size() > 1) {
			throw new MethodSelectionException("init", list.size());
		}
		// A non-empty list passed through findMostSpecificMembers keeps at least one entry, so the
		// size here is exactly one.
		if (list.size() == 1) {
			retval = (Constructor) list.get(0);
		}
		return retval;
	}

	/**
	 * Refer to the comment for findMethodUsingCFMLRules. Similar logic is
	 * applied to find an appropriate constructor
	 * 
	 * @param args
	 *            List of objects as arguments
	 * @return An appropriate constructor only if it is found
	 * @throws MethodSelectionException
	 */
	
	public Constructor findConstructorUsingCFMLRules(Object[] args) throws MethodSelectionException {
		Constructor retval = null;
		ArrayList list = findMembers_with_CFMLRule(mCtorList, args);

		if (list.size() == 0)
			return retval;

		// If runtime checks remove every candidate, the method returns null instead of throwing.
		if (list.size() > 1)
			ReduceWithRuntimeType(list, args);

		if (list.size() > 1)
			list = ReduceWithMatchingType(list, args);

		if (list.size() > 1) {
			throw new MethodSelectionException("init", list.size());
		}

		if (list.size() == 1)
			retval = (Constructor) list.get(0);
		return retval;
	}

	/**
	 * Returns the map's own list, not a copy, so changes to it affect later lookups; null for an
	 * unknown name.
	 */
	public ArrayList getMethodList(String methodName) {
		return (ArrayList) mMethodMap.get(methodName.toUpperCase());
	}

	/**
	 * Same selection as findMembers, except the final compatibility test uses CFML conversion
	 * rules.
	 */
	private ArrayList findMembers_with_CFMLRule(ArrayList MemberList, Object[] args) {

		ArrayList MatchingList = new ArrayList();
		if (MemberList == null)
			return MatchingList;

		Class[] CFArgTypes = new Class[args.length];

		for (int i = 0; i < args.length; i++) {
			CFArgTypes[i] = (args[i] == null) ? null : args[i].getClass();
		}

		ArrayList exactArgsMatchList = null;
		ArrayList exactPrimArgsMatchList = null;
		java.util.Iterator it = MemberList.iterator();
		while (it.hasNext()) {
			Member m = (Member) it.next();
			Class[] FormalParamTypes = (Class[]) mParamMap.get(m);
			if (ClassUtility.argumentsMatchExactly(FormalParamTypes, CFArgTypes)) {
				if (exactArgsMatchList == null)
					exactArgsMatchList = new ArrayList(2);
				exactArgsMatchList.add(m);
			}
			if (ClassUtility.primArgumentsMatchExactly(FormalParamTypes, CFArgTypes)) {
				if (exactPrimArgsMatchList == null)
					exactPrimArgsMatchList = new ArrayList(2);
				exactPrimArgsMatchList.add(m);
			}

			if (ClassUtility.CompatibleClasses_using_CFML_conversion_rules(FormalParamTypes, CFArgTypes)) {
				MatchingList.add(m);
			}

		}

		if (exactArgsMatchList != null && exactArgsMatchList.size() == 1)
			return exactArgsMatchList;

		if (exactPrimArgsMatchList != null && exactPrimArgsMatchList.size() == 1)
			return exactPrimArgsMatchList;

		return MatchingList;
	}

	/**
	 * Returns the upper-cased names of the public fields.
	 * 
	 * @return An Enumeration of field names
	 */
	public Enumeration getFieldNames() {
		// Copying into a Hashtable gives an Enumeration over a snapshot of the keys.
		return new Hashtable(mFieldMap).keys();
	}

	private void ReduceWithRuntimeType(ArrayList list, Object[] args) {
		java.util.Iterator it = list.iterator();
		while (it.hasNext()) {
			Member m = (Member) it.next();
			Class[] FormalParamTypes = (Class[]) mParamMap.get(m);
			// Tests the actual argument objects, not just their classes, and removes failures from
			// the caller's list.
			if (!ClassUtility.CheckRunTimeCompatibility(FormalParamTypes, args))
				it.remove();
		}
	}

	/**
	 * Class names are compared, so a primitive parameter never matches a wrapper argument: int
	 * gives "int", an Integer argument gives "java.lang.Integer".
	 */
	private ArrayList ReduceWithMatchingType(ArrayList list, Object[] args) {
		ArrayList newList = new ArrayList();

		java.util.Iterator it = list.iterator();
		while (it.hasNext()) {
			Member m = (Member) it.next();
			Class[] FormalParamTypes = (Class[]) mParamMap.get(m);
			boolean exactlyMatch = false;
			for (int i = 0; i < FormalParamTypes.length; i++) {
				// a member is kept if any parameter type equals the argument's runtime class
				if (args[i] != null && FormalParamTypes[i].getName().equals(args[i].getClass().getName())) {
					exactlyMatch = true;
				}
			}
			if (exactlyMatch) {
				newList.add(m);
			}
		}
		// When no member has a matching type, the input list is returned unchanged so that
		// candidates are not lost.
		if (newList.size() > 0)
			return newList;
		return list;
	}

}
