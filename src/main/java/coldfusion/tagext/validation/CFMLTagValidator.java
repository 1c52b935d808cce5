package coldfusion.tagext.validation;

import coldfusion.compiler.ASTliteral;
import coldfusion.compiler.EvaluateEngine;
import coldfusion.compiler.ExprNode;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TagAttributeNotFoundException;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.validation.CFMLCodeValidator;
import coldfusion.jsp.JRunTagLibraryInfo;
import coldfusion.runtime.CFDouble;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TagNodeWrapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagInfo;

/**
 * The attribute rules of one CFML tag, taken from its tag library entry: which attributes it
 * has, which it requires, the values an attribute accepts, the type a constant value must
 * convert to, and, for a tag whose switch attribute (cffile's action, say) selects what it does,
 * the attributes each switch value requires.
 * <p>
 * The checks run at compile time on the tag's node (constant values are checked there, and a
 * switch attribute whose value is only known at run time is marked for the run-time check),
 * at run time on the attributes of an attribute collection (through a TagNodeWrapper), and at
 * run time on single values and switch values the compiled page hands over.
 */
public class CFMLTagValidator {

    private static final Object NOT_CONSTANT = new Object();

    private final String tagName;
    private final TagInfo tagInfo;
    private final Map attributes = new LinkedHashMap();
    private final List required = new ArrayList();
    private final Map values = new HashMap();
    private final String switchAttribute;
    private final Map switchCases;
    private final boolean acceptsAnyAttribute;

    /**
     * @param tagName the public tag name, as CFFILE
     * @param tagInfo the tag's library entry
     */
    public CFMLTagValidator(String tagName, TagInfo tagInfo) {
        this.tagName = tagName.toUpperCase();
        this.tagInfo = tagInfo;
        TagAttributeInfo[] attrs = tagInfo.getAttributes();
        boolean any = tagInfo.hasDynamicAttributes();
        for (int i = 0; attrs != null && i < attrs.length; i++) {
            String lower = attrs[i].getName().toLowerCase();
            if (attributes.containsKey(lower)) {
                continue;
            }
            attributes.put(lower, attrs[i]);
            if (attrs[i].isRequired()) {
                required.add(lower);
            }
            if (lower.equals("attributecollection")) {
                any = true;
            }
        }
        this.acceptsAnyAttribute = any;
        if (tagInfo instanceof JRunTagLibraryInfo.LibraryTagInfo) {
            JRunTagLibraryInfo.LibraryTagInfo lib = (JRunTagLibraryInfo.LibraryTagInfo) tagInfo;
            for (Iterator i = attributes.keySet().iterator(); i.hasNext();) {
                String lower = (String) i.next();
                String[] allowed = lib.getAttributeValues(lower);
                if (allowed != null) {
                    values.put(lower, allowed);
                }
            }
            String sw = lib.getSwitchAttribute();
            this.switchAttribute = sw == null ? null : sw.toLowerCase();
            this.switchCases = lib.getSwitchCases();
        } else {
            this.switchAttribute = null;
            this.switchCases = Collections.EMPTY_MAP;
        }
    }

    public String getTagName() {
        return tagName;
    }

    public TagInfo getTagInfo() {
        return tagInfo;
    }

    public boolean hasAttribute(String attrName) {
        return attrName != null && attributes.containsKey(attrName.toLowerCase());
    }

    /** Whether the tag takes attributes it does not declare (through an attribute collection). */
    public boolean acceptsAnyAttribute() {
        return acceptsAnyAttribute;
    }

    /** The names (lower case) of the attributes the tag always requires. */
    public String[] getRequiredAttributes() {
        return (String[]) required.toArray(new String[required.size()]);
    }

    /** The values the attribute accepts, or null when any value goes. */
    public String[] getAttributeValues(String attrName) {
        String[] v = attrName == null ? null : (String[]) values.get(attrName.toLowerCase());
        return v == null ? null : (String[]) v.clone();
    }

    /** The switch attribute (lower case), or null. */
    public String getSwitchAttribute() {
        return switchAttribute;
    }

    // ---------------------------------------------------------------- checks of a whole tag

    /**
     * Checks the attributes of tag. Each error goes to validator, which collects or throws it;
     * with no validator the first error is thrown.
     *
     * @param allowSuperfluous whether attributes the tag does not declare are let through
     */
    public void validateAttrConfiguration(TagNode tag, CFMLCodeValidator validator, boolean allowSuperfluous)
            throws ParseException {
        boolean runtime = tag instanceof TagNodeWrapper;
        Map present = new LinkedHashMap();
        for (Enumeration e = tag.getAttrNames(); e.hasMoreElements();) {
            String name = String.valueOf(e.nextElement());
            if (!present.containsKey(name.toLowerCase()) && tag.getAttrNode(name) != null) {
                present.put(name.toLowerCase(), name);
            }
        }
        // An attribute collection may supply what is missing; it is checked when it is known.
        boolean collection = !runtime
                && (present.containsKey("attributecollection") || present.containsKey("argumentcollection"));

        if (!allowSuperfluous && !acceptsAnyAttribute && !collection) {
            for (Iterator i = present.keySet().iterator(); i.hasNext();) {
                String lower = (String) i.next();
                if (!attributes.containsKey(lower) && !lower.equals("attributecollection")) {
                    report(tag, validator, new TagAttributeNotFoundException(tagInfo, (String) present.get(lower)));
                }
            }
        }

        if (!collection) {
            String missing = missing(required, present.keySet());
            if (missing != null) {
                report(tag, validator, new RequiredAttributesException(tagName, missing));
            }
        }

        for (Iterator i = present.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            String lower = (String) entry.getKey();
            if (!attributes.containsKey(lower)) {
                continue;
            }
            Object value = constantValue(tag.getAttrNode((String) entry.getValue()));
            if (value == NOT_CONSTANT) {
                continue;
            }
            ParseException error = checkValue((String) entry.getValue(), (String) value);
            if (error != null) {
                report(tag, validator, error);
            }
        }

        if (switchAttribute != null && present.containsKey(switchAttribute)) {
            String name = (String) present.get(switchAttribute);
            Object value = constantValue(tag.getAttrNode(name));
            if (value == NOT_CONSTANT) {
                if (!runtime && !switchCases.isEmpty()) {
                    tag.prepareRuntimeAttrValidation(name);
                }
            } else if (!collection) {
                String[] req = (String[]) switchCases.get(((String) value).trim().toLowerCase());
                String missing = req == null ? null : missing(toList(req), present.keySet());
                if (missing != null) {
                    report(tag, validator, new RequiredAttributesException(tagName, missing));
                }
            }
        }
    }

