/*
 * Translates expression tree nodes into JVM bytecode by driving the emit methods inherited from
 * JavaAssembler, and returns the label of the first emitted instruction so callers can branch to
 * it or tag it with a line number. assembleExpr dispatches on the node id and recurses into
 * operands left to right, then emits an opcode or a call to a runtime helper. Variable reads,
 * assignments and function calls push the page object held in pageVar, then names or keys and
 * values, then call a CfJspPage method looked up reflectively into the static Method fields at
 * class load. The two cast methods convert each operand from its static type to the type the next
 * call expects. pageVar must be set before any of this code is assembled.
 */
package coldfusion.compiler;

import coldfusion.bytecode.JavaAssembler;
import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;

class ExprAssembler extends JavaAssembler {

	/**
	 * Handle of the local slot holding the page object; it is loaded as the receiver of every
	 * instance runtime call and as the CFPage argument of UDF calls.
	 */
	Object pageVar;
	Object valueVar;

	/**
	 * Leaves the expression's value on the operand stack. For operators the left operand is
	 * emitted first, so its label becomes the start label of the whole expression.
	 */
	Object assembleExpr(ExprNode expr) { // returns start label of the expr
	
		Class type = expr.getType();
		Object expLabel = null ;
		
		switch (expr.id) {
		case 27:				//literal
			{
				// A literal's first token is either a nested expression node, which is assembled
				// in place, or a plain value pushed as a constant.
				Object value = ((ASTliteral) expr).tokens.elementAt(0);
				if (value instanceof ExprNode)
					expLabel = assembleExpr((ExprNode) value);
				else
				 	expLabel = aconst(value);
				break;
			}
		case 200:				//add
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			// The JVM has no BigDecimal opcodes, so BigDecimal arithmetic goes through static
			// runtime helpers taking both operands; other types use the typed arithmetic opcode.
			if(type == BigDecimalClass)
				invoke(addBigDecimal);
			else
				add(type);
			break;	
		case 201:				//subtract
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			if(type == BigDecimalClass){
				invoke(subtractBigDecimal);
			}else{
				sub(type);
			}
			break;
		case 202:				//concatenation
			expLabel = concat(expr);	
			break;
		case 203:				//mod
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			// Modulo is a call to the runtime's _mod(int, int) for every type, never an opcode.
			invoke(imod);
			break;
		case 204:				//multiply
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			if(type == BigDecimalClass)
				invoke(multiplyBigDecimal);
			else
				mul(type);
			break;				
		case 205:				//divide
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			if(type == BigDecimalClass)
				invoke(divideBigDecimal);
			else
				invoke(ddiv);
			break;
		case 206:				//integer divide
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			// Integer division is a call to _idiv(int, int) for every type.
			invoke(idiv);
			break;
		case 207:				//exponent
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			if(type == BigDecimalClass)
				invoke(powBigDecimal);
			else
				invoke(pow);
			break;
		case 209: 	//EQV: not(a xor b)
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			// Example: a=1, b=1 gives xor 0, and flipping the low bit gives 1, so equal truth
			// values yield true.
			xor(type);
			ixor1();											// result^1
			break;
		case 210:		//IMP: (not a) or b
			expLabel = assembleExpr(expr.subexpr(0));
			// Only the left operand is flipped before the OR. Example: a=1, b=0 gives 0|0 = 0, the
			// single false case of implication.
			ixor1();											// result^1
			assembleExpr(expr.subexpr(1));
			ior();		
			break;
		case 213: 	//XOR
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			xor(type);
			break;
		case 214:		//logical not
			expLabel = assembleExpr(expr.subexpr(0));
			// Logical not flips the low bit, which assumes the operand is already a 0/1 int.
			ixor1();
			break;
		case 215:		//unary minus
			expLabel = assembleExpr(expr.subexpr(0));
			if(type == BigDecimalClass){
				invoke(negateBigDecimal);
			}else{
				neg(type);
			}
			break;
		case 216:
		case 217:		//short-circuit and/or: the right operand is skipped once the left decides the result
			{
				expLabel = assembleExpr(expr.subexpr(0));
				dup(type);
				cast(type, booleanClass);
				// Id 217 jumps past the right operand when the left is true (or); 216 jumps when
				// it is false (and). After the jump the copy left by dup is the result.
				Object branch = expr.id == 217 ? ifne(null) : ifeq(null);
				// On the fall-through path the kept left value is discarded, so the right
				// operand's value alone becomes the result.
				pop(type);
				assembleExpr(expr.subexpr(1));
				setTarget(branch, label());
				break;
			}
		case 218:
		case 227:										//binary compare <		
			// compare2l leaves -1, 0 or 1 for less, equal or greater. The unsigned shift by 31
			// maps -1 to 1 and both 0 and 1 to 0, so only "less" yields true.
			expLabel =  compare2l(expr);
			iushr(31);											// result < 0
			break;
		case 219:
		case 228:										//binary compare <=		
			// Negating swaps -1 and 1. After the shift only an original 1 (greater) yields 1, and
			// flipping it makes every other case true. Example: 3 <= 5 gives -1, then 1, then 0,
			// then 1.
			expLabel =  compare2l(expr);
			ineg();			// result = -result
			iushr(31);											// result < 0
			ixor1();											// result^1
			break;
		case 220:
		case 229:										//binary compare >		
			// compare2g gives 1 for greater. Negated to -1 and shifted it becomes 1, while 0 and
			// -1 become 0 and 1 and then shift to 0.
			expLabel =  compare2g(expr);
			ineg();			// result = -result
			iushr(31);											// result < 0
			break;
		case 221:
		case 230:										//binary compare >=		
			// The shift yields 1 only for "less", and flipping it gives true for equal or greater.
			expLabel =  compare2g(expr);
			iushr(31);											// result < 0
			ixor1();											// result^1
			break;
		case 222:
		case 235:										//compare ==
			// The low bit of -1 and of 1 is 1 and of 0 is 0, so masking then flipping gives 1 only
			// when the operands compare equal.
			expLabel = compare2l(expr);
			iand1();	
			ixor1();									       // result = not(result and 1)
			break;
		case 223:
		case 236:										//compare <>
			expLabel = compare2l(expr);
			iand1();									       // result = result and 1
			break;
		case 224:				//contains
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			// Both contains and does-not-contain call _contains(String, String); the negated form
			// flips its int result.
			invoke(contains);
			break;
		case 225:				//does not contain
			expLabel = assembleExpr(expr.subexpr(0));
			assembleExpr(expr.subexpr(1));
			invoke(contains);
			ixor1();									       // result^1
			break;
		case 226:				//cast
			// The node's own type is the target, and the operand is converted from its static type
			// by cast(ExprNode, Class).
			expLabel = cast(expr.subexpr(0),type);
			break;
		case 231:				//increment/decrement operators
			// Ids 231 to 234 only evaluate their operand. The change itself happens inside that
			// operand, because get, index and resolve find these ids through isIncrDecrOperand and
			// pass the id to the runtime.
			expLabel = assembleExpr(expr.subexpr(0));
			break;
		case 232:
			expLabel = assembleExpr(expr.subexpr(0));
			break;
		case 233:
			expLabel = assembleExpr(expr.subexpr(0));
			break;
		case 234:
			expLabel = assembleExpr(expr.subexpr(0));
			break;
		case VariableReference.ARRAY_REFERENCE:
			expLabel = index((ASTarrayReference)expr);
			break;
		case VariableReference.RUNTIME_CALL:
			expLabel = invoke((ASTruntimeCall)expr);
			break;
		case VariableReference.VARIABLE_REFERENCE:
			expLabel = get((ASTsimpleVariableReference)expr);
			break;
		case VariableReference.STRUCT_REFERENCE:	
			expLabel = resolve((ASTstructureReference)expr);
			break;
		case VariableReference.LOCAL_REFERENCE:
			String localVarName = ((LocalVariableReference)expr).name;
			// A local is found by name in the current method's locals and loaded straight from its
			// slot, with no page lookup.
			expLabel = load(findLocal(localVarName));
			break;
		case VariableReference.STATIC_REFERENCE:
			{
				StaticFieldReference staticref = ((StaticFieldReference)expr);
				// The static field is read with the owner class and type stored on the reference
				// node.
				expLabel = getstatic(staticref.className, staticref.name, staticref.getType());
			}
			break;
		case VariableReference.FIELD_REFERENCE:
			{
				InstanceFieldReference instanceref = ((InstanceFieldReference)expr);
				// Instance fields are read from the page object, so the page is pushed before
				// getfield.
				expLabel = load(pageVar);
				getfield(instanceref.name, instanceref.getType());
			}
			break;
		case ASTclosure.CLOSURE:				//closure: a new instance of its function class
			{
				// The closure class name is built from the enclosing class name, "$func" and the
				// function's codegen name. Example: class "P" and codegen name "F1" give
				// "P$funcF1". An instance is made with its no-argument constructor.
				String closureClass = expr.getTranslationContext().getClassName() + "$func" + ((ASTclosure)expr).getFunction().getCodeGenName();
				expLabel = newinstance(closureClass);
				invokeConstructor(closureClass, new Class[0]);
			}
			break;
		case 24:				//[a, b]: a new array, each element set at its index as x[i] = a sets it
		case 25:				//{k: v}: a new structure, each value set under its key as x.k = v sets it
			{
				boolean isArray = expr.id == 24;
				if (isArray) {
					// A new array is created with an int argument of 1 before any elements are
					// set.
					expLabel = newinstance(CFArrayClass);
					iconst(1);
					invokespecial(getConstructor(CFArrayClass, new Class[] { intClass }));
				} else {
					// A struct literal starts from the result of CFPage.StructNew().
					expLabel = invoke(structNew);
				}
				// Keys come from the initializer map's key set, and the loop pairs the i-th child
				// with the i-th key, so both must come in the same order.
				Iterator keys = isArray ? null : ((ASTStructInitializer) expr).getInitializers().keySet().iterator();
				for (int i = 0; i < expr.jjtGetNumChildren(); i++) {
					dup();
					// Each element gets a one-element key path: arrays use the 1-based index as a
					// String ("1", "2" for [a, b]) and structs the key token upper-cased ({name:
					// x} uses "NAME"). dup keeps the container on the stack after the static
					// _arraySetAt call consumes a copy.
					newarray(ObjectClass, new Object[] { isArray ? String.valueOf(i + 1) : ((Token) keys.next()).image.toUpperCase() });
					cast(expr.subexpr(i), ObjectClass);
					invokeVoid(arraySetObject);
				}
			}
			break;
		default:
			throw new CompilerInternalException("unknown node type " + expr);
		}

		// A line number of -1 means none is known, and then no line entry is attached to the start
		// label.
		int lineNo = expr.getLine();
		if (lineNo != -1)
			addLineNumber(expLabel, lineNo);

		return expLabel;
	}

