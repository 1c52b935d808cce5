/*
 * Translates CFML statement nodes into JVM bytecode, using the emit primitives inherited from
 * ExprAssembler. assembleStatement dispatches on each node's id to one emitter per construct:
 * output text, tags and tag bodies, cfscript control flow, loops, try/catch and switch. Emitters
 * return a label for the first instruction they emit, so callers can use it as a jump target.
 * Forward jumps for break, continue, finally and switch cases are recorded on the StatementNode
 * and patched once their target exists. The locals for the current writer, tag parent and value
 * live in shared fields, which createFactoredMethod and initSwitchTable swap while they emit into
 * another method and then restore.
 */
package coldfusion.compiler;

import coldfusion.tagext.validation.CFMLTagLibrary;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

/** <pre>
 * Generate code for statements
 * </pre>
 */

public class StmtAssembler extends ExprAssembler {
	/**
	 * Translation context that holds the per-switch lookup tables (getSwitchLookups) and hands out
	 * case indexes (registerCase).
	 */
	NeoTranslationContext tc;
	/**
	 * Local that holds the JspWriter the generated code writes to. Inside a body tag it is
	 * reassigned from _pushBody and restored from _popBody, and factored methods point it at their
	 * "out" parameter.
	 */
	Object outVar;
	/**
	 * Fallback tag-parent local returned by tagParentVar when no enclosing tag variable is found;
	 * factored methods point it at their own parent parameter.
	 */
	Object parentVar;

	// lazily loaded class references
	static Class WriterClassCache;
	static Class JspWriterClassCache;
	static Class TagClassCache;
	static Class ModuleTagClassCache;
	static Class CustomTagClassCache;
	static Class ImportedTagClassCache;
	static Class TryCatchFinallyClassCache;
	static Class BodyTagClassCache;
	static Class IterationTagClassCache;
	static Class VariableScopeClassCache;
	static Class LocalScopeClassCache;
	static Class UDFMethodClassCache;
	static Class NeoExceptionClassCache;
	static Class ExceptionClassCache;
	static Class AbortExceptionClassCache;
	static Class SetClassCache;
	static Class FastHashtableClassCache;
	static Class PageContextClassCache;
	static Class NeoPageContextClassCache;
	static Class StringTokenizerClassCache;
	static Class SwitchTableClassCache;
	static Class TransientVariableHolderClassCache;
	static Class DateClassCache;
	static Class GenericTagClassCache;
	static Class ListClassCache;
	static Class QueryLoopClassCache;
	static Class mailTagClassCache;
	static Class FunctionGeneratorTagClassCache;
	static Class objectClassCache;

	/**
	 * Each constant reads its cache field first, but the cache fields have no initializer and are
	 * still null while the class initializes. So each one resolves through classForName, and a
	 * missing class fails initialization with NoClassDefFoundError.
	 */
	final static Class WriterClass = WriterClassCache != null ? WriterClassCache : (WriterClassCache = classForName("java.io.Writer"));
	final static Class JspWriterClass = JspWriterClassCache != null ? JspWriterClassCache : (JspWriterClassCache = classForName("javax.servlet.jsp.JspWriter"));
	final static Class TagClass = TagClassCache != null ? TagClassCache : (TagClassCache = classForName("javax.servlet.jsp.tagext.Tag"));
	final static Class ModuleTagClass = ModuleTagClassCache != null ? ModuleTagClassCache : (ModuleTagClassCache = classForName("coldfusion.tagext.lang.ModuleTag"));
	final static Class CustomTagClass = CustomTagClassCache != null ? CustomTagClassCache : (CustomTagClassCache = classForName("coldfusion.tagext.lang.CustomTag"));
	final static Class ImportedTagClass = ImportedTagClassCache != null ? ImportedTagClassCache : (ImportedTagClassCache = classForName("coldfusion.tagext.lang.ImportedTag"));
	final static Class TryCatchFinallyClass = TryCatchFinallyClassCache != null ? TryCatchFinallyClassCache : (TryCatchFinallyClassCache = classForName("javax.servlet.jsp.tagext.TryCatchFinally"));
	final static Class BodyTagClass = BodyTagClassCache != null ? BodyTagClassCache : (BodyTagClassCache = classForName("javax.servlet.jsp.tagext.BodyTag"));
	final static Class IterationTagClass = IterationTagClassCache != null ? IterationTagClassCache : (IterationTagClassCache = classForName("javax.servlet.jsp.tagext.IterationTag"));
	
	final static Class VariableScopeClass = VariableScopeClassCache != null ? VariableScopeClassCache : (VariableScopeClassCache = classForName("coldfusion.runtime.VariableScope"));
	final static Class LocalScopeClass = LocalScopeClassCache != null ? LocalScopeClassCache : (LocalScopeClassCache = classForName("coldfusion.runtime.LocalScope"));
	final static Class UDFMethodClass = UDFMethodClassCache != null ? UDFMethodClassCache : (UDFMethodClassCache = classForName("coldfusion.runtime.UDFMethod"));

	final static Class NeoExceptionClass = NeoExceptionClassCache != null ? NeoExceptionClassCache : (NeoExceptionClassCache = classForName("coldfusion.runtime.NeoException"));
	final static Class ExceptionClass = ExceptionClassCache != null ? ExceptionClassCache : (ExceptionClassCache = classForName("java.lang.Exception"));
	final static Class AbortExceptionClass = AbortExceptionClassCache != null ? AbortExceptionClassCache : (AbortExceptionClassCache = classForName("coldfusion.runtime.AbortException"));
	final static Class SetClass = SetClassCache != null ? SetClassCache : (SetClassCache = classForName("java.util.Set"));
	final static Class FastHashtableClass = FastHashtableClassCache != null ? FastHashtableClassCache : (FastHashtableClassCache = classForName("coldfusion.util.FastHashtable"));
	final static Class PageContextClass = PageContextClassCache != null ? PageContextClassCache : (PageContextClassCache = classForName("javax.servlet.jsp.PageContext"));
	final static Class NeoPageContextClass = NeoPageContextClassCache != null ? NeoPageContextClassCache : (NeoPageContextClassCache = classForName("coldfusion.runtime.NeoPageContext"));
	final static Class StringTokenizerClass = StringTokenizerClassCache != null ? StringTokenizerClassCache : (StringTokenizerClassCache = classForName("java.util.StringTokenizer"));
	final static Class SwitchTableClass = SwitchTableClassCache != null ? SwitchTableClassCache : (SwitchTableClassCache = classForName("coldfusion.runtime.SwitchTable"));
	final static Class TransientVariableHolderClass = TransientVariableHolderClassCache != null ? TransientVariableHolderClassCache : (TransientVariableHolderClassCache = classForName("coldfusion.runtime.TransientVariableHolder"));
	final static Class DateClass = DateClassCache != null ? DateClassCache : (DateClassCache = classForName("java.util.Date"));
	final static Class GenericTagClass = GenericTagClassCache != null ? GenericTagClassCache : (GenericTagClassCache = classForName("coldfusion.tagext.GenericTag"));
	final static Class ListClass = ListClassCache != null ? ListClassCache : (ListClassCache = classForName("java.util.List"));