    /**
     * The run-time check of a switch attribute whose value was not known at compile time.
     *
     * @param switchValue the value of the switch attribute
     * @param attrList    the names of the attributes the tag was given, comma-separated
     */
    public void validateAttrConfiguration(String switchValue, String attrList) {
        if (switchAttribute == null || switchValue == null) {
            return;
        }
        ParseException error = checkValue(switchAttribute, switchValue);
        if (error != null) {
            throw error;
        }
        Set present = new HashSet();
        if (attrList != null) {
            StringTokenizer st = new StringTokenizer(attrList, ",");
            while (st.hasMoreTokens()) {
                present.add(st.nextToken().trim().toLowerCase());
            }
        }
        if (present.contains("attributecollection") || present.contains("argumentcollection")) {
            return;
        }
        String[] req = (String[]) switchCases.get(switchValue.trim().toLowerCase());
        String missing = req == null ? null : missing(toList(req), present);
        if (missing != null) {
            throw new RequiredAttributesException(tagName, missing);
        }
    }

    /**
     * The run-time check of one attribute value: a simple value of an attribute with a list of
     * accepted values must be one of them. Returns the value.
     */
    public Object validateAttrValue(String attrName, Object value) {
        if (attrName == null || value == null) {
            return value;
        }
        String[] allowed = (String[]) values.get(attrName.toLowerCase());
        if (allowed == null) {
            return value;
        }
        String s = simple(value);
        if (s != null && !contains(allowed, s)) {
            throw new AttributeValueNotFromListException(tagName, attrName, s, join(allowed));
        }
        return value;
    }

    // ---------------------------------------------------------------- helpers

    /** The error of a constant value of attrName, or null when it is fine. */
    private ParseException checkValue(String attrName, String value) {
        String lower = attrName.toLowerCase();
        String[] allowed = (String[]) values.get(lower);
        if (allowed != null && !contains(allowed, value)) {
            return new AttributeValueNotFromListException(tagName, attrName, value, join(allowed));
        }
        TagAttributeInfo info = (TagAttributeInfo) attributes.get(lower);
        String type = info == null ? null : info.getTypeName();
        if (type == null) {
            return null;
        }
        if (type.equals("boolean") || type.equals("java.lang.Boolean")) {
            try {
                Cast._boolean(value);
            } catch (RuntimeException e) {
                return new IllegalAttributeValueException(tagName, attrName,
                        "The value " + value + " cannot be converted to a boolean.");
            }
        } else if (isNumericType(type)) {
            if (CFDouble.tryParse(value) == null) {
                return new IllegalAttributeValueException(tagName, attrName,
                        "The value " + value + " cannot be converted to a number.");
            }
        }
        return null;
    }

    private static boolean isNumericType(String type) {
        return type.equals("int") || type.equals("long") || type.equals("short") || type.equals("double")
                || type.equals("float") || type.equals("java.lang.Integer") || type.equals("java.lang.Long")
                || type.equals("java.lang.Short") || type.equals("java.lang.Double") || type.equals("java.lang.Float");
    }

    /**
     * The value of an attribute as a string when it is known now: a constant of the page, or a
     * simple value of an attribute collection. NOT_CONSTANT otherwise.
     */
    private static Object constantValue(ExprNode node) {
        if (!(node instanceof ASTliteral)) {
            return NOT_CONSTANT;
        }
        try {
            return EvaluateEngine._String(node);
        } catch (RuntimeException e) {
            return NOT_CONSTANT;
        }
    }

    private static String simple(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return Cast._String(value);
        }
        return null;
    }

    private void report(TagNode tag, CFMLCodeValidator validator, ParseException error) throws ParseException {
        if (validator != null) {
            validator.reportError(tag, error);
        } else {
            CFMLCodeValidator.locate(tag, error);
            throw error;
        }
    }

    /** The names of need (upper case, comma-separated) that are not in present, or null. */
    private static String missing(List need, Set present) {
        StringBuffer sb = null;
        for (int i = 0; i < need.size(); i++) {
            String n = (String) need.get(i);
            if (!present.contains(n.toLowerCase())) {
                sb = sb == null ? new StringBuffer() : sb.append(',');
                sb.append(n.toUpperCase());
            }
        }
        return sb == null ? null : sb.toString();
    }

    private static List toList(String[] a) {
        List l = new ArrayList(a.length);
        for (int i = 0; i < a.length; i++) {
            l.add(a[i].toLowerCase());
        }
        return l;
    }

    private static boolean contains(String[] allowed, String value) {
        String v = value.trim();
        for (int i = 0; i < allowed.length; i++) {
            if (allowed[i].equalsIgnoreCase(v)) {
                return true;
            }
        }
        return false;
    }

    private static String join(String[] a) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(a[i]);
        }
        return sb.toString();
    }

    public String toString() {
        return "CFMLTagValidator[" + tagName + "]";
    }
}
