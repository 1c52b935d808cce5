package coldfusion.compiler;

import coldfusion.compiler.validation.ArgumentAttributeIllegalvalueException;
import coldfusion.jsp.JSTTagInfo;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.util.FastHashtable;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

/**
 * A tag of the page: its name, its attributes (name to value expression, names matched without
 * regard to case) and, once the semantic pass has looked it up, its tag library entry and
 * handler class. The attribute values are also the node's named attributes, so tree passes see
 * them.
 */
public class TagNode extends StatementNode {

    /** The attribute list as parsed; a valueless attribute has a null value node. */
    ASTexprlist attrList;
    /** Attribute name to value expression, built from attrList by initAttr. */
    Hashtable attrMap;
    private Vector attrNames;

    TagInfo tagInfo;
    JSTTagInfo templateInfo;
    Class tagClass;
    int tagCount;
    String tagVar;
    int slot;

    boolean runtimeValidation;
    String switchAttrName;
    String switchAttrList;
    boolean escapeSingleQuotes;

    private String tagName;
    private boolean empty;

    static final String[] QUERY_LOOP_ATTRIBUTES = { "query", "group", "groupcasesensitive", "startrow", "maxrows" };
    private static Class mailTagClass;

    public TagNode(int id) {
        super(id);
    }

    public String getTagName() {
        return tagName;
    }

    void setTagName(String name) {
        tagName = name;
    }

    void setTagName(Token name) {
        tagName = name.image;
    }

    /** The namespace prefix of an imported tag (foo in foo:bar), or "". */
    String getPrefix() {
        String name = getTagName();
        int colon = name == null ? -1 : name.indexOf(':');
        return colon < 0 ? "" : name.substring(0, colon);
    }

    // ---- attributes

    void setAttrList(ASTexprlist e) {
        attrList = e;
        if (e != null) {
            e.jjtSetParent(this);
        }
        initAttr();
    }

    /**
     * Builds the attribute map from the attribute list. A valueless attribute stands for "true".
     */
    void initAttr() throws ParseException {
        attrMap = new FastHashtable();
        attrNames = new Vector();
        if (attrList != null && attrList.children != null) {
            for (int i = 0; i < attrList.children.length; i++) {
                ASTtagAttribute a = (ASTtagAttribute) attrList.children[i];
                ExprNode value = a.getValueNode();
                if (value == null) {
                    value = new ASTliteral("true", this);
                    value.setStartToken(a.getStartToken());
                }
                putAttr(a.getName(), value);
            }
        }
    }

    private void ensureAttr() {
        if (attrMap == null) {
            initAttr();
        }
    }

    private void putAttr(String name, ExprNode value) {
        if (!attrMap.containsKey(name)) {
            attrNames.addElement(name);
        } else {
            for (int i = 0; i < attrNames.size(); i++) {
                if (((String) attrNames.elementAt(i)).equalsIgnoreCase(name)) {
                    attrNames.removeElementAt(i);
                    break;
                }
            }
            attrMap.remove(name);
            attrNames.addElement(name);
        }
        attrMap.put(name, value);
        value.jjtSetParent(this);
    }

    /** The tag's attribute names as written, followed by any other named subtrees. */
    public Enumeration getAttrNames() {
        ensureAttr();
        Vector names = new Vector(attrNames);
        Enumeration others = super.getAttrNames();
        while (others != null && others.hasMoreElements()) {
            names.addElement(others.nextElement());
        }
        return names.elements();
    }

    /** The value expression of the attribute, or null when the tag does not have it. */
    public ExprNode getAttrNode(String name) throws ParseException {
        ensureAttr();
        return (ExprNode) attrMap.get(name);
    }

    /** The value expression of the attribute, or a literal defaultVal when the tag lacks it. */
    ExprNode getAttrNode(String attr, String defaultVal) throws ParseException {
        ExprNode node = getAttrNode(attr);
        if (node == null) {
            ASTliteral lit = new ASTliteral(defaultVal, this);
            lit.setStartToken(getStartToken());
            node = lit;
        }
        return node;
    }

    ExprNode getRequiredAttrNode(String attrName) throws ParseException {
        ExprNode node = getAttrNode(attrName);
        if (node == null) {
            throw new RequiredAttributesException(String.valueOf(getTagName()).toUpperCase(), attrName);
        }
        return node;
    }

    void putAttrNode(String name, ExprNode node) throws ParseException {
        ensureAttr();
        putAttr(name, node);
    }

    public void removeAttrNode(String name) throws ParseException {
        ensureAttr();
        if (attrMap.remove(name) != null) {
            for (int i = 0; i < attrNames.size(); i++) {
                if (((String) attrNames.elementAt(i)).equalsIgnoreCase(name)) {
                    attrNames.removeElementAt(i);
                    break;
                }
            }
        }
    }

    public Node getNamedAttribute(String key) {
        ensureAttr();
        Object value = attrMap.get(key);
        if (value != null) {
            return (Node) value;
        }
        return super.getNamedAttribute(key);
    }

    public void setNamedAttribute(String key, Node value) {
        ensureAttr();
        if (attrMap.containsKey(key)) {
            if (value == null) {
                removeAttrNode(key);
            } else {
                attrMap.put(key, value);
                value.jjtSetParent(this);
            }
        } else {
            super.setNamedAttribute(key, value);
        }
    }

    /** Does the tag take its attributes (also) from a collection at run time? */
    public boolean containsArgumentsAttr() {
        ensureAttr();
        return attrMap.containsKey("attributecollection") || attrMap.containsKey("argumentcollection");
    }