	/**
	 * Reflected runtime members that the generated code calls. Each argument list here must match
	 * the order in which the emitters push values before invoke or invokeVoid.
	 */
	private final static Method writeSpace = getInstanceMethod(CfJspPageClass, "_whitespace", new Class[] { WriterClass,StringClass });
	private final static Method write = getInstanceMethod(WriterClass, "write", new Class[] { StringClass });
	private final static Method keySet = getInstanceMethod(MapClass, "keySet", new Class[0]);
	private final static Method entrySet = getInstanceMethod(MapClass, "entrySet", new Class[0]);
	private final static Method getKey = getInstanceMethod(MapEntryClass, "getKey", new Class[0]);
	private final static Method iterator = getInstanceMethod(SetClass, "iterator", new Class[0]);
	private final static Method hasNext = getInstanceMethod(IteratorClass, "hasNext", new Class[0]);
	private final static Method getNext = getInstanceMethod(IteratorClass, "next", new Class[0]);
	private final static Method size = getInstanceMethod(ListClass, "size", new Class[0]);
	private final static Method getAt = getInstanceMethod(ListClass, "get", new Class[] {intClass });
	private final static Method prepareCondition = getStaticMethod(CFPageClass, "prepareCondition", new Class[] { StringClass });
	private final static Method evaluateCondition = getInstanceMethod(CFPageClass, "evaluateCondition", new Class[] { ObjectClass });
	private final static Method checkRequestTimeout = getStaticMethod(CfJspPageClass, "checkRequestTimeout", new Class[] { StringClass });
	private final static Method unwrap = getStaticMethod(NeoExceptionClass, "unwrap", new Class[] { ThrowableClass });
	private final static Method findThrowableTarget = getStaticMethod(NeoExceptionClass, "findThrowableTarget", new Class[] { ThrowableClass, StringArrayClass });
	private final static Method caseValue = getStaticMethod(CfJspPageClass, "__caseValue", new Class[] { FastHashtableClass, ObjectClass });
	private final static Method initTag = getInstanceMethod(CfJspPageClass, "_initTag", new Class[] { ClassClass, intClass, TagClass });
	private final static Method importedTagSetName = getInstanceMethod(ImportedTagClass, "setName", new Class[] { StringClass, StringClass, StringClass, booleanClass });
	private final static Method customTagSetName = getInstanceMethod(CustomTagClass, "setName", new Class[] { StringClass, StringClass });
	/**
	 * The QueryLoop and MailTag classes are resolved inline through their cache fields rather than
	 * through a named class constant.
	 */
	private final static Method setDeferattributeprocessing = getInstanceMethod(QueryLoopClassCache != null ? QueryLoopClassCache : (QueryLoopClassCache = classForName("coldfusion.tagext.QueryLoop")), "setDeferattributeprocessing", new Class[] { booleanClass });
	private final static Method processAttributes = getInstanceMethod(mailTagClassCache != null ? mailTagClassCache : (mailTagClassCache = classForName("coldfusion.tagext.net.MailTag")), "processAttributes", new Class[0]);
	private final static Method validateTagAttrConfiguration = getStaticMethod(CfJspPageClass, "_validateTagAttrConfiguration", new Class[] { StringClass, StringClass, StringClass });
	private final static Method hasEndTag = getInstanceMethod(ModuleTagClass, "hasEndTag", new Class[] { booleanClass });
	/**
	 * The declaring class of this method is also what cftag tests to decide which tags receive the
	 * hasEndTag call.
	 */
	private final static Method cacheHasEndTag = getInstanceMethod(classForName("coldfusion.tagext.io.cache.CacheTag"), "hasEndTag", new Class[] { booleanClass });
	private final static Method emptyTag = getStaticMethod(CfJspPageClass, "_emptyTag", new Class[] { TagClass });
	private final static Method emptyTcfTag = getStaticMethod(CfJspPageClass, "_emptyTcfTag", new Class[] { TagClass });
	private final static Method pushBody = getInstanceMethod(CfJspPageClass, "_pushBody", new Class[] { BodyTagClass, intClass, JspWriterClass });
	private final static Method popBody = getInstanceMethod(CfJspPageClass, "_popBody", new Class[] { intClass, JspWriterClass });
	private final static Method setVariable = getInstanceMethod(CFPageClass, "SetVariable", new Class[] { StringClass, ObjectClass });
	private final static Method checkCondition = getStaticMethod(CfJspPageClass, "_checkCondition", new Class[] { doubleClass, doubleClass, doubleClass });
	private final static Method hasMoreTokens = getInstanceMethod(StringTokenizerClass, "hasMoreTokens", new Class[0]);
	private final static Method nextToken = getInstanceMethod(StringTokenizerClass, "nextToken", new Class[0]);
	private final static Method addDoubleCase = getInstanceMethod(SwitchTableClass, "addDoubleCase", new Class[] { doubleClass, intClass });
	private final static Method addStringCase = getInstanceMethod(SwitchTableClass, "addStringCase", new Class[] { StringClass, intClass });
	private final static Method addDateCase = getInstanceMethod(SwitchTableClass, "addDateCase", new Class[] { (DateClass != null ? DateClass : (DateClassCache = classForName("java.util.Date"))), intClass });
	private final static Method tvhBind = getInstanceMethod(TransientVariableHolderClass, "bind", new Class[] { StringClass,ObjectClass });
	private final static Method tvhUnbind = getInstanceMethod(TransientVariableHolderClass, "unbind", new Class[0]);
	private final static Method validatingMap = getStaticMethod(CfJspPageClass, "_validatingMap", new Class[] { ObjectClass });
	private final static Method escapeSingleQuotes = getStaticMethod(CfJspPageClass, "_escapeSingleQuotes", new Class[] { StringClass });
	private final static Method setArguments = getInstanceMethod(GenericTagClass,"_setArguments", new Class[] {StringClass,ObjectClass, booleanClass});
	private final static Method setExplicitAttrInAttrColl = getInstanceMethod(GenericTagClass, "_setExplicitAttrInAttrColl", new Class[] { StringClass, ObjectClass });
	private final static Method bindPageVariable = getDeclaredMethod(CfJspPageClass, "bindPageVariable", new Class[] { StringClass, LocalScopeClass });

	final static Method getOut = getInstanceMethod(PageContextClass, "getOut", new Class[0]);
	final static Method getMetaData = getInstanceMethod(UDFMethodClass, "getMetadata", new Class[0]);

	/**
	 * Constructors are invoked with invokespecial after newinstance has pushed the new object,
	 * followed by the constructor arguments.
	 */
	final static Constructor newTransientVariableHolder = getConstructor(TransientVariableHolderClass,new Class[] { NeoPageContextClass });
	final static Constructor newAttributeCollectionMap = getConstructor(AttributeCollectionClass, new Class[] {ObjectArrayClass, MapClass });
	final static Constructor newStringTokenizer = getConstructor(StringTokenizerClass, new Class[] { StringClass, StringClass });	
	final static Constructor newSwitchTable = getConstructor(SwitchTableClass, new Class[0]);

