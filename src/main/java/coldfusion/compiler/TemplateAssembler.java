package coldfusion.compiler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import coldfusion.runtime.AttributeCollection;
import coldfusion.runtime.NeoException;

/**
 * Assembles the classes of one page from its analysed tree: a class per user-defined function
 * (FunctionAssembler) and the page class itself, which extends the translation context's base
 * class (CFPage, CFComponent or CFInterface, all CfJspPage subclasses). Returns class name to
 * class bytes.
 *
 * The page class has:
 * - runPage(): the page body. It returns null; a tag that ends the page early returns null too.
 * - registerUDFs(): registerUDF(name, udf) for each function of the page, the functions being
 *   static instances made when the class is initialized.
 * - bindPageVariables(VariableScope, LocalScope): the superclass version, then one Variable field
 *   per declared page variable, bound with bindPageVariable(name, localScope).
 * - getMetadata(): the component attributes, FUNCTIONS (the functions' metadata) and PROPERTIES.
 * - getExtends(), getImplements(), getOutput(): the constant component attributes, or null.
 * - the static objects the translation context recorded, each made with its no-argument
 *   constructor, and the switch and catch tables the statements need.
 */
public class TemplateAssembler extends StmtAssembler {

    static final int ACC_PUBLIC = 1;
    static final int ACC_PRIVATE = 2;
    static final int ACC_PROTECTED = 4;
    static final int ACC_STATIC = 8;
    static final int ACC_FINAL = 16;

    private String className;
    private ASTstart start;

    public TemplateAssembler() {
    }

    /**
     * Assembles the page and its functions; the map holds class name to class bytes.
     */
    public Map assemble(ASTstart start, NeoTranslationContext tc) throws IOException {
        this.tc = tc;
        this.start = start;
        this.className = tc.getClassName();
        Map classes = new HashMap();

        Collector found = new Collector();
        found.scan(start);
        boolean isInterface = isInterface(start, tc);

        // the functions: one class each
        List functions = orderedFunctions(found.functions, tc);
        // closures (functions written as values) get their class only: each is made where its
        // expression runs, not registered with the page
        for (Iterator c = functions.iterator(); c.hasNext();) {
            ASTfunctionDefinition fn = (ASTfunctionDefinition) c.next();
            if (fn.jjtGetParent() instanceof ASTclosure) {
                new FunctionAssembler(tc, fn).assemble(classes, isInterface);
                c.remove();
            }
        }
        String[] udfNames = new String[functions.size()];
        String[] udfClasses = new String[functions.size()];
        for (int i = 0; i < functions.size(); i++) {
            ASTfunctionDefinition fn = (ASTfunctionDefinition) functions.get(i);
            FunctionAssembler fa = new FunctionAssembler(tc, fn);
            fa.assemble(classes, isInterface);
            udfNames[i] = fn.getCodeGenName();
            udfClasses[i] = fa.getClassName();
        }

        Class base = tc.getBaseClass();
        startClass(className, base, new Class[0], tc.getPagePath());

        // the static objects (for example the lock of a cflock without a name)
        Map statics = tc.getStaticObjects();
        Iterator it = new TreeSet(statics.keySet()).iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            Class type = (Class) statics.get(name);
            Object field = createField(type, name, ACC_PUBLIC | ACC_STATIC | ACC_FINAL);
            setMethod("<clinit>");
            newinstance(type);
            invokespecial(getConstructor(type, new Class[0]));
            putstatic(field);
        }

        // the functions, made once per class
        Object[] udfFields = new Object[functions.size()];
        for (int i = 0; i < udfFields.length; i++) {
            udfFields[i] = createField(UDFMethodClass, "__udf_" + udfNames[i], ACC_PUBLIC | ACC_STATIC | ACC_FINAL);
            setMethod("<clinit>");
            newinstance(udfClasses[i]);
            invokeConstructor(udfClasses[i], new Class[0]);
            putstatic(udfFields[i]);
        }