	/**
	 * Pushes the variable's codegen name upper-cased as a String constant and returns the caps
	 * method, whose first parameter is that String.
	 */
	Method simpleref(ASTsimpleVariableReference var, Method caps, Method nocap) {
		String varname = var.getCodegenVariableName().toUpperCase();
		aconst(varname);
		return caps;
	}

	/**
	 * Emits an array read, choosing among the _arrayGetAt overloads by two things. The first is
	 * whether the stem is a bare variable name (pushed as a String) or an arbitrary expression
	 * (pushed as Object). The second is whether there is one index (passed as Object) or several
	 * (passed as Object[]). A trailing int carrying the incr/decr operator id is added when the
	 * access is an increment or decrement operand.
	 */
	Object index(ASTarrayReference atom) {
		ExprNode parent = atom.getStem();
		Method caps = null, nocap = null;
		Object ret = null;
		int incrDecr = isIncrDecrOperand(atom);
		if (atom.indices.size() == 1) {
			if (parent instanceof ASTsimpleVariableReference) {
				if(incrDecr != -1){
					caps = arrayGetString1IncrDecr;
					nocap = arrayGetVar1IncrDecr;
				}else{
					caps = arrayGetString1;
					nocap = arrayGetVar1;	
				}
				// The String-named overloads are instance methods, so the page is pushed first as
				// the receiver, then the name, the index and the optional operator id.
				ret = load(pageVar);
				Method sref  = simpleref((ASTsimpleVariableReference) parent, caps, nocap);
				cast(atom.getIndex(0),ObjectClass);
				if(incrDecr != -1){
					iconst(incrDecr);
				}
				invoke(sref);
			} else {
				// With one index and an expression stem, the static _arrayGetAt(Object, Object[,
				// int]) is used, so no page is pushed and the stem's label is the start.
				ret = cast(parent, ObjectClass);
				cast(atom.getIndex(0), ObjectClass);
				if(incrDecr != -1){
					iconst(incrDecr);
					invoke(arrayGet1IncrDecr);
				}else{
					invoke(arrayGet1);
				}
			}
		} else {
			if (parent instanceof ASTsimpleVariableReference) {
				if(incrDecr != -1){
					caps = arrayGetStringNIncrDecr;
					nocap = arrayGetVarNIncrDecr;
				}else{
					caps = arrayGetStringN;
					nocap = arrayGetVarN;
				}
				ret = load(pageVar);
				Method sref  = simpleref((ASTsimpleVariableReference) parent, caps, nocap);
				// Multiple indices are packed into one Object[] in source order. Example: a[1][2]
				// passes {1, 2}.
				newarray(ObjectClass, atom.indices.toArray());
				if(incrDecr != -1){
					iconst(incrDecr);
				}
				invoke(sref);
			} else {
				// The Object-stem multi-index overloads are instance methods, unlike the
				// single-index one, so the page is pushed before the stem here.
				ret = load(pageVar);
				cast(parent, ObjectClass);
				newarray(ObjectClass, atom.indices.toArray());
				if(incrDecr != -1){
					iconst(incrDecr);
					invoke(arrayGetNIncrDecr);
				}else{
					invoke(arrayGetN);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Emits code that builds an array of the given element type and fills it slot by slot,
	 * returning the label of the allocation. A null element list produces an empty array.
	 */
	Object newarray(Class type, Object elements[]) {
		int size = 0;
		if (elements != null)
			size = elements.length;
		Object start = newarray(type, size);
		for (int i = 0; i < size; i++) {
			// Each store needs the array reference, the index and the value on the stack, and
			// aastore consumes the reference, so it is duplicated every time.
			dup(type);
			iconst(i);

			if (elements[i] instanceof Node) {
				// Expression nodes are evaluated and converted to the element type.
				cast((ExprNode) elements[i], type);
			} else if(elements[i] instanceof AttributeCollection){
				// An AttributeCollection is flattened into alternating key, value entries.
				// Example: keys A and B give {"A", a, "B", b}. That array is built by a recursive
				// newarray and passed to the AttributeCollection(Object[]) constructor.
				ArrayList al = new ArrayList();
				AttributeCollection ac = (AttributeCollection)elements[i];
				Iterator keys = ac.keySet().iterator();
				while(keys.hasNext()){
					String k = (String)keys.next();
					Object value = ac.get(k);
					al.add(k);
					al.add(value);
				}
				newinstance(AttributeCollectionClass);
				newarray(type, al.toArray());
				invokespecial(newAttributeCollection);
			} else if(elements[i] instanceof Object[]){
				// Nested Object[] elements become nested arrays through recursion; anything else
				// is pushed as a constant.
				newarray(type, (Object[])elements[i]);				
			} else{
				aconst(elements[i]);
			}
			aastore();
		}
		return start;
	}

	/**
	 * Reads a bare variable through the page by upper-cased name. Leaf references use
	 * _autoscalarize, and the incr/decr overload adds the operator id. Non-leaf references use
	 * _get.
	 */
	Object get(ASTsimpleVariableReference svref) {
		if (svref.isLeafReference) {
			Object ret = load(pageVar);
			aconst(svref.getVariableName().toUpperCase());
			int incrDecr = isIncrDecrOperand(svref);
			if(incrDecr != -1){
				iconst(incrDecr);
				invoke(getScalarIncrDecr);
			}else{
				invoke(getScalar);
			}
			return ret;
		} else {
			int incrDecr = isIncrDecrOperand(svref);
			if(incrDecr != -1){
				// Increment or decrement of a non-leaf bare variable is rejected while compiling,
				// at the reference's start token.
				throw new OperationNotSupportedException(svref.getStartToken());
			}
			
			Object ret = load(pageVar);
			aconst(svref.getVariableName().toUpperCase());
			invoke(get);
			return ret;
		}
	}
	
	/**
	 * Emits a dotted struct access. The overload is chosen by the stem kind (bare name as String,
	 * or expression as Map) and by role: leaf reads use _resolveAndAutoscalarize, assignment
	 * targets use _LhsResolve, and other reads use _resolve. The keys are passed as a String[].
	 */
	Object resolve(ASTstructureReference atom) {
		VariableReference parent = atom.getStem();		
		int incrDecr = isIncrDecrOperand(atom);
		if (parent instanceof ASTsimpleVariableReference) {
			Method caps = null ; 
			Method nocaps = null;
			if(incrDecr != -1){
				if(atom.isLeafReference){
					caps = resolveStringScalarIncrDecr;
					nocaps = resolveVarScalarIncrDecr;
				}else{
					// Increment or decrement is only allowed on the leaf of a struct path; any
					// other position fails to compile at the start token.
					throw new OperationNotSupportedException(atom.getStartToken());
				} 
			}else{
					caps = atom.isLeafReference ? resolveStringScalar : atom.isLHS ? lhsResolveString
																			: resolveString;
					nocaps = atom.isLeafReference ? resolveVarScalar : atom.isLHS ? lhsResolveVar
																		: resolveVar;
			}
			Object ret = load(pageVar);
			Method sref  = simpleref((ASTsimpleVariableReference) parent, caps, nocaps);
			newarray(StringClass, atom.getStructureKeys());
			if(incrDecr != -1){
				iconst(incrDecr);
			}
			invoke(sref);
			return ret;
		} else {
			Method resolve = null; 
			if(incrDecr != -1){
				if(atom.isLeafReference){
					resolve = resolveMapScalarIncrDecr;
				}else{
					throw new OperationNotSupportedException(atom.getStartToken());
				}
			}else{
				resolve = atom.isLeafReference ? resolveMapScalar : atom.isLHS ? lhsResolveMap
																				: resolveMap;
			}
			Object ret = load(pageVar);
			// An expression stem is converted to Map before the key array is pushed, matching the
			// Map overloads.
			cast(parent,MapClass);
			newarray(StringClass, atom.getStructureKeys());
			if(incrDecr != -1){
				iconst(incrDecr);
			}
			invoke(resolve);
			return ret;
		}
	}
	/**
	 * Emits a direct call to the Java method bound to the parameter list. Instance methods receive
	 * the page as receiver, and each argument is converted to its declared parameter type. The
	 * returned label is the first code emitted after the optional line-number update.
	 */
	Object invoke(ASTfuncparams funcparams) {
		Method method = funcparams.getMethod();
		
		// A parameter list without a bound method prints its position and function name to stdout
		// and then throws NullPointerException.
		if(method == null){
			System.out.println("func method null "+funcparams + " line:col "+ funcparams.getStartToken().beginLine+":"+funcparams.getStartToken().beginColumn+" name "+funcparams.getFunctionName());
			throw new NullPointerException();
		}
		if (funcparams.getLine() != -1)
			generateLineNo(funcparams.getLine());
		Object start = null;
		if (!Modifier.isStatic(method.getModifiers())){
			start = load(pageVar); // instance methods are called on the page
		}
	
		if(!funcparams.isVaradic){
			int len = funcparams.jjtGetNumChildren();
			for (int i = 0; i < len; i++) {
				// Only the first emitted piece of code supplies the start label; later arguments
				// keep the earlier label.
				Object cast_start = cast(funcparams.subexpr(i), funcparams
						.getParamType(i));
				if (start == null)
					start = cast_start;
			}
		}else{
			// Varadic calls pass every argument in a single String[], each child converted to
			// String by newarray.
			Object array_start = newarray(ExprAssembler.StringClass, funcparams.children);
			if (start == null)
				start = array_start;
		}
		
		Object i = invoke(method);
		// A static method with no arguments emits nothing before the call, so the call itself is
		// the start.
		if (start == null)
			start = i;

		return start;
	}

	Object invoke(ASTruntimeCall atom) {
		Object start  = null;
		if (atom.isBuiltin()) {
			// Built-in functions compile to a direct Java call through invoke(ASTfuncparams).
			start = invoke(atom.arguments);
		} else {
			generateLineNo(atom.getLine());
			if (atom.hasSimpleReference()) {
				// udf call
				ASTfuncparams params = atom.arguments;
				// Stack for the static _invokeUDF: stem object, function name, page, then the
				// arguments as Object[] or Map.
				start = cast(atom.getStem(), ObjectClass);
				aconst(atom.getFunctionName());
				load(pageVar);
				assembleFuncParams(params, invokeUdf, invokeUdfNamed);
			} else {
				// method call on the stem object
				ASTfuncparams params = atom.arguments;
				// Method calls use the instance _invoke with the page as receiver, followed by the
				// stem object, the method name and the arguments.
				start = load(pageVar);
				cast(atom.getStem(), ObjectClass); //stem evaluates to object type
				aconst(atom.getFunctionName());
				assembleFuncParams(params, invokeMethod, invokeMethodNamed);
			}
		}

		return start;
	}

	void generateLineNo(int lineNo) {
		// an expression evaluated without a page (the expression prompt) records no line
		load(pageVar);
		// The null branch skips both the page load and the call, and the label placed afterwards
		// becomes its target.
		Object noPage = ifnull(null);
		load(pageVar);
		iconst(lineNo);
		invokeVoid(setCurrentLineNo);
		setTarget(noPage, label());
	}

	private void assembleFuncParams(ASTfuncparams params,
			Method methodInvokeParams, Method methodInvokeNamed) {
		// Positional form is chosen when there are no arguments or the first is not a tag
		// attribute. Only the first child decides, and in the named branch every child is cast to
		// ASTtagAttribute.
		if (params.children == null
				|| !(params.children[0] instanceof ASTtagAttribute)) {

			// 1. put all inputs in array
			// 2. Call invoke method
			newarray(ObjectClass, params.children);
			invoke(methodInvokeParams);
		} else {
			// 1. put all inputs in a map
			// 2. call invoke method with a Map
			newinstance(ArgumentCollectionClass);

			// Names and value nodes are split into parallel arrays. Example: f(a=1, b=2) gives
			// keys {a, b} and values {1, 2}, which go to ArgumentCollection(Object[], Object[]).
			String keys[] = new String[params.children.length];
			ExprNode values[] = new ExprNode[params.children.length];

			for (int i = 0; i < params.children.length; i++) {
				keys[i] = ((ASTtagAttribute) params.children[i]).getName();
				values[i] = ((ASTtagAttribute) params.children[i])
						.getValueNode();
			}

			newarray(StringClass, keys);
			newarray(ObjectClass, values);
			invokespecial(newArgumentCollection);
			invoke(methodInvokeNamed);
		}
	}

	private Object compare2l(ExprNode expression) {
		ExprNode left = expression.subexpr(0);
		ExprNode right = expression.subexpr(1);
		Object result;
		// When both sides are primitive they are compared as doubles with dcmpl; otherwise both
		// are boxed to Object and compared by the runtime's _compare. The same -1/0/1 bit tricks
		// in assembleExpr then apply to either result.
		if (left.getType().isPrimitive() && right.getType().isPrimitive()) {
			result = cast(left, doubleClass);
			cast(right, doubleClass);
			dcmpl();
		} else {
			result= cast(expression.subexpr(0), ObjectClass);
			cast(expression.subexpr(1), ObjectClass);
			invoke(compare);
			dcmpl0();									// type -> int
			
		}
		return result;
	}
	
	private Object compare2g(ExprNode expression) {
		ExprNode left = expression.subexpr(0);
		ExprNode right = expression.subexpr(1);
		Object result;
		// Same as compare2l but with dcmpg and dcmpg0. The callers for > and >= use this variant,
		// while <, <=, == and <> use compare2l.
		if (left.getType().isPrimitive() && right.getType().isPrimitive()) {
			result = cast(left, doubleClass);
			cast(right, doubleClass);
			dcmpg();
		} else {
			result = cast(expression.subexpr(0), ObjectClass);
			cast(expression.subexpr(1), ObjectClass);
			invoke(compare);
			dcmpg0();									// type -> int
		}
		
		return result;
	}

	Object concat(ExprNode op) {
		// Two operands use String.concat on the left value. Example: a & b & c becomes new
		// StringBuffer(a).append(b).append(c).toString().
		if (op.children.length == 2) {
			Object start = assembleExpr(op.subexpr(0));
			assembleExpr(op.subexpr(1));
			invoke(concat);
			return start;
		} else {
			// more than two operands: use a StringBuffer
			Object start = newinstance(StringBufferClass);
			assembleExpr(op.subexpr(0));
			invokespecial(newStringBuffer);
			for (int i = 1; i < op.children.length; i++) {
				assembleExpr(op.subexpr(i));
				invoke(append);
			}
			invoke(toString);
			return start;
		}
	}

	Object assignStatement(ExprNode lval, ExprNode rval) {
		switch (lval.id) {
		// A literal or concatenation on the left names the variable dynamically: its value is
		// turned into a String at run time and passed to _set.
		case 27:
		case 202:
			return assignDynamic(lval,rval);
		case VariableReference.ARRAY_REFERENCE:
			return assignArray((ASTarrayReference) lval, rval);
		case VariableReference.VARIABLE_REFERENCE:
			return assignVar((ASTsimpleVariableReference) lval, rval);
		case VariableReference.STRUCT_REFERENCE:	
			return assignStruct((ASTstructureReference) lval, rval);
		default:
			// Any other left-hand node is reported as a parse error at its start token.
			throw new ParseException(lval.getStartToken());
		}
	}

	Object assignStatement(ExprNode lval) {
		// Assigns from a local named "value" typed Object, so the method being assembled must
		// declare a local with that name for findLocal to succeed.
		ExprNode valueRef = new LocalVariableReference(lval.jjtGetParent(),"value");
		valueRef.setType(ObjectClass);
		return assignStatement(lval, valueRef);
	}

	private Object assignDynamic(ExprNode lval, ExprNode rval) {
		Object ret = load(pageVar);
		cast(lval, StringClass);
		assembleExpr(rval);
		invoke(set);
		return ret;
	}

	private Object assignStruct(ASTstructureReference atom, ExprNode rval) {
		VariableReference stem = atom.getStem();
		if (stem instanceof ASTsimpleVariableReference) {
			Object ret = load(pageVar);
			// Stack for _structSetAt(String, Object[], Object): page, upper-cased stem name, key
			// path, value. The keys are built as String[], which fits the Object[] parameter.
			Method method = simpleref((ASTsimpleVariableReference) stem, structSetString, structSetVar);
			newarray(StringClass, atom.getStructureKeys());
			assembleExpr(rval);
			invokeVoid(method);
			return ret;
		} else {
			Object ret = load(pageVar);
			// An expression stem is converted to Map and passed to the instance overload whose
			// first parameter is Object.
			cast(stem, MapClass);
			newarray(StringClass, atom.getStructureKeys());
			assembleExpr(rval);
			invokeVoid(structSetObject);
			return ret;
		}
	}
	private Object assignArray(ASTarrayReference atom, ExprNode rval) {
		if (atom.getStem() instanceof ASTsimpleVariableReference) {
			Object ret = load(pageVar);
			// Bare-name stems use the instance _arraySetAt(String, Object[], Object) with the page
			// as receiver.
			Method method = simpleref((ASTsimpleVariableReference) atom.getStem(), arraySetString, arraySetVar);
			newarray(ObjectClass, atom.indices.toArray());
			assembleExpr(rval);
			invokeVoid(method);
			return ret;
		} else {
			// An expression stem uses the static _arraySetAt(Object, Object[], Object), so no page
			// is pushed and the stem's label is the start.
			Object ret = cast(atom.getStem(), ObjectClass);
			newarray(ObjectClass, atom.indices.toArray());
			assembleExpr(rval);
			invokeVoid(arraySetObject);
			return ret;
		}
	}

	Object assignVar(ASTsimpleVariableReference lval, ExprNode rval) {
		// The variable name is upper-cased and stored through _set(String, Object) on the page.
		String name = lval.getVariableName().toUpperCase();
		Object ret = load(pageVar);
		aconst(name);
		assembleExpr(rval);
		invokeVoid(set);
		return ret;
	}

	/**
	 * Evaluates the node, then converts from the node's static type. The returned label is the
	 * start of the operand, not of the conversion.
	 */
	Object cast(ExprNode val, Class to) {
		Object start = assembleExpr(val);
		cast(val.getType(), to);
		return start;
	}

	/**
	 * Conversion is tried in order. Equal types need nothing, and a void target discards the
	 * value. Primitive pairs that are assignable use the inherited JVM conversion. Otherwise a
	 * helper from Cast.findCastMethod is used: the value is converted to its parameter type, the
	 * helper is called, and its return is converted to the target. The last resort boxes to Object
	 * and calls Cast._cast(Object, Class) with the target class as a constant.
	 */
	public void cast(Class from, Class to) {
		if (from == to)
			return;
		if (to == voidClass) {
			pop(from);
			return;
		}
		if (from == voidClass)
			throw new IllegalArgumentException("cannot cast void to non-void");
		if (from.isPrimitive() || to.isPrimitive()) {
			if (from.isPrimitive() && to.isPrimitive()) {
				if (Cast.assignable(to, from)) {
					super.cast(from, to);
				} else {
					Method m = Cast.findCastMethod(to, from);
					if (m != null) {
						cast(from, m.getParameterTypes()[0]);
						invoke(m);
						super.cast(m.getReturnType(), to);
					} else if (to == booleanClass || from == booleanClass) {
						cast(from, ObjectClass);
						aconst(to);
						invoke(ExprAssembler.cast);
						super.cast(cast.getReturnType(), to);
					} else
						super.cast(from, to);
				}
			} else {
				Method m = Cast.findCastMethod(to, from);
				if (m != null) {
					cast(from, m.getParameterTypes()[0]);
					invoke(m);
					super.cast(m.getReturnType(), to);
				} else {
					cast(from, ObjectClass);
					aconst(to);
					invoke(ExprAssembler.cast);
					super.cast(ExprAssembler.cast.getReturnType(), to);
				}
			}
		} else {
			// A widening reference conversion needs no instruction.
			if (to.isAssignableFrom(from))
				;
			else if (from != ObjectClass && from.isAssignableFrom(to)) {
				super.cast(from, to);
			} else {
				Method m = Cast.findCastMethod(to, from);
				if (m != null) {
					cast(from, m.getParameterTypes()[0]);
					invoke(m);
					super.cast(m.getReturnType(), to);
				} else {
					cast(from, ObjectClass);
					aconst(to);
					invoke(ExprAssembler.cast);
					super.cast(ExprAssembler.cast.getReturnType(), to);
				}
			}
		}

	}

	
	/**
	 * Checks whether the given reference is the operand of an increment or
	 * decrement operation. Returns the id of that operation node, or -1 if
	 * there is none.
	 */
	protected int isIncrDecrOperand(VariableReference expr) {

		// -1: not an incr/decr operand
		int operation = -1;
		// Looks two levels up from the reference for an operator node with id 231 to 234 and
		// returns that id, which callers push as the trailing int argument. Example: a grandparent
		// with id 232 returns 232, while a missing parent or grandparent returns -1.
		Node grandParent = null;
		if(expr.jjtGetParent() != null && expr.jjtGetParent().jjtGetParent() != null){
			grandParent = expr.jjtGetParent().jjtGetParent();
			boolean isIncrDecrop = (grandParent.id == 233
									|| grandParent.id == 234 
									|| grandParent.id == 232 
									|| grandParent.id == 231);
			if(isIncrDecrop){
				operation = grandParent.id;
			}
		}		
		return operation;
	}

	/*
	 *************** fields
	 */

	static final Class CfJspPageClass = (ExprAssembler.cfJspPageClassCache == null) ? (ExprAssembler.cfJspPageClassCache = ExprAssembler.classForName("coldfusion.runtime.CfJspPage"))
			: ExprAssembler.cfJspPageClassCache;
	/**
	 * Each class constant is loaded once at class initialization through classForName. The cache
	 * fields declared below have no initializers, so they are still null here, and the value
	 * stored by the ternary is kept.
	 */
	static final Class CFPageClass = (ExprAssembler.cfPageClassCache == null) ? (ExprAssembler.cfPageClassCache = ExprAssembler.classForName("coldfusion.runtime.CFPage"))
			: ExprAssembler.cfPageClassCache;
	static final Class CastClass = (ExprAssembler.castClassCache == null) ? (ExprAssembler.castClassCache = ExprAssembler.classForName("coldfusion.runtime.Cast"))
			: ExprAssembler.castClassCache;
	static final Class StringBufferClass = (ExprAssembler.stringBufferClassCache == null) ? (ExprAssembler.stringBufferClassCache = ExprAssembler.classForName("java.lang.StringBuffer"))
			: ExprAssembler.stringBufferClassCache;
	static final Class AttributeCollectionClass = (ExprAssembler.attributeCollectionClassCache == null) ? (ExprAssembler.attributeCollectionClassCache = ExprAssembler.classForName("coldfusion.runtime.AttributeCollection"))
			: ExprAssembler.attributeCollectionClassCache;
	static final Class ArgumentCollectionClass = (ExprAssembler.argumentCollectionClassCache == null) ? (ExprAssembler.argumentCollectionClassCache = ExprAssembler.classForName("coldfusion.runtime.ArgumentCollection"))
			: ExprAssembler.argumentCollectionClassCache;
	static final Class ObjectClass = (ExprAssembler.objectClassCache == null) ? (ExprAssembler.objectClassCache = ExprAssembler.classForName("java.lang.Object"))
			: ExprAssembler.objectClassCache;
	static final Class VariableClass = (ExprAssembler.variableClassCache == null) ? (ExprAssembler.variableClassCache = ExprAssembler.classForName("coldfusion.runtime.Variable"))
			: ExprAssembler.variableClassCache;
	static final Class CFArrayClass = (ExprAssembler.cfArrayClassCache == null) ? (ExprAssembler.cfArrayClassCache = ExprAssembler.classForName("coldfusion.runtime.Array"))
			: ExprAssembler.cfArrayClassCache;
	static final Class MathClass = (ExprAssembler.mathClassCache == null) ? (ExprAssembler.mathClassCache = ExprAssembler.classForName("java.lang.Math"))
			: ExprAssembler.mathClassCache;
	static final Class MapClass = (ExprAssembler.mapClassCache == null) ? (ExprAssembler.mapClassCache = ExprAssembler.classForName("java.util.Map"))
			: ExprAssembler.mapClassCache;
	static final Class IteratorClass = (ExprAssembler.iteratorClassCache == null) ? (ExprAssembler.iteratorClassCache = ExprAssembler.classForName("java.util.Iterator"))
			: ExprAssembler.iteratorClassCache;
	static final Class MapEntryClass = (ExprAssembler.mapEntryClassCache == null) ? (ExprAssembler.mapEntryClassCache = ExprAssembler.classForName("java.util.Map$Entry"))
			: ExprAssembler.mapEntryClassCache;
	/**
	 * Array classes are loaded by their JVM binary names, as Class.forName requires for array
	 * types.
	 */
	static final Class StringArrayClass = (ExprAssembler.stringArrayClassCache == null) ? (ExprAssembler.stringArrayClassCache = ExprAssembler.classForName("[Ljava.lang.String;"))
			: ExprAssembler.stringArrayClassCache;
	static final Class ObjectArrayClass = (ExprAssembler.objectArrayClassCache == null) ? (ExprAssembler.objectArrayClassCache = ExprAssembler.classForName("[Ljava.lang.Object;"))
			: ExprAssembler.objectArrayClassCache;

	/*
	 *************** methods
	 */

	/*
	 * Math
	 */

	static final Method pow = ExprAssembler.getStaticMethod(MathClass, "pow",
			new Class[] { doubleClass, doubleClass });

	/*
	 * CfJspPage
	 */

	static final Method ddiv = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_div", new Class[] { doubleClass, doubleClass });

	/**
	 * Runtime helper signatures follow. Several share a name and differ only in parameter types,
	 * so the Class[] given to each lookup selects the overload the emitted call must match.
	 */
	static final Method idiv = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_idiv", new Class[] { intClass, intClass });
	static final Method imod = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_mod", new Class[] { intClass, intClass });
	static final Method concat = ExprAssembler.getInstanceMethod(StringClass,
			"concat", new Class[] { StringClass });
	static final Method append = ExprAssembler.getInstanceMethod(
			StringBufferClass, "append", new Class[] { StringClass });
	static final Method toString = ExprAssembler.getInstanceMethod(ObjectClass,
			"toString", new Class[] {});
	static final Method contains = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_contains", new Class[] { StringClass, StringClass });
	static final Method compare = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_compare", new Class[] { ObjectClass, ObjectClass });
	/**
	 * _get by String name serves non-leaf bare variables, while _autoscalarize serves leaf reads.
	 */
	static final Method get = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_get", new Class[] { StringClass });
	static final Method getVar = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_get", new Class[] { VariableClass });
	static final Method set = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_set", new Class[] { StringClass, ObjectClass });
	static final Method setVar = ExprAssembler.getInstanceMethod(VariableClass,
			"set", new Class[] { ObjectClass });
	static final Method setArrayVar = ExprAssembler.getInstanceMethod(
			VariableClass, "setArray", new Class[] { CFArrayClass });
	static final Method getScalar = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_autoscalarize", new Class[] { StringClass });
	static final Method getScalarIncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_autoscalarize", new Class[] { StringClass, intClass});
	static final Method getScalarVar = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_autoscalarize", new Class[] { VariableClass });
	static final Method getScalarVarIncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_autoscalarize", new Class[] { VariableClass, intClass});

	static final Method lhsResolveMap = ExprAssembler.getInstanceMethod(
			CfJspPageClass, "_LhsResolve", new Class[] { MapClass,
					StringArrayClass });
	static final Method lhsResolveString = ExprAssembler.getInstanceMethod(
			CfJspPageClass, "_LhsResolve", new Class[] { StringClass,
					StringArrayClass });
	static final Method lhsResolveVar = ExprAssembler.getInstanceMethod(
			CfJspPageClass, "_LhsResolve", new Class[] { VariableClass,
					StringArrayClass });

	static final Method resolveMap = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_resolve", new Class[] { MapClass, StringArrayClass });
	static final Method resolveMapScalar = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_resolveAndAutoscalarize", new Class[] { MapClass, StringArrayClass });
	static final Method resolveMapScalarIncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_resolveAndAutoscalarize", new Class[] { MapClass, StringArrayClass, intClass });
	static final Method resolveString = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_resolve", new Class[] { StringClass, StringArrayClass });
	static final Method resolveVar = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_resolve", new Class[] { VariableClass, StringArrayClass });
	static final Method resolveStringScalar = ExprAssembler.getInstanceMethod(
			CfJspPageClass, "_resolveAndAutoscalarize", new Class[] { StringClass,
					StringArrayClass });
	static final Method resolveStringScalarIncrDecr = ExprAssembler.getInstanceMethod(
			CfJspPageClass, "_resolveAndAutoscalarize", new Class[] { StringClass,
					StringArrayClass, intClass });
	static final Method resolveVarScalar = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_resolveAndAutoscalarize", new Class[] { VariableClass,
					StringArrayClass });
	static final Method resolveVarScalarIncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_resolveAndAutoscalarize", new Class[] { VariableClass,
					StringArrayClass, intClass });