    /**
     * An attribute collection must be a structure; a plain constant string cannot be one.
     */
    public void validateArgsAttr() {
        ensureAttr();
        Object value = attrMap.get("attributecollection");
        if (value instanceof ASTliteral && ((ASTliteral) value).isConstantString()) {
            throw new ArgumentAttributeIllegalvalueException(getTagName());
        }
    }

    /**
     * Leaves the check of which attributes may go together to run time, when the value of the
     * attribute switchAttrName (cffile's action, say) is only known then.
     */
    public void prepareRuntimeAttrValidation(String switchAttrName) throws ParseException {
        ensureAttr();
        runtimeValidation = true;
        this.switchAttrName = switchAttrName;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < attrNames.size(); i++) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(attrNames.elementAt(i));
        }
        switchAttrList = sb.toString();
    }

    /**
     * The attributes to set again on every row when the tag loops over a query (cfmail with a
     * query attribute), or null for a tag that does not.
     */
    Map distributeAttributes() throws ParseException {
        ensureAttr();
        if (tagClass == null || getAttrNode("query") == null) {
            return null;
        }
        try {
            if (mailTagClass == null) {
                mailTagClass = Class.forName("coldfusion.tagext.net.MailTag");
            }
        } catch (Throwable e) {
            return null;
        }
        if (!mailTagClass.isAssignableFrom(tagClass)) {
            return null;
        }
        FastHashtable result = new FastHashtable();
        for (int i = 0; i < attrNames.size(); i++) {
            String name = (String) attrNames.elementAt(i);
            boolean loopControl = name.equalsIgnoreCase("attributecollection");
            for (int j = 0; j < QUERY_LOOP_ATTRIBUTES.length && !loopControl; j++) {
                loopControl = QUERY_LOOP_ATTRIBUTES[j].equalsIgnoreCase(name);
            }
            if (!loopControl) {
                result.put(name, attrMap.get(name));
            }
        }
        return result.isEmpty() ? null : result;
    }

    boolean isDistributedTag() {
        return distributeAttributes() != null;
    }

    // ---- tag library

    TagAttributeInfo getAttributeInfo(TagInfo tagInfo, String attrName) throws TagAttributeNotFoundException {
        TagAttributeInfo[] attrs = tagInfo.getAttributes();
        for (int i = 0; attrs != null && i < attrs.length; i++) {
            if (attrs[i].getName().equalsIgnoreCase(attrName)) {
                return attrs[i];
            }
        }
        throw new TagAttributeNotFoundException(tagInfo, attrName);
    }

    /**
     * The parameter type of the handler's setter for the attribute. Where the setter is
     * overloaded, the one taking the attribute's declared type wins.
     */
    Class getAttributeClass(TagInfo tagInfo, String attrName, Class handlerClass) throws ParseException {
        TagAttributeInfo info = getAttributeInfo(tagInfo, attrName);
        String setter = "set" + Character.toUpperCase(attrName.charAt(0)) + info.getName().substring(1);
        String declared = info.getTypeName();
        Class found = null;
        Method[] methods = handlerClass.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Class[] params = methods[i].getParameterTypes();
            if (params.length == 1 && methods[i].getName().equalsIgnoreCase(setter)) {
                if (declared != null && declared.equals(params[0].getName())) {
                    return params[0];
                }
                if (found == null) {
                    found = params[0];
                }
            }
        }
        if (found == null) {
            throw new TagAttributeNotFoundException(tagInfo, attrName);
        }
        return found;
    }

    Class getTagClass() {
        if (tagClass == null && tagInfo != null) {
            tagClass = getTagClass(tagInfo);
        }
        return tagClass;
    }

    Class getTagClass(TagInfo tagInfo) throws TagClassNotFoundException {
        String className = tagInfo.getTagClassName();
        try {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = TagNode.class.getClassLoader();
            }
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new TagClassNotFoundException(tagInfo, e);
        } catch (LinkageError e) {
            throw new TagClassNotFoundException(tagInfo, e);
        }
    }

    String getTagVar() {
        return tagVar;
    }

    // ---- structure

    /** Was the tag closed right away (an empty element or an end tag with nothing between)? */
    public boolean isEmpty() {
        return empty;
    }

    void setEmpty() {
        empty = true;
    }

    /** Did an end tag give the tag a body? */
    boolean hasEndTag() {
        return children != null && children.length > 0;
    }

    /** Is the tag inside a tag named parent (any case)? */
    public boolean hasParent(String parent) {
        return hasAncestor(parent);
    }

    void setEscapeSingleQuotes(boolean b) {
        escapeSingleQuotes = b;
    }

    /** Gives pe this tag's position unless it has one. */
    public ParseException setStartLocation(ParseException pe) {
        if (pe._getErrorToken() == null) {
            pe._setErrorToken(getStartToken());
        }
        return pe;
    }

    public File getPageFile() {
        NeoTranslationContext tc = getTranslationContext();
        return tc == null ? null : tc.getPageFile();
    }

    public void accept(JJTreeVisitor visitor) throws ParseException {
        visitor.visit(this);
        walkChildren(visitor);
    }

    public String toString() {
        return super.toString() + " <" + getTagName() + ">";
    }

    void dump(String prefix, StringBuffer sb) {
        super.dump(prefix, sb);
        if (attrMap != null) {
            for (int i = 0; i < attrNames.size(); i++) {
                String name = (String) attrNames.elementAt(i);
                sb.append(prefix).append("  @").append(name).append(":\n");
                ((Node) attrMap.get(name)).dump(prefix + "    ", sb);
            }
        }
    }
}
