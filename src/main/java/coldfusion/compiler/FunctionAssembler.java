/*
 * Generates the bytecode for one user-defined function as a class of its own. The class extends a
 * runtime closure class when the function node's parent is a closure, and the UDF method class
 * otherwise. assemble emits runFunction unless an interface is wanted, then the name,
 * parameter-list and metadata members, and stores the bytes in the caller's map. runFunction's
 * prologue binds ARGUMENTS, THIS and every declared local in the local scope, keeping each
 * returned Variable in a JVM local of that name. The statement emitters read those locals and the
 * parameter fields set there, so they run only while the body is being emitted.
 */
package coldfusion.compiler;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

public class FunctionAssembler extends StmtAssembler
    {    
  
    /**
     * classForName turns a ClassNotFoundException into NoClassDefFoundError, so a missing LocalScope
     * fails this class's static initialization.
     */
    static final Class LocalScopeClass = classForName("coldfusion.runtime.LocalScope");
    /**
     * The two-argument bindInternal overload; the prologue uses it to bind ARGUMENTS and THIS to
     * given objects and stores the Variable it returns.
     */
    static final Method bindInternalValue =
      getInstanceMethod(LocalScopeClass,"bindInternal",
                        new Class[] { StringClass , ObjectClass });

    static final Method bindInternal =
      getInstanceMethod(LocalScopeClass,"bindInternal",
                        new Class[] { StringClass });

    static final Method localBindValue = 
      getInstanceMethod(LocalScopeClass,"bind",
                        new Class[] { StringClass , ObjectClass });

    static final Method localPutVariable = 
      getInstanceMethod(LocalScopeClass,"putVariable",
                        new Class[] { VariableClass });

    /**
     * The entry point each generated class implements; its parameter order of local scope,
     * instance, page and argument collection matches the names given to implementMethod in
     * function().
     */
    static Method runFunction =
      getDeclaredMethod(UDFMethodClass,"runFunction",
                        new Class[] { LocalScopeClass , ObjectClass , 
                                      CFPageClass, ArgumentCollectionClass });

    static Method getParamList =
      getDeclaredMethod(UDFMethodClass,"getParamList",new Class[]{});

    static Method getName =
      getDeclaredMethod(UDFMethodClass,"getName",new Class[]{});

    private ASTfunctionDefinition function;
    private final String className;
    /**
     * Handles to runFunction's local-scope, argument-collection and this locals. function() sets
     * them, and paramDef, argumentDefStmt and factoredNode read them, so those emitters must not
     * run before the prologue.
     */
    Object localScopeParam,argumentsParam,functionVar;    
    
    public FunctionAssembler(NeoTranslationContext tc,
                             ASTfunctionDefinition function)
    {
        this.tc = tc;
        this.function = function;
        // For example, page class P and code-gen name F give P$funcF, which is also the key under
        // which assemble stores the bytes.
        className = tc.getClassName() + "$func" + function.getCodeGenName();
    }

    String getClassName() { return className; }
        
    /**
     * generates a new UDF class as an independent class.
     */
    void assemble(Map classes) throws IOException
    {
        assemble(classes,false);
    }
    void assemble(Map classes,boolean isInterface) throws IOException
    {
        // a function written as a value is a closure, made where the value is
        startClass(className,function.jjtGetParent() instanceof ASTclosure ? classForName("coldfusion.runtime.Closure") : UDFMethodClass,new Class[0],tc.getPagePath());

        if(!isInterface) {
        function();
        }
        functionMetaData();

        classes.put(className,getBytes());
    }

    private Object function()
    {
        Object label;

        implementMethod(runFunction,
                        new String[] { "__localScope",
                                       "instance","parentPage",
                                       "__arguments" });

        functionVar = findLocal("this");
        pageVar = findLocal("parentPage");
        outVar = createLocal(JspWriterClass,"out");
        valueVar = createLocal(ObjectClass,"value");
        parentVar = createLocal(TagClass,"parent");

        localScopeParam = findLocal("__localScope");
        argumentsParam = findLocal("__arguments");

        Object instanceParam = findLocal("instance");
                                    
        Object argumentsVar = createLocal(VariableClass,"ARGUMENTS");
        // The label of this first load marks the start of the method and later gets the function's
        // start line.
        label = load (localScopeParam);
        aconst("ARGUMENTS");
        load (argumentsParam);
        invoke(bindInternalValue);
        store(argumentsVar);

        Object thisVar = createLocal(VariableClass,"THIS");
        load(localScopeParam);
        aconst("THIS");
        load(instanceParam);
        invoke(bindInternalValue);
        store(thisVar);

        addLineNumber(label,function.getStartToken().beginLine);

        // Each name in localVars gets a JVM local that holds its bound Variable before the body
        // runs. varDefStmt finds that local again with findLocal(var.name).
        Iterator it = function.localVars.keySet().iterator();
        while(it.hasNext()) 
        {
            String name = (String)it.next();
            ASTvariableDefinition vardef = (ASTvariableDefinition)
                                           function.localVars.get(name);
            Object var = createLocal(VariableClass,vardef.name);
            load(localScopeParam);
            aconst(vardef.name);
            invoke(bindInternal);
            store(var);
        }

        load(pageVar);
        getfield (pageContext);
        invoke(getOut);
        store(outVar);

        load(pageVar);
        getfield(pageParent);
        store(parentVar);

        block(function.children);

        // The label after the body is the target of every break and continue patched in the
        // function's tree, so those statements land on the null return.
        Object end = label();
        // look & patch all breaks / continues in the ast
        patchBreaks(function,end);
        patchContinues(function,end);

        aconst(null);
        mreturn(runFunction.getReturnType());

        return label;
    }

    /**
     * Dispatches on the node id. Nodes with ids 17, 18 and 21 are cast to parameter-definition,
     * variable-definition and argument nodes, and each of those cases attaches the node's line to
     * the returned label. All other nodes go to the statement assembler.
     */
    Object assembleStatement(Node node)
    {
        Object label;

        switch(node.id)
        {
            case 17:
                label = paramDef((ASTparameterDefinition)node);
                addLineNumber(label,node.getLine());
                break;
            case 18:

				int numOfChildren;
				Node child;

                label = varDefStmt((ASTvariableDefinition)node);
                addLineNumber(label,node.getLine());

                numOfChildren = node.jjtGetNumChildren();

                // After the initializer, cfscript statement children are emitted in order by the
                // statement assembler and any other child is skipped. Their labels are not
                // returned.
                for (int i = 0; i < numOfChildren; i++) {
                    child = node.jjtGetChild(i);
                    if (child instanceof ASTcfscriptStatement) 
                            super.assembleStatement(child);
                }              
                break;

            case 21:
                label = argumentDefStmt((ASTcfargument)node);
                addLineNumber(label,node.getLine());
                break;
            default:
                label = super.assembleStatement(node);
        }

        return label;
    }

    static Method variableSet =
      getInstanceMethod(VariableClass,"set",new Class[] { ObjectClass });

    static Method argumentGet =
      getInstanceMethod(ArgumentCollectionClass,"get",new Class[] { intClass });

    static Method argumentGetVar =
      getInstanceMethod(ArgumentCollectionClass,"getVariable",
                        new Class[] { intClass });

    static Method argumentPut =
      getInstanceMethod(ArgumentCollectionClass,"put",
                        new Class[] { ObjectClass, ObjectClass });

    static Method validateArg =
      getDeclaredMethod(UDFMethodClass,"_validateArg",
                        new Class[] { StringClass , booleanClass, 
                                      StringClass, ObjectClass });

    static Method validateArgVar =
      getDeclaredMethod(UDFMethodClass,"_validateArg",new Class[]{StringClass ,
                                                                  booleanClass,
                                                                  StringClass,
                                                                  VariableClass
                                                                  });

    /**
     * Only a definition with an initializer emits code: it loads the prologue's JVM local for the
     * name, evaluates the initializer as an Object and calls Variable.set. Without one, a bare
     * label is returned so the caller still has a place for the line number.
     */
    private Object varDefStmt(ASTvariableDefinition var)
    {
        if (var.initializer != null)
        {
            Object variable = findLocal(var.name);
            Object label = load(variable);
            cast(var.initializer,ObjectClass);
            invokeVoid(variableSet);
            return label;
        }
        return label();
    }

    /**
     * Handles each parameter name in order. Index i uses the i-th child statement when there is
     * one; otherwise argument i is validated as required with no type and put into the local
     * scope. For params [a, b] with one child, a comes from the child and b from
     * arguments.getVariable(1). Returns the first emitted label, or a fresh one when there are no
     * parameters.
     */
    private Object paramDef(ASTparameterDefinition paramdef)
    {
        int count = paramdef.params.size();

        if (count > 0) {
            Object label = null;

            for(int i = 0; i < count; i++) 
            {
                if (paramdef.children != null &&
                    i < paramdef.children.length) 
                {
                    Object stmtLabel = assembleStatement(paramdef.children[i]);
                    if (label == null) label = stmtLabel;
                    if (label == null) 
                    {
                        System.out.println("null from " +
                                           paramdef.children[i]);
                        throw new java.lang.NullPointerException();
                    }
                    continue;
                }
				
                String pName = (String)paramdef.params.elementAt(i);
                Object pVar = createLocal(VariableClass,pName);

                // pVar = functionVar.validateArg...
                load(functionVar);
                aconst(pName);
                zconst(true);
                aconst(null);
                load(argumentsParam);
                iconst(i);
                // The stack now holds the function object, the name, true, null and argument i's
                // Variable, matching validateArgVar's parameters in order.
                invoke(argumentGetVar);

                invoke(validateArgVar);
                store(pVar);

                // localScope.putVariable(pVar);
                Object scopeLabel = load(localScopeParam);
                load(pVar);
                invoke(localPutVariable);
                if (label == null) label = scopeLabel;
                if (label == null) throw new java.lang.NullPointerException();
            }
            return label;
        }
        else
        {
            return label();
        }
    }

    /**
     * required and type come from the tag's attributes at compile time, so they are fixed in the
     * generated code. A missing required attribute means false, and a missing type means null.
     */
    private Object argumentDefStmt(ASTcfargument cfargument)
    {
        ExprNode defaultNode = cfargument.getAttrNode("default");
        ExprNode typeNode =  cfargument.getAttrNode("type");
        ExprNode requiredNode =  cfargument.getAttrNode("required");

        boolean required = false;

        if (requiredNode != null)
        {
            required = Cast._boolean(EvaluateEngine._String(requiredNode));
        }

        String type = null;
        if(typeNode != null)
        {
            type = EvaluateEngine._String(typeNode);
        }

        Object label = null;
        if(defaultNode != null)
        {
            // store the default when the argument was not passed
            label = load(argumentsParam);
            iconst(cfargument.paramIndex);
            invoke(argumentGet);

            // The jump emitted here skips the put, and its target is set below to a label placed
            // after it. The default expression therefore runs only on the path that reaches the
            // put.
            Object ifstart = ifacmpne(null,null);

            load(argumentsParam);
            aconst(cfargument.paramName);

            cast(defaultNode,ObjectClass);

            invokeVoid(argumentPut);
            setTarget(ifstart,label());
        }
        
        Object paramVar = createLocal(VariableClass,cfargument.paramName);

        // With required or a type, the argument passes through _validateArg; otherwise the
        // argument collection's Variable is used as it is.
        if(required || type != null)
        {
            load(functionVar);
            aconst(cfargument.paramName);
            zconst(required);
            aconst(type);
       
            load(argumentsParam);
            iconst(cfargument.paramIndex);
            invoke(argumentGetVar);

            invoke(validateArgVar);
        }
        else
        {
            load(argumentsParam);
            iconst(cfargument.paramIndex);
            invoke(argumentGetVar);
        }
        
        store(paramVar);
        
        Object scopeLabel = load(localScopeParam);
        
        // The returned label is the start of the default handling when there is a default, and the
        // local-scope load otherwise.
        if (label == null)
            label = scopeLabel;

        load(paramVar);// localScope.putVariable(paramVar)
        invoke(localPutVariable);

        return label;
    }

    /**
     * Emits getParamList, getName and getMetaData, plus attribute getters for tag-defined
     * functions. It then adds static-initializer code that builds the metadata AttributeCollection
     * and stores it in the static field that getMetaData returns.
     */
    private void functionMetaData()
    {
        String name = function.functionName.image;
        
        implementMethod(getParamList, new String[] {});

        ASTparameterDefinition astParamDef = function.getParameterdefinition();
        Object[] paramArray = (astParamDef==null) ? new String[] {} : astParamDef.params.toArray();
        newarray(StringClass, paramArray);
        areturn();
        
        implementMethod(getName, new String[] {});
        aconst(name);
        areturn();
        
        /* the metaData method */
        Object metaDataField = createField(ObjectClass, "metaData", 24);
        implementMethod(getMetaData, new String[] {});
        getstatic(metaDataField);
        areturn();
        
        if (function instanceof ASTcffunction)
        {
                ASTcffunction cffunction = (ASTcffunction)function;
                attrGetter(cffunction.attrMap,"ReturnType");
                attrGetter(cffunction.attrMap,"Access");
                attrGetter(cffunction.attrMap,"Roles");
                attrGetter(cffunction.attrMap,"Output");
        }
        

        // Later emission goes to the static initializer until setMethod restores the previous
        // method.
        String oldMethod = setMethod("<clinit>");
        newinstance(AttributeCollectionClass);

        // attrData is a flat name/value list. When the function has no attribute list, Name is
        // added from the function name.
        ArrayList attrData = beginAttrMetadata(function.attrList);
        
        if(function.attrList == null)
        {
                attrData.add("Name");
                attrData.add(name);                
        }
        
        ASTparameterDefinition paramDef = function.getParameterdefinition();
        // Parameters maps to an array with one AttributeCollection per parameter. Tag-defined
        // parameters carry all their argument attributes; script-defined ones carry only Name and
        // Required "true".
        attrData.add("Parameters");
        ArrayList paramData = new ArrayList();

        boolean first = true;
        if(paramDef != null) 
        {
            if(paramDef.children != null) 
            {
                for(int i=0; i<paramDef.children.length;i++) 
                {
                    if(first) 
                    {
                        first=false;
                    }
                    ASTcfargument cfargument = (ASTcfargument)paramDef.children[i];

                    paramData.add(new AttributeCollection(cfargumentMetadata(cfargument).toArray()));
                }
            }
            else // java fn def
            {
                int count = paramDef.params.size();
                for (int i = 0; i < count; i++)
                {
                    String paramName = paramDef.params.get(i).toString();
                    paramData.add(new AttributeCollection(new Object[] { "Name", paramName, "Required", "true" }));
                }
            }
        }
       
        attrData.add(paramData.toArray());
        newarray(ObjectClass,attrData.toArray());
        invokespecial(newAttributeCollection);
        putstatic(metaDataField);
        setMethod(oldMethod); // set it back
    }

    /**
     * Returns the attributes as a flat name/value list in getAttrNames order; name="x" and
     * type="string" give [name, x, type, string]. A null expression gives an empty string, and one
     * that throws NeoException when evaluated at compile time gives [runtime expression].
     */
    ArrayList cfargumentMetadata(ASTcfargument cfargument)
    {
            ArrayList argData = new ArrayList();
            for(Enumeration names = cfargument.getAttrNames();
                names.hasMoreElements();)
            {
                String name = (String)names.nextElement();
                
                argData.add(name);

                ExprNode expr = cfargument.getAttrNode(name);

                try
                {
                        String value = "";
                    if(expr != null) {
                        value = EvaluateEngine._String(expr);
                    } 
                    argData.add(value);
                }
                catch(NeoException ex)
                {
                    argData.add("[runtime expression]");
                }
            }
            return argData;
    }
    
    /**
     * Loads a variable onto the stack. Leaf references use getScalarVar
     * (or its increment/decrement form), other references use getVar.
     */
    Object get(ASTsimpleVariableReference var) 
    {
        // References that need symbol-table support go to the statement assembler; the rest use
        // the JVM local named by the codegen variable name.
        if (var.referenceNeedsSymTabSupport()) {
            return super.get(var);
        } else {
            String varReference = var.getCodegenVariableName();

            Object varLocal = findLocal(varReference);
            
            // The page is loaded before the Variable, so it is the receiver of getScalarVar or
            // getVar, and the label of that load is returned. Increment and decrement operands
            // pass the operator code as an extra int; isIncrDecrOperand gives -1 for any other
            // reference.
            if (var.isLeafReference) {
                Object label = load(pageVar); // reserving a label...
                load(varLocal);// get onto the stack
                int    incrDecrOp = isIncrDecrOperand(var);
    
                if (incrDecrOp != -1) {
                    iconst(incrDecrOp);
                    invoke(getScalarVarIncrDecr);
                } else {
                    invoke(getScalarVar);
                }
                return label;
            } else {
                Object label = load(pageVar); // reserving a label...
                load(varLocal);// get onto the stack
                invoke(getVar);
                return label;
            }
        }
    }
    
    /**
     * For a JVM-local reference the Variable is already on the stack, so varMethod is returned and
     * stringMethod goes unused on that path.
     */
    Method simpleref(ASTsimpleVariableReference ref,Method stringMethod,
                     Method varMethod)
    {
        if (ref.referenceNeedsSymTabSupport()) {
            return super.simpleref(ref,stringMethod,varMethod);
        } else {
            Object local = findLocal(ref.getCodegenVariableName());
            load(local);
            return varMethod;
        }
    }
    
    /**
     * loads the local variable and the value onto the stack and stores
     * the value through setVar.
     */
    Object assignVar(ASTsimpleVariableReference var, ExprNode rval) 
    {
        // Stack order is the Variable, then the value cast to Object, then setVar; the label of
        // the Variable load is returned.
        if (var.referenceNeedsSymTabSupport()) {
            return super.assignVar(var,rval);
        }

        Object varLocal = findLocal(var.getCodegenVariableName());
        // local variable
        Object label = load(varLocal);
        cast(rval,ObjectClass);
        invokeVoid(setVar);

        return label;
    }

    /**
     * Calls the factored block's own method on the function object, passing the tag parent, out
     * and page. That method ends by returning its page argument. The null constant and doReturn
     * are emitted on the path the branch does not take, and the branch continues at the label
     * after them.
     */
    protected Object factoredNode(FactoredNodeAggregation factor)
    {
        Object method = createFactoredMethod(factor);
        
        // Stack: this parent out page
        Object label = load(functionVar);
        load(tagParentVar(factor));
        load(outVar);
        load(pageVar);
        
        //Stack: runintefunction(tagparent, out, pagecontext);
        invokespecial(method);
        
        // Stack: if (runinterfunction(tagparent, out, pagecontext) == null)
        Object factorIf = ifacmpne(null,null);
        
        // Stack: return null;
        aconst(null);
        doReturn(factor);
        
        setTarget(factorIf,label());
        
        return label;
        
    }
    
    /**
     * The helper method is named by the call site, takes tag parent, out and page, and returns
     * Object. setMethod comes before createLocal so that the value local belongs to the helper.
     */
    protected Object createFactoredMethod(FactoredNodeAggregation factor)
    {
        String parentVarName = factor.getParentVar();
        
        Object method = 
            startMethod(factor.callSite,
                        new Class[] {TagClass, JspWriterClass, CFPageClass},
                        new String[] {parentVarName, "out", "parentPage",  },
                        ObjectClass, 2);
        
        String oldMethod = setMethod(factor.callSite);
        
        
        // The emitters read these shared fields, so they point at the helper's locals while the
        // block is emitted. Without the restore below, the outer method would keep emitting
        // against the helper's locals.
        Object oldValueVar = valueVar;
        Object oldParentVar = parentVar;
        Object oldOutVar =outVar;
        Object oldPageVar = pageVar;
        
        valueVar = createLocal(ObjectClass,"value");
        parentVar=findLocal(parentVarName);
        outVar=findLocal("out");
        pageVar = findLocal("parentPage");
        
        block(factor.children);
        
        // return the page
        load(pageVar);
        areturn();
        
        setMethod(oldMethod);
        
        // restore original vars
        valueVar = oldValueVar;
        parentVar = oldParentVar;
        outVar = oldOutVar;
        pageVar = oldPageVar;
        
        return method;
    }
        
    static Class classForName(String name) 
    {
        try 
        {
            return Class.forName(name);
        } 
        catch (ClassNotFoundException e) 
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