	static final Method invokeMethod = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_invoke", new Class[] { ObjectClass, StringClass, ObjectArrayClass });

	static final Method invokeMethodNamed = ExprAssembler.getInstanceMethod(
			CfJspPageClass, "_invoke", new Class[] { ObjectClass, StringClass,
					MapClass });
	static final Method invokeUdf = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_invokeUDF", new Class[] { ObjectClass, StringClass, CFPageClass,
					ObjectArrayClass });
	static final Method invokeUdfNamed = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_invokeUDF", new Class[] { ObjectClass, StringClass, CFPageClass,
					MapClass });

	/**
	 * _arrayGetAt overloads: the first parameter is the stem (Object value, String name or
	 * Variable), the second is a single index Object or an Object[] path, and an optional int
	 * carries the incr/decr operator id. Only the single-index Object-stem forms are static.
	 */
	static final Method arrayGet1 = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { ObjectClass, ObjectClass });
	static final Method arrayGet1IncrDecr = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { ObjectClass, ObjectClass, intClass });
			
	static final Method arrayGetN = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { ObjectClass, ObjectArrayClass });
	static final Method arrayGetNIncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { ObjectClass, ObjectArrayClass, intClass });

	static final Method arrayGetString1 = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { StringClass, ObjectClass });
	static final Method arrayGetString1IncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { StringClass, ObjectClass, intClass });
	
	static final Method arrayGetStringN = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { StringClass, ObjectArrayClass });
	static final Method arrayGetStringNIncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { StringClass, ObjectArrayClass, intClass });

	static final Method arrayGetVar1 = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { VariableClass, ObjectClass });
	static final Method arrayGetVar1IncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { VariableClass, ObjectClass, intClass });

	static final Method arrayGetVarN = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { VariableClass, ObjectArrayClass });
	static final Method arrayGetVarNIncrDecr = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arrayGetAt", new Class[] { VariableClass, ObjectArrayClass, intClass });

	/**
	 * Fallback converter used by cast(Class, Class): it takes the boxed value and the target
	 * Class.
	 */
	static final Method cast = ExprAssembler.getStaticMethod(CastClass, "_cast",
			new Class[] { ObjectClass, ClassClass });

	static final Method arraySetString = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arraySetAt", new Class[] { StringClass, ObjectArrayClass,
					ObjectClass });
	/**
	 * Static, so struct and array literals and expression-stem assignments call it without pushing
	 * a page.
	 */
	static final Method arraySetObject = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_arraySetAt", new Class[] { ObjectClass, ObjectArrayClass,
					ObjectClass });
	/**
	 * Creates the empty struct that struct literals fill.
	 */
	static final Method structNew = ExprAssembler.getStaticMethod(CFPageClass,
			"StructNew", new Class[0]);
	static final Method arraySetVar = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_arraySetAt", new Class[] { VariableClass, ObjectArrayClass,
					ObjectClass });

	static final Method structSetString = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_structSetAt", new Class[] { StringClass, ObjectArrayClass,
					ObjectClass });
	static final Method structSetVar = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_structSetAt", new Class[] { VariableClass, ObjectArrayClass,
					ObjectClass });
	static final Method structSetObject = ExprAssembler.getInstanceMethod(CfJspPageClass,
			"_structSetAt", new Class[] { ObjectClass, ObjectArrayClass,
					ObjectClass });

	/**
	 * Called only after a null check of the page, see generateLineNo.
	 */
	static final Method setCurrentLineNo = ExprAssembler.getInstanceMethod(
			CfJspPageClass, "_setCurrentLineNo", new Class[] { intClass });

	//big decimal operations
	static final Method addBigDecimal = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_addBD", new Class[] { BigDecimalClass, BigDecimalClass });
	
	static final Method subtractBigDecimal = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_subtractBD", new Class[] { BigDecimalClass, BigDecimalClass });
	
	static final Method multiplyBigDecimal = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_multiplyBD", new Class[] { BigDecimalClass, BigDecimalClass });

	static final Method divideBigDecimal = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_divideBD", new Class[] { BigDecimalClass, BigDecimalClass });

	static final Method negateBigDecimal = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_negateBD", new Class[] { BigDecimalClass });

	static final Method powBigDecimal = ExprAssembler.getStaticMethod(CfJspPageClass,
			"_powBD", new Class[] { BigDecimalClass, BigDecimalClass });
	
	/*
	 * Constructors
	 */

	static final Constructor newStringBuffer = ExprAssembler.getConstructor(
			StringBufferClass, new Class[] { StringClass });

	/**
	 * Both arguments are Object[], so the String[] of names built in assembleFuncParams is
	 * accepted as the first.
	 */
	static final Constructor newArgumentCollection = ExprAssembler.getConstructor(
			ArgumentCollectionClass, new Class[] { ObjectArrayClass,
					ObjectArrayClass });

	static final Constructor newAttributeCollection = ExprAssembler.getConstructor(
			AttributeCollectionClass, new Class[] { ObjectArrayClass });

	/* 
	 ***************** Field Cache 
	 */
	
	static Class cfJspPageClassCache;
	/**
	 * Filled in during the static initializers above and read again only by those initializers.
	 */
	static Class cfPageClassCache;
	static Class castClassCache;
	static Class stringBufferClassCache;
	static Class attributeCollectionClassCache;
	static Class argumentCollectionClassCache;
	static Class objectClassCache;
	static Class variableClassCache;
	static Class cfArrayClassCache;
	static Class mathClassCache;
	static Class mapClassCache;
	static Class iteratorClassCache;
	static Class mapEntryClassCache;
	static Class stringArrayClassCache;
	static Class objectArrayClassCache;

	/**
	 * A missing class is rethrown as NoClassDefFoundError, which makes initialization of this
	 * class fail instead of leaving a null Class constant.
	 */
	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