        // the page variables
        TreeSet pageVariables = new TreeSet(tc.getVariables().keySet());
        pageVariables.addAll(found.fieldNames);
        it = pageVariables.iterator();
        while (it.hasNext()) {
            createField(VariableClass, (String) it.next(), ACC_PUBLIC);
        }

        runPage();
        registerUDFs(udfNames, udfFields);
        if (!pageVariables.isEmpty()) {
            bindPageVariables(pageVariables);
        }
        Map attributes = componentAttributes(start);
        metadata(attributes, udfFields, orderedProperties(found.properties, tc), tc);
        stringGetter("getExtends", attributeString(attributes, "extends"));
        stringGetter("getImplements", attributeString(attributes, "implements"));
        stringGetter("getOutput", attributeString(attributes, "output"));

        classes.put(className, getBytes());
        return classes;
    }

    // ------------------------------------------------------------------ statements

    /**
     * Function definitions and property declarations are compiled elsewhere (their own classes,
     * the metadata), and cfimport and the component tag act at parse time; where they stand in
     * the body nothing runs.
     */
    Object assembleStatement(Node node) {
        if (node instanceof ASTfunctionDefinition || node instanceof ASTcfproperty
                || node instanceof ASTcfimport || node instanceof ASTcfcomponent) {
            return label();
        }
        return super.assembleStatement(node);
    }

    /**
     * public Object runPage(): out and parent come from the page, then the body.
     */
    private void runPage() {
        startMethod("runPage", new String[0], new String[0], "java.lang.Object", ACC_PUBLIC,
                new String[] { "java/lang/Throwable" });
        setMethod("runPage");
        pageVar = findLocal("this");
        outVar = createLocal(JspWriterClass, "out");
        valueVar = createLocal(ObjectClass, "value");
        parentVar = createLocal(TagClass, "parent");

        Object first = load(pageVar);
        getfield(pageContext);
        invoke(getOut);
        store(outVar);
        load(pageVar);
        getfield(pageParent);
        store(parentVar);
        if (start.getLine() > 0) {
            addLineNumber(first, start.getLine());
        }

        block(start.children);

        Object end = label();
        patchBreaks(start, end);
        patchContinues(start, end);
        aconst(null);
        areturn();
    }

    // ------------------------------------------------------------------ functions

    /**
     * public void registerUDFs(): registerUDF(NAME, udf) for each function of the page.
     */
    private void registerUDFs(String[] names, Object[] fields) {
        Method registerUDF = getDeclaredMethod(CfJspPageClass, "registerUDF", new Class[] { StringClass, UDFMethodClass });
        startMethod("registerUDFs", new Class[0], new String[0], voidClass, ACC_PUBLIC);
        setMethod("registerUDFs");
        Object self = findLocal("this");
        for (int i = 0; i < names.length; i++) {
            load(self);
            aconst(names[i]);
            getstatic(fields[i]);
            invokeVoid(registerUDF);
        }
        vreturn();
    }

    /**
     * The functions in the order they appear in the page, then any other function the context
     * registered.
     */
    private static List orderedFunctions(List inTree, NeoTranslationContext tc) {
        Map byName = new LinkedHashMap();
        for (int i = 0; i < inTree.size(); i++) {
            ASTfunctionDefinition fn = (ASTfunctionDefinition) inTree.get(i);
            if (fn.functionName != null && !byName.containsKey(fn.getCodeGenName())) {
                byName.put(fn.getCodeGenName(), fn);
            }
        }
        Iterator it = new TreeSet(tc.getUdfTable().keySet()).iterator();
        while (it.hasNext()) {
            Object key = it.next();
            ASTfunctionDefinition fn = (ASTfunctionDefinition) tc.getUdfTable().get(key);
            if (fn != null && fn.functionName != null && !byName.containsKey(fn.getCodeGenName())) {
                byName.put(fn.getCodeGenName(), fn);
            }
        }
        return new ArrayList(byName.values());
    }

    /**
     * The cfproperty declarations, those in the tree and those the context registered (the
     * parser may take them off the tree), in page order.
     */
    private static List orderedProperties(List inTree, NeoTranslationContext tc) {
        List result = new ArrayList(inTree);
        Iterator it = tc.getPropertyTable().values().iterator();
        while (it.hasNext()) {
            Object p = it.next();
            if (!result.contains(p)) {
                result.add(p);
            }
        }
        java.util.Collections.sort(result, (a, b) -> {
            Token ta = ((Node) a).getStartToken();
            Token tb = ((Node) b).getStartToken();
            int la = ta == null ? 0 : ta.beginLine;
            int lb = tb == null ? 0 : tb.beginLine;
            if (la != lb) {
                return la < lb ? -1 : 1;
            }
            int ca = ta == null ? 0 : ta.beginColumn;
            int cb = tb == null ? 0 : tb.beginColumn;
            return ca < cb ? -1 : ca > cb ? 1 : 0;
        });
        return result;
    }

    // ------------------------------------------------------------------ page variables

    /**
     * public void bindPageVariables(VariableScope, LocalScope): the superclass binds the scopes,
     * then each page variable field gets its Variable.
     */
    private void bindPageVariables(TreeSet names) {
        Method superBind = getDeclaredMethod(CfJspPageClass, "bindPageVariables", new Class[] { VariableScopeClass, LocalScopeClass });
        Method bind = getDeclaredMethod(CfJspPageClass, "bindPageVariable", new Class[] { StringClass, LocalScopeClass });
        startMethod("bindPageVariables", new Class[] { VariableScopeClass, LocalScopeClass },
                new String[] { "varscope", "locscope" }, voidClass, ACC_PUBLIC);
        setMethod("bindPageVariables");
        Object self = findLocal("this");
        Object varscope = findLocal("varscope");
        Object locscope = findLocal("locscope");
        load(self);
        load(varscope);
        load(locscope);
        invokespecial(superBind);
        Iterator it = names.iterator();
        while (it.hasNext()) {
            String name = (String) it.next();
            load(self);
            load(self);
            aconst(name);
            load(locscope);
            invoke(bind);
            cast(bind.getReturnType(), VariableClass);
            putfield(name, VariableClass);
        }
        vreturn();
    }

    // ------------------------------------------------------------------ metadata

    /**
     * A static AttributeCollection built when the class is initialized: the component
     * attributes, FUNCTIONS (the metadata of each function) and PROPERTIES (the attributes of
     * each cfproperty), returned by getMetadata().
     */
    private void metadata(Map attributes, Object[] udfFields, List properties, NeoTranslationContext tc) {
        Object field = createField(ObjectClass, "metaData", ACC_PRIVATE | ACC_STATIC);

        List pairs = new ArrayList();
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            pairs.add(e.getKey());
            pairs.add(e.getValue());
        }

        setMethod("<clinit>");
        newinstance(AttributeCollectionClass);
        newarray(ObjectClass, pairs.size() + 4);
        int slot = 0;
        for (int i = 0; i < pairs.size(); i++) {
            dup();
            iconst(slot++);
            aconst(pairs.get(i));
            aastore();
        }

        // FUNCTIONS: each function's own metadata
        dup();
        iconst(slot++);
        aconst("FUNCTIONS");
        aastore();
        dup();
        iconst(slot++);
        newarray(ObjectClass, udfFields.length);
        for (int i = 0; i < udfFields.length; i++) {
            dup();
            iconst(i);
            getstatic(udfFields[i]);
            invoke(getMetaData);
            aastore();
        }
        aastore();

        // PROPERTIES: the attributes of each cfproperty, in page order
        dup();
        iconst(slot++);
        aconst("PROPERTIES");
        aastore();
        dup();
        iconst(slot++);
        Object[] props = new Object[properties.size()];
        for (int i = 0; i < props.length; i++) {
            props[i] = new AttributeCollection(tagAttributes((TagNode) properties.get(i)).toArray());
        }
        newarray(ObjectClass, props);
        aastore();

        invokespecial(newAttributeCollection);
        putstatic(field);

        startMethod("getMetadata", new Class[0], new String[0], ObjectClass, ACC_PUBLIC);
        setMethod("getMetadata");
        getstatic(field);
        areturn();
    }

    /**
     * public String name(): the constant, or null.
     */
    private void stringGetter(String name, String value) {
        startMethod(name, new Class[0], new String[0], StringClass, ACC_PUBLIC);
        setMethod(name);
        aconst(value);
        areturn();
    }

    private static String attributeString(Map attributes, String name) {
        Iterator it = attributes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            if (name.equalsIgnoreCase((String) e.getKey())) {
                Object v = e.getValue();
                return v == null ? null : v.toString();
            }
        }
        return null;
    }

    /**
     * The attributes of the component (or interface) tag as name to constant string, in the order
     * written; empty for a plain page.
     */
    private Map componentAttributes(ASTstart start) {
        Map result = new LinkedHashMap();
        List pairs = tagAttributes(start);
        for (int i = 0; i + 1 < pairs.size(); i += 2) {
            result.put(pairs.get(i), pairs.get(i + 1));
        }
        return result;
    }

    /**
     * Name, value, name, value... for the tag's attributes. A value that is not a constant is
     * recorded as "[runtime expression]".
     */
    private static List tagAttributes(TagNode tag) {
        List result = new ArrayList();
        if (tag == null) {
            return result;
        }
        Enumeration names = tag.getAttrNames();
        while (names != null && names.hasMoreElements()) {
            String name = (String) names.nextElement();
            ExprNode value = tag.getAttrNode(name);
            if (value == null) {
                Node other = tag.getNamedAttribute(name);
                if (other != null) {
                    continue; // a named subtree that is not an attribute
                }
            }
            String s;
            try {
                s = value == null ? "" : EvaluateEngine._String(value);
            } catch (NeoException ex) {
                s = "[runtime expression]";
            } catch (RuntimeException ex) {
                s = "[runtime expression]";
            }
            result.add(name);
            result.add(s);
        }
        return result;
    }

    private static boolean isInterface(ASTstart start, NeoTranslationContext tc) {
        if (start.isInterface()) {
            return true;
        }
        Class base = tc.getBaseClass();
        return base != null && base.getName().equals("coldfusion.runtime.CFInterface");
    }

    // ------------------------------------------------------------------ tree scan

    /**
     * Finds, in page order, the function definitions, the property declarations and the page
     * variable fields read anywhere in the tree (children, named subtrees and the expressions
     * embedded in literals).
     */
    private static final class Collector {
        final List functions = new ArrayList();
        final List properties = new ArrayList();
        final TreeSet fieldNames = new TreeSet();
        private final IdentityHashMap seen = new IdentityHashMap();

        void scan(Node n) {
            if (n == null || seen.put(n, n) != null) {
                return;
            }
            if (n instanceof ASTfunctionDefinition) {
                functions.add(n);
            } else if (n instanceof ASTcfproperty) {
                properties.add(n);
            } else if (n instanceof InstanceFieldReference) {
                fieldNames.add(((InstanceFieldReference) n).name);
            }
            for (int i = 0; n.children != null && i < n.children.length; i++) {
                scan(n.children[i]);
            }
            Enumeration keys = n.getAttrNames();
            while (keys != null && keys.hasMoreElements()) {
                scan(n.getNamedAttribute(String.valueOf(keys.nextElement())));
            }
            if (n instanceof ASTliteral && ((ASTliteral) n).tokens != null) {
                List tokens = ((ASTliteral) n).tokens;
                for (int i = 0; i < tokens.size(); i++) {
                    if (tokens.get(i) instanceof Node) {
                        scan((Node) tokens.get(i));
                    }
                }
            }
        }
    }
}