	/**
	 * Read in cftry to pass the page's context to the TransientVariableHolder constructor.
	 */
	final static Field pageContext = getInstanceField(CfJspPageClass, "pageContext");
	final static Field pageParent = getInstanceField(CfJspPageClass, "parent");
	/**
	 * Maps an attribute's Java type to the matching _validateTagAttrValue overload; the overload's
	 * third parameter type tells callers what to cast the value to before the call.
	 */
	private final static HashMap attrValidators = new HashMap(10);
	static {
		// float shares the double validator, and long, short, byte and char share the int
		// validator, so the validated value is cast back to the narrower attribute type
		// afterwards.
		attrValidators.put(booleanClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,booleanClass } ) );
		attrValidators.put(doubleClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,doubleClass } ) );
		attrValidators.put(floatClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,doubleClass } ) );
		attrValidators.put(longClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,intClass } ) );
		attrValidators.put(intClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,intClass } ) );
		attrValidators.put(shortClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,intClass } ) );
		attrValidators.put(byteClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,intClass } ) );
		attrValidators.put(charClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,intClass } ) );
		attrValidators.put(DateClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,DateClass } ) );
		attrValidators.put(StringClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,StringClass } ) );
		attrValidators.put(ObjectClass, getStaticMethod(CfJspPageClass, "_validateTagAttrValue", new Class[] { StringClass,StringClass,ObjectClass } ) );
	}
 
	/**
	 * Falls back to the Object validator for any type without an entry, such as a Map attribute.
	 */
	private static Method attrValidator(Class type) {
		Method m = (Method)attrValidators.get(type);
		if (m == null) return (Method)attrValidators.get(ObjectClass);
		return m;
	}

	/**
	 * Returns the label of the first statement so callers can jump to the block. An empty or null
	 * block returns a label at the current position, so callers still get a usable target.
	 */
	Object block(Node[] nodes) {
		if (nodes == null || nodes.length == 0)
			return label();
		Object label = assembleStatement(nodes[0]);
		for (int i=1; i<nodes.length; i++) {
			assembleStatement(nodes[i]);
		}
		return label;
	}
	
	/**
	 * Emits one statement and then attaches the node's source line to the statement's first
	 * instruction. Text nodes get no line entry, and neither does a node whose line is zero or
	 * negative.
	 */
	Object assembleStatement(Node node) {
		Object o;
		switch (node.id) {
			case 0: o = pcdata ((ASTpcdata)node); break;
			case 1: o = cftag ((TagNode)node); break;

			// cfscript statements carry a sub-type, and each sub-type reads its parts by name
			// ("LVAL"/"RVAL", "EXPR", and so on). An expression statement is cast to void so that
			// its value is discarded.
			case 3: {
				ASTcfscriptStatement cfscript = (ASTcfscriptStatement)node;
				switch (cfscript.getStatementType()) {
					case ASTcfscriptStatement.IF: o = cfif (cfscript); break;
					case ASTcfscriptStatement.ASSIGNMENT: o = assignStatement (cfscript.getExpression("LVAL"),cfscript.getExpression("RVAL")); break;
					case ASTcfscriptStatement.EXPRESSION: o = cast (cfscript.getExpression("EXPR"), voidClass); break;
					case ASTcfscriptStatement.FOR: o = cffor (cfscript); break;
					case ASTcfscriptStatement.WHILE: o = cfwhile (cfscript); break;
					case ASTcfscriptStatement.DO: o = cfdowhile (cfscript); break;
					case ASTcfscriptStatement.CONTINUE: o = cfcontinue (cfscript); break;
					case ASTcfscriptStatement.STRUCT_LOOP: o = cfforin (cfscript); break;
					default: throw new CompilerInternalException (cfscript);
				}
				break;
			}

			// A plain block: breaks and continues that target this node both land just past its
			// last statement.
			case 4: {
				o = block(node.children);
				Object end = label();
				patchBreaks((StatementNode)node, end);
				patchContinues((StatementNode)node, end);
				break;
			}

			case 8: o = cfoutputExpr (node); break;
			// A break jumps to its enclosing statement after running any finally blocks between
			// the break and that statement.
			case 9: {
				StatementNode cfbreak = (StatementNode)node;
				o = cfbreak (cfbreak.getEnclosingStatement(),cfbreak);
				break;
			}
			case 5: o = cfreturn ((StatementNode)node); break;
			case 10: o = cfloop ((ASTcfloop)node); break;
			case 11: o = cftry ((ASTcftry)node); break;
			case 13: o = cfrethrow ((ASTcfrethrow)node); break;
			case 14: o = cfswitch ((ASTcfswitch)node); break;
			case 15: o = cfcase ((ASTcfcase)node); break;

			// Emits nothing but still yields a label, so the node can take a line number.
			case 19: o = label(); break;

			case FactoredNodeAggregation.ID: o = factoredNode ((FactoredNodeAggregation)node); break;
			case TagBodyNode.ID: o = cftagbody ((TagBodyNode)node); break;
			default:
				throw new CompilerInternalException(new StringBuffer().append("unsupported statement: ").append(node.getClass()).toString());
		}
		if (node instanceof ASTpcdata == false) {
			int lineNum = node.getLine();
			if (lineNum > 0) {
				addLineNumber(o,node.getLine());
			}
		}
		return o;
	}

	/**
	 * Pushes the writer, evaluates the single child expression onto the stack, and calls
	 * Writer.write(String) with that value.
	 */
	private Object cfoutputExpr(Node node) {
		Object label = load(outVar);
		ExprNode eval = (ExprNode)node.children[0];
		assembleExpr(eval);
		invokeVoid(write);
		return label;
	}

	/**
	 * When a leaf variable reference is converted to String and the node is flagged for it, the
	 * converted value is passed through _escapeSingleQuotes on the stack.
	 */
	Object cast(ExprNode node, Class to) {
		Object label = super.cast(node,to);
		if (to == StringClass && node instanceof VariableReference) {
			VariableReference ref = (VariableReference)node;
			if (ref.isLeafReference && node.isEscapeSingleQuotes()) {
				invoke(escapeSingleQuotes);
			}
		}
		return label;
	}

	/**
	 * Calls the separately generated method with (page, tag parent, out) and tests the returned
	 * reference against null. A non-null result lets execution continue; null means an early
	 * return inside the factored code, so the caller also returns null through doReturn.
	 */
	protected Object factoredNode(FactoredNodeAggregation factor) {
		Object method = createFactoredMethod (factor);
		Object label = load(pageVar);
		load(tagParentVar(factor));
		load(outVar);
		invokespecial(method);
		Object jmp = ifacmpne(null,null);
		aconst(null);
		doReturn(factor);
		setTarget(jmp, label());
		return label;
	}
	/**
	 * Builds a new method that takes (Tag parent, JspWriter out) and returns Object, and emits the
	 * factored children into it. The current method and the valueVar, parentVar and outVar locals
	 * are saved first, because the body must resolve locals in the new method. They are restored
	 * afterwards so that emission continues in the caller.
	 */
	protected Object createFactoredMethod(FactoredNodeAggregation factor) {
		String parentVarName = factor.getParentVar();

		Object method = startMethod (factor.callSite, new Class[] { TagClass, JspWriterClass }, new String[] { parentVarName, "out" }, ObjectClass, 2);
		String oldMethod = setMethod(factor.callSite);
		Object oldValueVar = valueVar;
		Object oldParentVar = parentVar;
		Object oldOutVar = outVar;

		// Each factored method needs its own "value" scratch local and its own bindings for the
		// parent and writer parameters.
		valueVar = createLocal(ObjectClass, "value");
		parentVar = findLocal(parentVarName);
		outVar = findLocal("out");

		// When the body finishes normally it returns the page object. The call site reads this
		// non-null result as "continue", as opposed to the null returned by early exits.
		block (factor.children);
		load (pageVar);
		areturn();

		setMethod (oldMethod);
		valueVar = oldValueVar;
		parentVar = oldParentVar;
		outVar = oldOutVar;

		return method;
	}

	private Object cfreturn(StatementNode node) {
     	ExprNode rvalExpr = (ExprNode)node.getNamedAttribute("RVAL");
		Object label = assembleExpr(rvalExpr);
		doReturn(node);
		return label;
	}
	/**
	 * Walks up from origin, noting whether any node has a finally block, and stops at the first
	 * function definition, start node or factored aggregation above origin. When a finally block
	 * exists, the return value already on the stack is parked in a temp local, each finally is
	 * entered by jsr through doFinally, and the value is reloaded and returned. If no boundary is
	 * found, target ends as null.
	 */
	protected void doReturn(StatementNode origin) {
		boolean hasFinally = false;
		StatementNode target = origin;
		do {
			if (target.hasFinally) hasFinally = true;
			// origin itself is never treated as the boundary, so a return emitted for a factored
			// node or function node looks past that node to its ancestors.
			if ((target instanceof ASTfunctionDefinition || target instanceof ASTstart || target instanceof FactoredNodeAggregation) && !origin.equals(target)) break;
			target = (StatementNode)target.jjtGetParent();
		} while (target != null);
		if (hasFinally) {
			Object tempVar = createLocal(ObjectClass);
			store (tempVar);
			doFinally (target, origin);
			load (tempVar);
			areturn();
		} else {
			areturn();
		}
	}
	
	/**
	 * Climbs the ancestors up to the enclosing function definition. The nearest TagNode with a tag
	 * variable supplies the parent local; reaching a factored aggregation, or running out of
	 * ancestors, yields parentVar, which inside a factored method is its parent parameter.
	 */
	protected Object tagParentVar(Node node) {
		Node enclosingFunction = node.getFunctionDef();
		Node n = node.jjtGetParent();
		while (n != enclosingFunction && n != null) {
			if (n instanceof TagNode && ((TagNode) n).getTagVar() != null)
				return findLocal(((TagNode) n).getTagVar());
			if (n instanceof FactoredNodeAggregation) return parentVar;
			n = n.jjtGetParent();
		}
		return parentVar;
	}
	/**
	 * CFTAG: 1. push page, tag class, tag slot and tag parent (the enclosing
	 * tag's variable, or else 'parent') onto stack 2. invoke '_initTag' and
	 * cast the result to the tag class 3. store tag 4. defer those attributes
	 * whose runtime values depend upon the configuration, or else emit the
	 * switch attr check 5. set attributes 6. set attribute collection
	 * 7. for modular tags and cfcache, set hasEndTag 8. if the tag has a body, emit
	 * doStartTag, the child elements and doEndTag 9. otherwise, invoke
	 * '_emptyTag'
	 */
	 
	private Object cftag(TagNode cftag) {
		boolean isAttrCollStructPresent = false;
		Class tagClass = cftag.tagClass;
		// The tag local is named after cftag.tagVar, so cftagbody and tagParentVar can find it
		// again by name.
		Object tagVar = createLocal (tagClass,cftag.tagVar);
		Object initLabel = load(pageVar);
		aconst(tagClass);
		iconst(cftag.slot);
		load (tagParentVar(cftag));		
		invoke(initTag);
		// _initTag returns a Tag, so the result is downcast to the concrete tag class before it is
		// stored.
		cast(initTag.getReturnType(), tagClass);
		store(tagVar);
		
		if (GenericTagClass.isAssignableFrom(tagClass)) {
			generateLineNo(cftag.getLine());
		}
		
		// A non-null map means some attribute values are resolved later in cftagbody. The tag is
		// told to defer attribute processing, and the switch-attribute check moves there too,
		// after those setters have run.
		Map distributedAttributes = cftag.distributeAttributes();
		if (distributedAttributes != null) {
			load(tagVar);
			zconst(true);
			invokeVoid(setDeferattributeprocessing);
		} else {
			emitSwitchAttrValidation(cftag);
		}
		// Decides whether explicit attributes are also copied into the tag's attribute collection
		// (see setExplicitAttrInAttrColl) and whether the attributecollection value goes through
		// _setArguments.
		isAttrCollStructPresent = isAttributeCollectionGeneric(cftag);
		Vector coll =setAttributes(cftag, tagVar,isAttrCollStructPresent);	
		ExprNode valNode = cftag.getAttrNode("attributecollection");
		// Validation is requested for the attributecollection argument unless the tag is
		// distributed; the distributed path in cftagbody passes true itself.
		if(valNode != null && isAttrCollStructPresent) {
			setArguments(cftag, valNode, "attributecollection", tagVar, !cftag.isDistributedTag());
		}
		setAttributeCollection(cftag, coll, tagVar);
	
		// Module tags receive true when the tag has an end tag or is written self-closed; the
		// cache tag only receives hasEndTag().
		if (ModuleTagClass.isAssignableFrom(tagClass)) {
			load(tagVar);
			zconst(cftag.hasEndTag() || cftag.isEmpty());
			invokeVoid(hasEndTag);
		}
		if (cacheHasEndTag.getDeclaringClass().isAssignableFrom(tagClass)) {
			load(tagVar);
			zconst(cftag.hasEndTag());
			invokeVoid(cacheHasEndTag);
		}
		
		boolean isTryCatchFinally = TryCatchFinallyClass.isAssignableFrom(tagClass);
		
		// The && binds tighter than ||, so the body path is taken either when the tag has an end
		// tag, or when it is self-closed and its body content is not "EMPTY". Every other tag goes
		// through _emptyTag.
		if (!"EMPTY".equals(cftag.tagInfo.getBodyContent()) && cftag.isEmpty() || cftag.hasEndTag()) {
			
			if (isTryCatchFinally) {
				cftag.hasFinally = true;
			}
			
			// The mode local is named "mode" plus the tag count; cftagbody looks it up by that
			// name to pass it to _pushBody and _popBody.
			Object modeVar = createLocal(intClass, new StringBuffer().append("mode").append(cftag.tagCount).toString());
			Object tryLabel = load (tagVar);
			invoke(getInstanceMethod(tagClass,"doStartTag",new Class[0]));
			// doStartTag's result is used twice: one copy is kept in the mode local, and the other
			// is compared with 0. A result of 0 jumps past the children, straight to doEndTag.
			dup();
			store(modeVar);
			Object startIf = ificmpeq(0,null);
			
			//If it is a function node, pass the function name to the tag before assembling the children
			if((FunctionGeneratorTagClassCache != null ? FunctionGeneratorTagClassCache : (FunctionGeneratorTagClassCache = classForName("coldfusion.tagext.FunctionGeneratorTag"))).isAssignableFrom(cftag.tagClass)) {
		    	// A function-generating tag's first child is the function definition, either
		    	// directly or as the first child of a factored aggregation. Only the function name
		    	// is handed to the tag, and the children are then cleared so that block emits
		    	// nothing for them.
		    	if(cftag.children != null) {
					Node cftagChild = cftag.children[0];
					ASTfunctionDefinition func;
					if (cftagChild instanceof FactoredNodeAggregation) {
						func = (ASTfunctionDefinition)((FactoredNodeAggregation) cftagChild).children[0];
					} else {
						func = (ASTfunctionDefinition) cftagChild;
					}
					String funcName = func.getNameToken().image;
					load(tagVar);
					aconst(funcName); 
	            	invokeVoid(getInstanceMethod(tagClass, "setFunctionName", new Class[] {StringClass}));
	            	cftag.children = new Node[0];
		    	}
			}
			block(cftag.children);
			
			// The skip-body jump from doStartTag lands here, just before doEndTag.
			setTarget(startIf, label());
			
			load(tagVar);
			invoke(getInstanceMethod(tagClass,"doEndTag",new Class[0]));
			// Compares doEndTag's result with 5: any other value jumps past, while 5 makes the
			// enclosing method return null through doReturn, running any finally blocks on the
			// way.
			Object endIf = ificmpne(5,null);
			aconst(null);
			doReturn(cftag);
			setTarget(endIf,label());					
			
			// The tag's own try/catch/finally is emitted as bytecode. The normal path breaks to
			// the end after running the finally, a Throwable handler calls doCatch, and a
			// catch-all handler enters the finally by jsr and then rethrows.
			if (isTryCatchFinally) {
				Object endLabel = cfbreak(cftag,cftag);
				// The Throwable handler covers the code from the tag's initial load of doStartTag
				// up to the break emitted just before it.
				Object catchExVar = startCatch (tryLabel, endLabel, ThrowableClass);
				load(tagVar);
				load(catchExVar);
				invokeVoid(getInstanceMethod(tagClass,"doCatch",new Class[] { ThrowableClass }));
				endLabel = cfbreak(cftag,cftag);
				Object finallyExVar = startCatch (tryLabel,endLabel, null);
				
				//JSR to the finally block
				cftag.addFinally(jsr(null));
				
				// The catch-all handler keeps the caught exception, enters the finally subroutine,
				// and rethrows the exception when the subroutine returns.
				load (finallyExVar);
				athrow(); //rethrow the exception
				// The finally subroutine begins by storing its return address; this store is the
				// label that every recorded jsr is patched to.
				Object returnAddr = createLocal(ObjectClass);
				Object finallyLabel = store(returnAddr);
				
				//Now the actual finally block
				load(tagVar);
				invokeVoid(getInstanceMethod(tagClass,"doFinally",new Class[0]));
				
				//return to the point we came from
				ret(returnAddr);
				// Every jsr recorded on this tag, from breaks, returns and the handlers above, now
				// targets the finally subroutine.
				patchFinally (cftag,finallyLabel);
			}
		} else {
			load (tagVar);
			// Tags that implement TryCatchFinally use _emptyTcfTag. A zero result jumps on; a
			// non-zero result returns null from the method.
			invoke((isTryCatchFinally) ? emptyTcfTag : emptyTag);
			Object emptyIf = ifeq(null);
			aconst (null);
			doReturn(cftag);
			setTarget(emptyIf, label());
		}
		
		patchBreaks (cftag,label());
		return initLabel;
	}

	/**
	 * Emits the body of the parent tag. It relies on the tag local and the mode local that cftag
	 * has already created, and finds them by name, so cftag must be emitted first.
	 */
	private Object cftagbody (TagBodyNode tagbody) {
		Object label = label ();

		TagNode cftag = (TagNode)tagbody.jjtGetParent();
		boolean isAttrCollStructPresent = isAttributeCollectionGeneric(cftag);
		Class tagClass = cftag.tagClass;
		boolean isBodyTag = BodyTagClass.isAssignableFrom(tagClass);
		boolean isIterationTag = isBodyTag | IterationTagClass.isAssignableFrom(tagClass);

		Object tagVar = findLocal(cftag.tagVar);
		Object modeVar = findLocal(new StringBuffer().append("mode").append(cftag.tagCount).toString());

		Map distributedAttributes = cftag.distributeAttributes();

		// For body tags, the writer local is swapped for the one _pushBody returns. Marking the
		// body node as having a finally block makes every exit path restore the writer through
		// _popBody.
		if (isBodyTag) {
			tagbody.hasFinally = true;
			/*
			out = _pushBody ((BodyTag) tag,mode,out);
			*/
			load(pageVar);
			load(tagVar);
			load(modeVar);
			load(outVar);
			invoke(pushBody);
			store(outVar);
		}
		
		// The doAfterBody loop jumps back here, so deferred attribute setting and validation are
		// repeated on each pass along with the body.
		Object bodyLabel = label();
		
		// Deferred attributes are set through their setters now, the attributecollection argument
		// is passed with validation on, processAttributes runs on the tag, and then the
		// switch-attribute check is emitted.
		if (distributedAttributes != null) {
			emitDistributedAttributes (cftag, distributedAttributes, tagVar, isAttrCollStructPresent);
			ExprNode valNode = cftag.getAttrNode("attributecollection");	
			if(valNode != null && isAttrCollStructPresent) {
				setArguments(cftag, valNode, "attributecollection", tagVar, true);
			}
			load(tagVar);
			
			invokeVoid(processAttributes);
			emitSwitchAttrValidation(cftag);
		}
		// Children are emitted only when the tag has an end tag; a self-closed tag still runs the
		// iteration and body-tag logic around an empty body.
		if (cftag.hasEndTag()) {
			block (tagbody.children);
		}
		
		// For iteration or body tags, a non-zero result from doAfterBody loops back to the start
		// of the body.
		if (isIterationTag) {
			load(tagVar);
			invoke(getInstanceMethod(tagClass,"doAfterBody", new Class[0]));
			ificmpne(0, bodyLabel);
		}

		// The finally block spans from the body's first label to the normal-exit break. Its
		// subroutine calls _popBody with the mode and the current writer, and stores the result
		// back into the writer local.
		if (isBodyTag) {
			Object endLabel = cfbreak(tagbody,tagbody);
			Object finallyEx = startCatch (label,endLabel,null);
			//jsr to the finally block
			tagbody.addFinally(jsr(null));
			load (finallyEx);
			athrow(); //rethrow exception
			Object retAddr = createLocal(ObjectClass);
			Object finallyStart = store(retAddr);

			//this is the start of the actual finally block
			/*
			out = _popBody (mode,out);
			return;
			*/
			load(pageVar);
			load(modeVar);
			load(outVar);
			invoke(popBody);
			store(outVar);
		
			ret (retAddr);
			patchFinally (tagbody,finallyStart);
		}
		patchBreaks (tagbody,label());
		return label;
	}

	/**
	 * Names template-backed tags, then handles each attribute except attributecollection. Tags
	 * without template info get a direct setter call. Attributes with no setter, and attributes of
	 * template-backed tags, are collected instead into a Vector of alternating name and value
	 * entries for the attribute collection. The method returns null when nothing was collected.
	 */
	private Vector setAttributes(TagNode cftag, Object tagVar,boolean isAttrCollStructPresent) {
		if (cftag.templateInfo != null) {
			TagLibraryInfo lib = cftag.templateInfo.getTagLibrary();
			// Imported tags also receive the prefix and whether the tag name is a CF tag; other
			// template-backed tags receive only the tag name and the library URI, or null when
			// there is no library.
			if (cftag.tagClass == ImportedTagClass) {
				load(tagVar);
				aconst(cftag.templateInfo.getTagName());
				aconst(lib == null ? null : lib.getURI());
				aconst(cftag.getPrefix());
				aconst(CFMLTagLibrary.isCFTag(cftag.getTagName()) ? Boolean.TRUE : Boolean.FALSE);
				invokeVoid(importedTagSetName);
			} else {
				load(tagVar);
				aconst(cftag.templateInfo.getTagName());
				aconst(lib == null ? null : lib.getURI());
				invokeVoid(customTagSetName);
			}
		}
		Vector coll = null;
		Enumeration e = cftag.getAttrNames();
		while (e.hasMoreElements()) {
			String attrName = (String) e.nextElement();
			if (attrName.equalsIgnoreCase("attributecollection") || attrName.equalsIgnoreCase("ATTRIBUTECOLLECTION")) {
				continue;
			}

			ExprNode valNode = cftag.getAttrNode(attrName,  "true");
			TagAttributeNotFoundException notFoundEx = null;
			// tags without template info: call the attribute setter directly
			boolean didSet = false;
			// A setter that is not found is not fatal yet: the exception is kept so it can be
			// rethrown if the tag also does not accept an attribute collection.
			if (cftag.templateInfo == null) {
				try {
					emitSetter (cftag, valNode, attrName, tagVar, isAttrCollStructPresent);
					didSet = true;
				} catch (TagAttributeNotFoundException ex) {
					notFoundEx = ex;
				}
			}
			if (!didSet) {
				String tagName = new StringBuffer().append("cf").append( (cftag.templateInfo == null ? null : cftag.templateInfo.getTagName()) ).toString();
				Object localAttributeValue = null; // local variable used to store the ExprNode/ValNode based on the scenario.		

				// For an imported CF tag, a non-static value is validated through the Object
				// validator and its result dropped. The validated value is first saved in a new
				// local, and that local, rather than the expression node, is what goes into the
				// collection.
				if (CFMLTagLibrary.isCFTag(tagName) && cftag.tagClass == ImportedTagClass && !(valNode instanceof StaticFieldReference)) {

					Method validator = attrValidator(objectClassCache != null ? objectClassCache : (objectClassCache = classForName("java.lang.Object")));
					cast (valNode,validator.getParameterTypes()[2]);
					localAttributeValue = createLocal(validator.getParameterTypes()[2]); // create local variable for the attribute
					store(localAttributeValue); // store the cast attribute value in the local variable.	

					aconst(cftag.getTagName());
					aconst(attrName);

					load(localAttributeValue); // load the ExprNode value on the stack
					invoke(validator);
					pop(validator.getReturnType()); // discard the return value of the static method
				}
				try {
					// This lookup only tests that the tag declares "attributecollection". If it
					// does not, the earlier setter failure is rethrown in preference to this one.
					cftag.getAttributeInfo(cftag.tagInfo, "attributecollection");
					if (coll == null) {
						coll = new Vector();
					}
					coll.add(attrName);
					// CustomTag values are wrapped in a call to the _arrayAssign builtin before
					// they are collected.
					if (cftag.tagClass == CustomTagClass) {
						ExprNode arrayAssign = ASTtoolkit.builtin(cftag, "_arrayAssign", new Node[] { valNode });
						coll.add(arrayAssign);
					} else {
						if (localAttributeValue != null) {
							coll.add(localAttributeValue);
						} else {
							coll.add(valNode);
						}
					}
				} catch (TagAttributeNotFoundException ex) {
					throw (notFoundEx != null) ? (notFoundEx) : (ex);
				}
			}

		}
		return coll;
	}

	/**
	 * With collected attributes, an AttributeCollection is built from the name/value Object[],
	 * merged with the explicit attributecollection Map when there is one, and passed to the tag's
	 * setAttributecollection. Without collected attributes, only module tags have an explicit
	 * attributecollection set directly, and a missing setter is ignored.
	 */
	private void setAttributeCollection(TagNode cftag, Vector coll, Object tagVar) {
		ExprNode attributeCollection = cftag.getAttrNode("attributecollection");
		// Attributes were collected for the attribute collection
		if (coll != null) {
			Method setAttributecollection = getInstanceMethod(cftag.tagClass, "setAttributecollection", new Class[] { MapClass });
			if (attributeCollection != null) {
				load(tagVar);
				newinstance(AttributeCollectionClass);
				newarray(ObjectClass, coll.toArray());
				cast(attributeCollection, MapClass);
				invokespecial(newAttributeCollectionMap);
				invokeVoid(setAttributecollection);

			} else {
				load(tagVar);
				newinstance(AttributeCollectionClass);
				newarray(ObjectClass, coll.toArray());
				invokespecial(newAttributeCollection);
				invokeVoid(setAttributecollection);

			}
		} else { // Otherwise just set the attribute collection variable directly
			try {
				if (attributeCollection != null) {
					if ((cftag.tagClass != null && ModuleTagClass.isAssignableFrom(cftag.tagClass))) {
						emitSetter (cftag, attributeCollection, "attributecollection", tagVar, false);
					}
				}
			} catch (TagAttributeNotFoundException tagAttrNotFoundExcp) {
			}
		}
	}

	/**
	 * Emits the runtime check only when the tag was marked for it; the switch attribute's value is
	 * converted to String and checked against switchAttrList.
	 */
	private void emitSwitchAttrValidation(TagNode cftag) {
		if (cftag.runtimeValidation) {
			aconst(cftag.getTagName());
			cast(cftag.getAttrNode(cftag.switchAttrName), StringClass);
			aconst(cftag.switchAttrList);
			invokeVoid(validateTagAttrConfiguration);
		}
	}

	/**
	 * Resolves every jsr recorded on the node to the given subroutine start. Call it after the
	 * subroutine has been emitted.
	 */
	private void patchFinally (StatementNode tryNode, Object finallyLabel) {
		if (tryNode.finallyLabels != null) {
			Iterator it = tryNode.finallyLabels.iterator();
			while (it.hasNext()) {
				Object jsrInstruction = it.next();
				setTarget(jsrInstruction,finallyLabel);
			}
		}
	}
	/**
	 * The setter name is "set", then attrName's first character in upper case, then the rest of
	 * the declared attribute name. For example, "maxrows" declared as "maxrows" resolves to
	 * setMaxrows taking the attribute's class. The method returns the label of the tag load.
	 */
	private Object emitSetter (TagNode cftag, ExprNode valNode, String attrName, Object tagVar,boolean isAttrCollStructPresent) {
		TagAttributeInfo info = cftag.getAttributeInfo(cftag.tagInfo, attrName);
		Class attrType = cftag.getAttributeClass(cftag.tagInfo, attrName, cftag.tagClass);
		Method setMethod = getInstanceMethod(cftag.tagClass, new StringBuffer().append("set").append(Character.toUpperCase(attrName.charAt(0))).append(info.getName().substring(1)).toString(), new Class[] { attrType });
		
		// For CF tags with a non-static value, the value is cast to the validator's third
		// parameter type and validated, and the result is cast back to the attribute type. For
		// instance, a short attribute goes through the int validator and is then narrowed to short
		// for the setter.
		if (CFMLTagLibrary.isCFTag(cftag.getTagName()) && !(valNode instanceof StaticFieldReference)) {
			Method validator = attrValidator(attrType);
			Object label = load(tagVar);
			aconst(cftag.getTagName());
			aconst(attrName);
			cast (valNode,validator.getParameterTypes()[2]);
			invoke(validator);
			cast(validator.getReturnType(), attrType);
			
			invokeVoid(setMethod);
			// After either path, the same value expression is evaluated again and copied into the
			// attribute collection, but only when an attributecollection struct is present.
			setExplicitAttrInAttrColl(valNode, attrName,tagVar,isAttrCollStructPresent);
			return label;
		} else {
			Object label = load(tagVar);
			cast(valNode, attrType);
			invokeVoid(setMethod);
			setExplicitAttrInAttrColl(valNode, attrName,tagVar,isAttrCollStructPresent);

			return label;
		}
	}

	/**
	 * Emits a setter for every deferred attribute, in the map's key order; the
	 * NoSuchElementException is rewrapped as an internal compiler error.
	 */
	private void emitDistributedAttributes (TagNode cftag,Map distributedAttrs,Object tagVar,boolean isAttrCollStructPresent) throws ParseException {
		Iterator attrNames = distributedAttrs.keySet().iterator();
		while (attrNames.hasNext()) {
			try {
				String attrName = attrNames.next().toString();
				ExprNode attrNode = (ExprNode) distributedAttrs.get(attrName);
				emitSetter(cftag, attrNode, attrName, tagVar,isAttrCollStructPresent);
			} catch (NoSuchElementException ex) {
				throw new CompilerInternalException(ex);
			}
		}
	}

	/**
	 * Throws the unwrapped exception that the enclosing cftry stored in the local named by
	 * getThrowableName.
	 */
	private Object cfrethrow(ASTcfrethrow cfrethrow) {
		ASTcftry cftry = cfrethrow.getTryParent();
     	Object exVar = findLocal(cftry.getThrowableName());
		Object label = load (exVar);
		athrow();
		return label;
	}
	/**
	 * Runs the finally blocks between origin and target, then emits a jump that is added to
	 * target's break list and resolved when target calls patchBreaks.
	 */
	private Object cfbreak(StatementNode target, StatementNode origin) {
		Object label = doFinally (target,origin);
		target.addBreak(jmp(null));
		return label;
	}

	/**
	 * Walks from origin up to target and inclusive of both, adding a jsr to each node that has a
	 * finally block; each jsr is patched later by that node's patchFinally. The walk throws
	 * IllegalStateException if it passes the root without meeting target.
	 */
	private Object doFinally(StatementNode target, StatementNode origin) {
		Object label = label();
		StatementNode node = origin;
		do {
			if (node == null) {
				throw new IllegalStateException (new StringBuffer().append("break target ").append(target).append(" is not a parent node of ").append(origin).toString());
			}
			if (node.hasFinally) {
				node.addFinally(jsr(null));
			}
			if (node == target) break;
			node = (StatementNode)node.jjtGetParent();
		} while (true);
		return label;
	}

	/**
	 * Looks up the switch value in a static table field through __caseValue, which yields an int
	 * for tableswitch. The jump targets are filled in only after the case bodies have registered
	 * their values, and the table is then built in the class initializer.
	 */
	private Object cfswitch(ASTcfswitch cfswitch) {
		Object lookupTableField = createField(FastHashtableClass,cfswitch.lookupTableName,26);
		Object label = getstatic(lookupTableField);
		cast (cfswitch.getSwitchexpression(), ObjectClass);
		invoke(caseValue);
		Object sw = tableswitch();
		
		block(cfswitch.children);
		Object end = label();
		patchBreaks(cfswitch, end);
		patchCases(cfswitch,sw,end);
		initSwitchTable (cfswitch,lookupTableField);
		return label;
	}
	/**
	 * Emits into <clinit> code that creates a SwitchTable and adds one entry per registered
	 * constant with its case index, choosing addDoubleCase, addDateCase or addStringCase by the
	 * constant's type. The result is stored into the static field, and the previous method is
	 * restored.
	 */
	private void initSwitchTable(ASTcfswitch cfswitch, Object lookupTableField) {
		Map switchLookups = tc.getSwitchLookups();
		Hashtable table = (Hashtable) switchLookups.get(cfswitch.getLookupTableName());
		String oldMethod = setMethod("<clinit>");
		newinstance(SwitchTableClass);
		invokespecial(newSwitchTable);
		
	  Enumeration eInits = table.keys();
	  while (eInits.hasMoreElements()) {
		  Object constValue = eInits.nextElement();
		  Integer lookupValue = (Integer)table.get(constValue);
		  if (constValue instanceof Double) {
			aconst(constValue);
			aconst(lookupValue);
			invoke(addDoubleCase);
		  }
		  else if (constValue instanceof Date) {
			  // A Date constant is rebuilt from its millisecond time through its class's (long)
			  // constructor. For example, a constant whose getTime() is 0 becomes new Date(0L) in
			  // the initializer.
			  newinstance(constValue.getClass());
			  Constructor con = null;
			  try {
				con = constValue.getClass().getConstructor(new Class[] { longClass });
			  }
			  catch (NoSuchMethodException e) {
				  throw new CompilerInternalException(e);
			  }
			  aconst(new Long (((Date)constValue).getTime()));
			  invokespecial(con);
			  aconst(lookupValue);
			  invoke(addDateCase);
		  }
		  else {
			aconst(constValue);
			aconst(lookupValue);
			invoke(addStringCase);
		  }
	  }
	  putstatic(lookupTableField);
	  setMethod(oldMethod);
	}

	/**
	 * caseLabels holds (label, Integer index) pairs; a null index marks the default, whose label
	 * replaces end as the fall-back target. For [L1,0, L2,null, L3,1]: nCases drops from 3 to 2,
	 * end becomes L2, values become [0,1] and targets become [L1,L3].
	 */
	private void patchCases(StatementNode cfswitch, Object sw, Object end) {
	  if (cfswitch.caseLabels != null) {
		int nCases = cfswitch.caseLabels.size()/2;
		int totalCases = nCases;
		for (int i=0; i< nCases; i++) {
			if (cfswitch.caseLabels.get(i*2+1) == null) {
				end = cfswitch.caseLabels.get(i*2);
				nCases--;
			}
		}
		int[] values = new int [nCases];
		Object[] targets = new Object[nCases];
		int j = 0;
		for (int i=0; i< totalCases; i++) {
			Object target = cfswitch.caseLabels.get(2*i);
			Object value = cfswitch.caseLabels.get(2*i+1);
			if (value != null) {
				values[j] = ((Integer)value).intValue();
				targets[j] = target;
				j++;
			}
		}
		setSwitchTargets(sw,values,targets,end);
	}
}
	/**
	 * For each value listed in the case, the constant is registered with the translation context
	 * under the switch's table name, and the case index returned is paired with this case's label.
	 * The default case adds a null-valued pair, and a second default throws
	 * DuplicateDefaultCaseException.
	 */
	private Object cfcase(ASTcfcase cfcase) {
		ASTcfswitch cfswitch = cfcase.getSwitch();
		Object label = label();
		if (!cfcase.isDefaultcase()) {
			String casePrototype = cfcase.getCasespec();
			ExprNode delimNode = cfcase.getAttrNode("DELIMITERS");
			// A literal DELIMITERS attribute is evaluated at compile time; without one, a comma
			// separates the values.
			String delimiter = (delimNode != null) ? EvaluateEngine._String(delimNode) : ",";
			// A cfcase spec is split into several values, so "1,2" registers two constants that
			// share one label. StringTokenizer skips empty tokens, so "1,,2" gives the same
			// result.
			if (cfcase.isCfcase && casePrototype.length() > 0) {
				StringTokenizer cases = new StringTokenizer(casePrototype,delimiter);
				while (cases.hasMoreElements()) {
					try {
						Object caseSpec = cfcase.normalizedConstant(cases.nextToken());
						Integer caseInt = tc.registerCase(cfswitch.getLookupTableName(),caseSpec);
						cfswitch.addCaseLabel(label,caseInt);
					} catch (NoSuchElementException ex) {
						throw new CompilerInternalException(cases);
					}
				}
			} else { 
					// Other case nodes, or a cfcase with an empty spec, register the whole spec as
					// a single constant.
					Object caseSpec = cfcase.normalizedConstant(casePrototype);
					Integer caseInt = tc.registerCase(cfswitch.getLookupTableName(),caseSpec);
					cfswitch.addCaseLabel(label,caseInt);
			}
		} else {
			if (cfswitch.emittedDefault) {
				throw new ASTcfswitch.DuplicateDefaultCaseException ();
			}
			cfswitch.addCaseLabel(label,null);
			cfswitch.emittedDefault = true;
		}
		// A cfcase body ends with a break to the switch's end, so control never falls through into
		// the next case.
		if (cfcase.isCfcase) {
			block(cfcase.children);
			cfbreak(cfswitch,cfcase);
		}
		
		return label;
	}

	/**
	 * Creates a TransientVariableHolder for cfcatch variables, runs the body under handlers,
	 * dispatches caught exceptions through a tableswitch to the matching cfcatch block, and
	 * rethrows when nothing matches. A finally subroutine unbinds the holder on every exit path.
	 */
	private Object cftry(ASTcftry cftry) {
		Object cfcatchVar = createLocal(TransientVariableHolderClass);
		Object label = newinstance(TransientVariableHolderClass);
		load(pageVar);
		getfield(pageContext);
		invokespecial(newTransientVariableHolder);
		store (cfcatchVar);
		
		// Marking the try node makes breaks and returns inside it jsr to the unbind subroutine
		// before leaving.
		cftry.hasFinally = true;
		Object tryStart = block (cftry.children);
		Object tryEnd = cfbreak (cftry,cftry);
		// The AbortException handler covers the same range as the Exception handler and is
		// registered first; it rethrows immediately, so aborts bypass the cfcatch dispatch.
		Object abortVar = startCatch (tryStart,tryEnd,AbortExceptionClass);
		load (abortVar);
		athrow();
		Object exVar = startCatch (tryStart,tryEnd,ExceptionClass);
		
		load(exVar);
		// The exception is unwrapped before it is matched and bound. The unwrapped throwable is
		// kept in the local named by getThrowableName, which cfrethrow reloads.
		invoke(unwrap);
		Object unwrappedVar = createLocal(ThrowableClass,cftry.getThrowableName());
		store(unwrappedVar);
		
		// findThrowableTarget gets the catch-type names from a static String[] field filled in
		// <clinit>, and returns the int that selects the case.
		Object catchTypesField = createStringTable (cftry.getCatchTypes());
		load(unwrappedVar);
		getstatic(catchTypesField);
		
		invoke(findThrowableTarget);
		
		Object sw = tableswitch();
		
		int count = cftry.catchBlocks.size ();
		for (int i=0; i<count; i++) {
			ASTcfcatch cfcatch = (ASTcfcatch)cftry.catchBlocks.elementAt(i);
			// Case i is the catch block at position i; it binds the throwable in the holder under
			// the catch's variable name before the block runs, then breaks out.
			cftry.addCaseLabel(label(),new Integer(i));
			load(cfcatchVar);
			aconst(cfcatch.getVarname());
			load(unwrappedVar);
			invokeVoid(tvhBind);
			block(cfcatch.children);
			cftry.addBreak (jmp(null));
		}
		// The default case rethrows the original, still-wrapped exception.
		Object defaultCase = load(exVar);
		cftry.addCaseLabel(defaultCase,null);
		athrow();
		
		// Normal completion and all patched breaks arrive at this jsr, which enters the finally;
		// the jmp after it then skips over the handler code.
		Object tryCatchEnd = jsr(null);
	
		cftry.addFinally(tryCatchEnd);	//Add the location of the first jsr (that is to the finally start) to the patchlist 
	
		Object tryEndJmp = jmp (null);
		
		//Second block for re-throwing the exception
		Object finallyEx = startCatch (tryStart,tryCatchEnd,null);
		//JSR to the finally block
		
		cftry.addFinally(jsr(null));
		
		// The catch-all handler covers the body and all catch blocks up to the jsr; it enters the
		// finally and then rethrows.
		load (finallyEx);
		athrow();	//Rethrow the exception
		Object retAddrVar = createLocal(ObjectClass);
		// The subroutine stores its return address, unbinds the holder, and returns to the jsr
		// that entered it.
		Object finallyStart = store(retAddrVar);

		load (cfcatchVar);
		invokeVoid(tvhUnbind);

		ret (retAddrVar);
		setTarget (tryEndJmp,label());
		
		patchFinally (cftry,finallyStart);
	
		// Breaks from the body and from the catch blocks all target the jsr at tryCatchEnd, and
		// unmatched cases also fall back to it.
		patchBreaks (cftry,tryCatchEnd); //patches cfbreaks in block to target
		patchCases(cftry,sw,tryCatchEnd);
		
		return label;
	}

	/**
	 * Creates a static String[] field and initializes it in <clinit> with the given strings.
	 */
	private Object createStringTable(String[] strings) {
		Object field = createField(StringArrayClass,null,26);
		String oldMethod = setMethod("<clinit>");
		newarray(StringClass,strings);
		putstatic(field);
		setMethod(oldMethod);
		return field;
	}

	/**
	 * The attributes are checked in a fixed order: CONDITION, then FROM together with TO, then
	 * LIST, COLLECTION and ARRAY. The first one present picks the loop form, and a tag with none
	 * of them throws.
	 */
	private Object cfloop(ASTcfloop cfloop) {
		ExprNode condition = cfloop.getAttrNode("CONDITION");
		ExprNode from = cfloop.getAttrNode("FROM");
		ExprNode list = cfloop.getAttrNode("LIST");
		ExprNode to = cfloop.getAttrNode("TO");
		ExprNode collection = cfloop.getAttrNode("COLLECTION");
		ExprNode array = cfloop.getAttrNode("ARRAY");
		if (condition != null) {
			return cfloopCondition(condition,cfloop);
		} else if (from != null && to != null) {
			return cfloopRegular(cfloop, to, from);
		} else if (list != null) {
			return cfloopList(cfloop, list);
		} else if (collection != null) {
			return cfloopCollection(cfloop, collection);
		} else if (array != null) {
			return cfloopArray(array, cfloop);
		} 
		throw new UnsupportedOperationException (new StringBuffer().append("unsupported statement: ").append(cfloop.getClass()).toString());	

	}
	/**
	 * Walks the List by a 0-based index with a step of 1. The size is read once before the loop,
	 * and the initial jump goes to the bounds check, so an empty array runs the body zero times.
	 */
	private Object cfloopArray(ExprNode array, ASTcfloop cfloop) {
		Object arrayVar = createLocal(ListClass);
		Object label = cast (array,ListClass);
		store(arrayVar);
		ExprNode index = cfloop.getRequiredAttrNode("INDEX");
		Object stepVar = createLocal(intClass);
		iconst(1);		
		store (stepVar);
		
		Object loopIndexVar = createLocal(intClass);
		iconst(0);
		store(loopIndexVar);
		
		Object sizeVar = createLocal(intClass);
		load(arrayVar);
		invoke(size);
		store(sizeVar);
		
		Object indexVariable = createCFloopIndexVariable(index);
		
		// The jump to the check is emitted before the body and patched afterwards, giving a
		// test-at-bottom loop that still tests before the first pass.
		Object loopStart = jmp(null);
		Object loopBody = load(arrayVar);
			load(loopIndexVar);
		invoke(getAt);
		store(valueVar);
		if (indexVariable != null) {
			load(indexVariable);
			load(valueVar);
			invokeVoid(setVar);
		} else {
			dumpSetExpr(index);
		}
		block(cfloop.children);
		load(loopIndexVar);
		load(stepVar);
		add(intClass);
		store(loopIndexVar);
		Object loopCheck = load(loopIndexVar);
		load(sizeVar);
		Object ifLabel = ificmplt(loopBody);
		int lineNum = cfloop.getLine();
		if (lineNum > 0) {
			addLineNumber(ifLabel,lineNum);
		}
		setTarget(loopStart,loopCheck);
		patchBreaks(cfloop,label());
		return label;

	}

	/**
	 * The collection is wrapped by _validatingMap, and only the keys of its entrySet are assigned
	 * to ITEM. The hasNext check runs first, so an empty map runs no iterations.
	 */
	private Object cfloopCollection(ASTcfloop cfloop, ExprNode collection) {
		ExprNode item = cfloop.getRequiredAttrNode("ITEM");

		Object iteratorVar = createLocal(IteratorClass);
		Object label = cast (collection,ObjectClass);
		invoke(validatingMap);
		invoke(entrySet);
		invoke(iterator);
		store (iteratorVar);
		Object loopStart = jmp(null);
		Object loopBody = load (iteratorVar);
		invoke(getNext);
		cast (getNext.getReturnType(), MapEntryClass);
		invoke(getKey);
		store (valueVar);

		dumpSetExpr(item);
		block(cfloop.children);
		// A request-timeout check runs on each pass, after the body.
		checkRequestTimeout("CFLOOP");
		Object loopIf = load (iteratorVar);
		invoke(hasNext);
		Object ifLabel = ifne(loopBody);
		int lineNum = cfloop.getLine();
		if (lineNum > 0) addLineNumber(ifLabel,lineNum);
		setTarget(loopStart,loopIf);
		patchBreaks (cfloop,label());
		return label;
	}

	/**
	 * Splits the list with java.util.StringTokenizer and assigns each token to INDEX. Consecutive
	 * delimiters produce no empty tokens, so "a,,b" iterates over "a" and "b"; DELIMITERS defaults
	 * to ",".
	 */
	private Object cfloopList(ASTcfloop cfloop, ExprNode list) {
		ExprNode delimiters = cfloop.getAttrNode("DELIMITERS",",");		
		ExprNode index = cfloop.getRequiredAttrNode("INDEX");

		Object listVar = createLocal(StringClass);
		Object label = cast(list,StringClass);
		store (listVar);
		
		Object delimsVar = createLocal(StringClass);
		cast (delimiters, StringClass);
		store (delimsVar);

		Object indexVariable = createCFloopIndexVariable(index);
		Object tokenizerVar = createLocal(StringTokenizerClass);
		newinstance(StringTokenizerClass);
		load (listVar);
		load (delimsVar);
		invokespecial(newStringTokenizer);
		store (tokenizerVar);
		Object loopStart = jmp(null);
		Object loopBody = load (tokenizerVar);
		invoke(nextToken);
		store (valueVar);
		if (indexVariable != null) {
			load(indexVariable);
			load(valueVar);
			invokeVoid(setVar);
		} else {
			//assign value to index
			dumpSetExpr(index);
		}
		block(cfloop.children);
		checkRequestTimeout("CFLOOP");
		Object loopIf = load(tokenizerVar);
		invoke(hasMoreTokens);
		Object ifLabel = ifne(loopBody);
		int lineNum = cfloop.getLine();
		if (lineNum > 0) {
			addLineNumber(ifLabel,lineNum);
		}
		setTarget(loopStart,loopIf);
		patchBreaks (cfloop,label());
		return label;
	}

	/**
	 * STEP, TO and FROM are each validated as doubles, evaluated once, and stored in that order.
	 * INDEX is set to FROM before the first check, so it is assigned even when the loop runs zero
	 * times. After each body, index += step is written back both to the local and to INDEX, and
	 * _checkCondition(step, index, to) decides whether to loop again.
	 */
	private Object cfloopRegular (ASTcfloop cfloop, ExprNode to, ExprNode from) {
    	ExprNode step = cfloop.getAttrNode("STEP");
		ExprNode index = cfloop.getRequiredAttrNode("INDEX");

		Object stepVar = createLocal(doubleClass);
		Object label = validateCast (cfloop,"STEP",step,doubleClass);
		store (stepVar);
	
		Object toVar = createLocal (doubleClass);
		validateCast(cfloop,"TO",to,doubleClass);
		store (toVar);
		
		Object indexVar = createLocal(doubleClass);
		
		validateCast(cfloop,"FROM",from,doubleClass);
		store(indexVar);
		
		load(indexVar);
		cast(doubleClass,ObjectClass);
		store(valueVar);
		Object indexVariable = createCFloopIndexVariable(index);

		if (indexVariable != null) {
			load(indexVariable);
			load(valueVar);
			invokeVoid(setVar);
		}
		else {
			dumpSetExpr(index);
		}
		Object loopStart = jmp(null);
		Object loopBody = block(cfloop.children);
		
		load(indexVar);
		load(stepVar);
		dadd();
		// dup2 copies the two-slot double, so the new index is both stored in the local and boxed
		// into valueVar.
		dup2();
		store (indexVar);
		cast(doubleClass, ObjectClass);
		store(valueVar);
		if (indexVariable != null) {
			load(indexVariable);
			load(valueVar);
			invokeVoid(setVar);
		} else {
			dumpSetExpr(index);
		}
		checkRequestTimeout("CFLOOP");
		Object loopCheck = load(stepVar);
		load(indexVar);
		load(toVar);
		invoke(checkCondition);
		Object ifLabel = ifne(loopBody);
		setTarget(loopStart,loopCheck);
		patchBreaks (cfloop,label());
		int lineNumber = cfloop.getLine();
		if (lineNumber > 0) {
			addLineNumber(ifLabel,lineNumber);
		}
		return label;
	}

	/**
	 * The condition is cast to a String, prepared once with prepareCondition, and re-evaluated by
	 * evaluateCondition before each pass, starting with the first.
	 */
	private Object cfloopCondition(ExprNode condition, ASTcfloop cfloop) {
		Object loopCondVar = super.createLocal(ObjectClass);
		Object label = cast(condition,StringClass);
		invoke(prepareCondition);
		store(loopCondVar);
		Object jmpLabel = jmp(null);
		Object bodyLabel = block(cfloop.children);
		checkRequestTimeout("CFLOOP");
		Object testLabel = load(pageVar);
		load(loopCondVar);
		invoke(evaluateCondition);
		Object ifLabel = ifne(bodyLabel);
		int lineNum = cfloop.getLine();
		if (lineNum > 0) {
			addLineNumber(ifLabel,lineNum);
		} 
		setTarget(jmpLabel,testLabel);
		patchBreaks (cfloop,label());
		return label;
	}

	/**
	 * When the index node has id 27, its first token is uppercased. A name without '.' or '[' (for
	 * example "i" becomes "I") is bound once through bindPageVariable, using the __localScope
	 * local when the method has one. The method returns a local holding that binding, which the
	 * loops update with setVar. Any other index returns null, and the loops fall back to
	 * dumpSetExpr on each pass.
	 */
	private Object createCFloopIndexVariable(ExprNode index) {
		boolean isSimpleLiteral = false;
     	String indexName="";

		if(index.id == 27) {
			indexName = (String)((ASTliteral)index).tokens.get(0);
			indexName = indexName.toUpperCase();
	     	isSimpleLiteral = (indexName.indexOf(".") == -1) 
	               && (indexName.indexOf('[') == -1);
		}
	        
	    Object indexVariable = null;
		if (isSimpleLiteral) {
				indexVariable = createLocal(VariableClass);
				load(pageVar);
				aconst(indexName);
				Object localScopeParam = findLocal("__localScope");
				if (localScopeParam != null) {
					load(localScopeParam);
				} else {
					aconst(null);
				}
				invoke(bindPageVariable);
				store(indexVariable);
		} 

		return indexVariable;
	}

	/**
	 * Nodes with id 27 are cast directly; any other value goes through the type's validator, using
	 * the tag and attribute names, and the result is cast back to the requested type.
	 */
	private Object validateCast(TagNode cftag, String attrName, ExprNode expr, Class type) {
		if (expr.id == 27) return cast(expr,type);
		Method validator = attrValidator(type);
		Object label = aconst(cftag.getTagName());
		aconst(attrName);
		cast(expr,validator.getParameterTypes()[2]);
		invoke(validator);
		cast(validator.getReturnType(), type);
		return label;
	}

	private void checkRequestTimeout (String tag) {
        aconst(tag);
        invokeVoid(checkRequestTimeout);
	}
	/**
	 * Assigns valueVar to the target. Variable references go through assignStatement; any other
	 * expression is converted to a String name and passed with the value to the page's
	 * SetVariable.
	 */
	private Object dumpSetExpr(ExprNode target) {
		if (target instanceof VariableReference) {
			return assignStatement(target);
		}
		Object label = load(pageVar);	
		cast(target, StringClass);
		load(valueVar);
		invokeVoid(setVariable);
		return label;
	}

	/**
	 * A cfscript for-in loop iterates the Map's keySet, assigning each key to the ITERATOR
	 * expression. continue jumps to the hasNext check, and the first pass also starts at that
	 * check.
	 */
	private Object cfforin(ASTcfscriptStatement statement) {
		Object iteratorVar = createLocal(IteratorClass);
		Object label = cast(statement.getExpression("COLLECTION"), MapClass);
		invoke(keySet);
		invoke(iterator);
		store(iteratorVar);
		Object initJump = jmp(null);
		Object loopStart = load(iteratorVar);
		invoke(getNext);
		store(valueVar);
		assignStatement(statement.getExpression("ITERATOR"));
		block(statement.children);
		Object loopCheck = load(iteratorVar);
		invoke(hasNext);
		ifne(loopStart);
		setTarget((initJump), loopCheck);
		
		patchContinues(statement, loopCheck);
		patchBreaks(statement, label());
		return label;
	}

	/**
	 * Emits INIT, then a jump to the test, then the body and the FINAL step, then the test, which
	 * branches back to the body. continue targets the FINAL step, and a missing INIT or FINAL
	 * contributes only a label.
	 */
	private Object cffor(ASTcfscriptStatement statement) {
		// label for continue is at the last statement of the loop
		StatementNode init = statement.getStatement("INIT");
		ExprNode test = statement.getExpression("TEST");
		StatementNode fin = statement.getStatement("FINAL");

		Object label = init != null ? assembleStatement(init) : label();
		Object initJump = jmp(null);
		Object bodyLabel = block(statement.children);
		Object stepLabel = fin != null ? assembleStatement(fin) : label();
		Object testLabel = loopTest(test, bodyLabel);
		setTarget((initJump), testLabel);
		patchContinues(statement, stepLabel);
		patchBreaks(statement, label());
		return label;
	}

	/**
	 * Emits a test that jumps to target when the condition holds. A comparison node (ids 218 to
	 * 223) whose two operands both have primitive types is compared as doubles with dcmpl or dcmpg
	 * and a matching branch. Any other test is cast to boolean and checked with ifne, and a null
	 * test becomes an unconditional jump.
	 */
	private Object loopTest(ExprNode test, Object target) {
		Object label;
		if (test != null) {
			switch (test.id) {
				case 218:
				case 219:
				case 220:
				case 221:
				case 222:
				case 223: {
					ExprNode lhs = test.subexpr(0);
					ExprNode rhs = test.subexpr(1);
					if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
						label = cast(lhs, doubleClass);
						cast(rhs, doubleClass);
						switch (test.id) {
							case 218:
								dcmpl();
								iflt(target);
								break;
							case 219:
								dcmpl();
								ifle(target);
								break;
							case 220:
								dcmpg();
								ifgt(target);
								break;
							case 221:
								dcmpg();
								ifge(target);
								break;
							case 222:
								dcmpl();
								ifeq(target);
								break;
							case 223:
								dcmpl();
								ifne(target);
								break;
							default :
								break;
						}
						return label;
					}
				} 
			} 
			// Comparison nodes whose operands are not both primitive fall out of the inner switch
			// and reach this boolean path.
			label = cast(test, booleanClass);
			ifne(target);
		}
		else {
			label = jmp(target);
		}
		return label;
	}

	/**
	 * The test sits at the bottom and is reached first through the leading jump, so the body can
	 * run zero times; continue jumps to the test.
	 */
	private Object cfwhile(ASTcfscriptStatement statement) {
		Object label = jmp(null);
		Object bodyLabel = block(statement.children);
		Object testLabel = loopTest(statement.getExpression("TEST"), bodyLabel);
		setTarget((label), testLabel);
		patchContinues(statement, testLabel);
		patchBreaks(statement, label());
		return label;
	}

	/**
	 * The body comes first and the test jumps back to it, so the body runs at least once.
	 */
	private Object cfdowhile(ASTcfscriptStatement statement) {
		Object label = block(statement.children);
		Object testLabel = loopTest(statement.getExpression("TEST"), label);
		patchContinues(statement, testLabel);
		patchBreaks(statement, label());
		return label;
	}

	/**
	 * Emits the inverse of the predicate as a jump that skips the body. The jump lands at the ELSE
	 * statement when there is one, and in that case the body ends with a jump past the ELSE.
	 */
	private Object cfif(ASTcfscriptStatement statement) {
		Object skipJump = null;
		ExprNode predicate = statement.getExpression("PREDICATE");
		Object label = null;
		switch (predicate.id) {
			case 218:
			case 219:
			case 220:
			case 221:
			case 222:
			case 223: {
				ExprNode lhs = predicate.subexpr(0);
				ExprNode rhs = predicate.subexpr(1);
				// When both operands are primitive, the inner break leaves the switch; otherwise
				// control falls through into the default case and takes the boolean path.
				if (lhs.getType().isPrimitive() && rhs.getType().isPrimitive()) {
					label = cast(lhs, doubleClass);
					cast(rhs, doubleClass);
					switch (predicate.id) {
						case 218:
							dcmpl();
							skipJump = ifge(null);
							break;
						case 219:
							dcmpl();
							skipJump = ifgt(null);
							break;
						case 220:
							dcmpg();
							skipJump = ifle(null);
							break;
						case 221:
							dcmpg();
							skipJump = iflt(null);
							break;
						case 222:
							dcmpl();
							skipJump = ifne(null);
							break;
						case 223:
							dcmpl();
							skipJump = ifeq(null);
							break;
						default :
							break;
					}
					break;
				}
			} 
			default :
				label = cast(predicate, booleanClass);
				skipJump = ifeq(null);
				break;
		}
		block(statement.children);
		StatementNode s = statement.getStatement("ELSE");
		if (s != null) {
			Object endJump = jmp(null);
			Object elseLabel = assembleStatement(s);
			setTarget((skipJump), elseLabel);
			setTarget(endJump, label());
		} else {
			setTarget((skipJump), label());
		}
		return label;
	}
	/**
	 * Runs the finally blocks between the continue and its enclosing loop, then records a jump
	 * that the loop resolves through patchContinues.
	 */
	private Object cfcontinue(ASTcfscriptStatement cfcontinue) {
		StatementNode loop = cfcontinue.getEnclosingStatement();
		Object label = doFinally (loop,cfcontinue);
		loop.addContinueLabel(jmp(null));
		return label;
	}
	/**
	 * Resolves the recorded break jumps to breakTarget. Call it only after the target label
	 * exists; a node with no breaks is skipped.
	 */
	protected void patchBreaks(StatementNode statement,Object breakTarget) {
		int count = (statement.breakLabels == null ? 0 : statement.breakLabels.size());
		for (int i=0; i<count; i++) {
			setTarget(statement.breakLabels.get(i),breakTarget);
		}
	}
	/**
	 * Same as patchBreaks, but for the jumps recorded by continue.
	 */
	protected void patchContinues(StatementNode statement,Object continueTarget) {
		int count = (statement.continueLabels == null ? 0 : statement.continueLabels.size());
		for (int i=0; i<count; i++) {
			setTarget(statement.continueLabels.get(i),continueTarget);
		}
	}

	/**
	 * Writes each overflow chunk before the main buffer and returns the label of the first chunk
	 * written. A node with no buffer emits nothing.
	 */
	private Object pcdata(ASTpcdata pcdata) {
		if (pcdata.buffer == null) 
			return label();
		
		Object label = null;
		int count = pcdata.overflowData == null ? 0 : pcdata.overflowData.size();
		for (int i = 0; i < count; i++) {
			Object lineLabel = emitText (pcdata.overflowData.elementAt(i).toString());
			if (label == null) label = lineLabel;
		}
		Object lineLabel = emitText (pcdata.buffer.toString());
		if (label == null) label = lineLabel;
		return label;
	}

	/**
	 * Whitespace-only text goes through the page's _whitespace(out, text); any other text is
	 * written directly with Writer.write.
	 */
	private Object emitText(String text) {
		if (ASTpcdata.isWhitespace(text)) {
			Object label = load(pageVar);
			load(outVar);
			aconst(text);
			invokeVoid(writeSpace);
			return label;
		} else {
      		Object  label = load(outVar);
			aconst(text);
			invokeVoid(write);
			return label;
		}
	}

	/**
	 * Builds a flat list of attribute names and their compile-time string values. A
	 * NullPointerException while evaluating a value gives an empty string, and a
	 * NonConstantExpressionException moves on to the next attribute.
	 */
	ArrayList beginAttrMetadata(ASTexprlist attrList) {
		ArrayList attrData = new ArrayList();

		if(attrList != null && attrList.children != null) {
			for(int i = 0; i < attrList.children.length; i++) {
				ASTtagAttribute n = (ASTtagAttribute)attrList.children[i];
				try {
					String name = n.getName();
					attrData.add(name);
					String value;
					
					try {
						value = EvaluateEngine._String(n.getValueNode());
					} catch(NullPointerException npe) {
						value = "";
					}
					attrData.add(value);
				} catch(NonConstantExpressionException ex) {
					continue;
				}
			}
		}
		return attrData;
	}

	/**
	 * When the attribute is an ExprNode, emits a no-argument method named "get" plus the name
	 * exactly as given. The method returns the value, evaluated at compile time, as a String
	 * constant.
	 */
	void attrGetter(Map attrMap, String name) {
		Object attrValueObj = attrMap.get(name);
		if(attrValueObj != null && attrValueObj instanceof ExprNode) {
			ExprNode node = (ExprNode)attrValueObj;
			String value = EvaluateEngine._String(node);

			String methodName = new StringBuffer().append("get") .append(name) .toString();
			startMethod(methodName, new Class[] {}, new String[] {}, StringClass, 17);
			setMethod(methodName);
			aconst(value);
			areturn();
		}
	}
	/**
	 * Calls the tag's _setArguments(name, value, validate), with the value cast to Object and the
	 * flag pushed as a constant.
	 */
	private Object setArguments(TagNode cftag, ExprNode valNode, String attrName, Object tagVar, boolean validate) {
				Object label = load(tagVar);
				aconst(attrName);
				cast(valNode, ObjectClass);
				aconst(validate? Boolean.TRUE:Boolean.FALSE);
				
				invokeVoid(setArguments);
				return label;
		}
		/**
		 * Copies an explicitly set attribute into the attribute collection through
		 * _setExplicitAttrInAttrColl. When no attributecollection struct is present it emits
		 * nothing and returns null.
		 */
		private Object setExplicitAttrInAttrColl(ExprNode valNode,String attrName,Object tagVar, boolean isAttrCollStructPresent) {
			if(isAttrCollStructPresent) {
				Object label	 = load(tagVar);
				aconst(attrName);
				assembleExpr(valNode);
				
				invokeVoid(setExplicitAttrInAttrColl);
				return label;
				
			}
			return null;
		}
	/**
	 * True only when the tag has an attributecollection attribute, a non-null name and a tag class
	 * that is not a ModuleTag. The name must also be a CF tag, or, after its first two characters
	 * are dropped, name a tag in the cftaglib info; for example "cfmail" is looked up as "mail".
	 */
	private boolean isAttributeCollectionGeneric(TagNode cftag) {
		ExprNode valNode = cftag.getAttrNode("attributecollection");
		if(valNode != null)	{
			String tagName = cftag.getTagName();
			if ((tagName != null && (cftag.tagClass == null || !ModuleTagClass.isAssignableFrom(cftag.tagClass)))&&
					(CFMLTagLibrary.isCFTag(tagName) ||	( tagName.length() > 2  
			         && NeoTranslator.getCftaglibInfo().getTag((tagName.substring(2)))!=null ) 
		        )){
				return true;
			}
		}
		return false;
	}

	/**
	 * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lookup can be
	 * used directly in static field initializers.
	 */
	static Class classForName (String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
