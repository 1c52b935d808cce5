/*
 * Copies one form field's settings into plain fields and returns them through the FormField
 * getters, so the form's validation writer can read a copy the same way it reads a tag. The
 * copying constructor reads the tag's fields directly and normalises a few values on the way. The
 * MXML and XForms hooks pass the copy itself to the builder they receive, and that builder decides
 * which element the field becomes.
 */
package coldfusion.tagext.html.form;

import coldfusion.util.CaseInsensitiveMap;

import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

/**
 * A copy of a form field's attributes, taken when its tag runs. Tag handlers are reused, so the
 * form keeps these copies (not the handlers) as its children and reads them when it writes the
 * validation script, the hidden server-validation fields or the MXML/XForms document at its end.
 */
public class FormFieldData implements FormField, MxmlElement, XFormElement {

    FormTag _parentFormTag;

    public String name;
    public String label;
    public String value;
    protected String type;
    /**
     * Upper-case validation types with duplicates removed, built once from the tag's comma list;
     * for example "INTEGER,RANGE,INTEGER" gives [INTEGER, RANGE].
     */
    protected Vector validate;
    protected String message;
    protected String pattern;
    protected Double min;
    protected Double max;
    protected int maxLength;
    protected boolean required;
    protected String onError;
    protected String onValidate;
    protected boolean validateAt_onBlur;
    protected boolean validateAt_onSubmit;
    protected boolean validateAt_onServer;
    protected String passthrough;
    protected Map props;
    protected String bind;
    protected String width;
    protected String height;

    /**
     * For subclasses that fill the fields themselves. validate and props start empty rather than
     * null; every other field stays null, false or zero.
     */
    protected FormFieldData() {
        validate = new Vector();
        props = new CaseInsensitiveMap();
    }

    public FormFieldData(FormChildTag tag) {
        _parentFormTag = tag._parentFormTag;
        name = tag.name;
        label = tag.label;
        value = tag.value;
        type = tag.type;
        validate = FormChildTag.toTypeList(tag.validate);
        // Read through getMessage, so an unset message is fixed here as the default built from the
        // name; for example, a field named age gets "Error in age text.".
        message = tag.getMessage();
        pattern = tag.pattern;
        min = tag.min;
        max = tag.max;
        maxLength = tag.maxLength;
        required = tag.required;
        onError = tag.onError;
        onValidate = tag.onValidate;
        validateAt_onBlur = tag.validateAt_onBlur;
        validateAt_onSubmit = tag.validateAt_onSubmit;
        validateAt_onServer = tag.validateAt_onServer;
        passthrough = tag.passthrough;
        // A new map, so later changes to the tag's map, which may be the caller's own attribute
        // collection, do not reach this copy.
        props = new CaseInsensitiveMap();
        if (tag.props != null) {
            props.putAll(tag.props);
        }
        bind = tag.bind;
        width = tag.width;
        height = tag.height;
    }

    /** The tag name the field came from, e.g. CFINPUT. */
    public String getTag() {
        // The type prefixed with CF; for example, type TEXTAREA gives CFTEXTAREA.
        return "CF" + type;
    }

    public FormTag getParentFormTag() {
        return _parentFormTag;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public Vector getValidate() {
        return validate;
    }

    public boolean getValidateAt_onBlur() {
        return validateAt_onBlur;
    }

    public boolean getValidateAt_onSubmit() {
        return validateAt_onSubmit;
    }

    public boolean getValidateAt_onServer() {
        return validateAt_onServer;
    }

    public boolean getRequired() {
        return required;
    }

    public String getMessage() {
        return message;
    }

    public String getPattern() {
        return pattern;
    }

    public Double getMin() {
        return min;
    }

    public Double getMax() {
        return max;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public String getOnError() {
        return onError;
    }

    public String getOnValidate() {
        return onValidate;
    }

    public Map getProps() {
        return props;
    }

    public String getBind() {
        return bind;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    /** The element id of the field on the page; the name unless an id attribute was given. */
    public String getId() {
        // props is case-insensitive, so an attribute given as ID or Id also counts; with none, a
        // field named age gets the id age.
        Object id = props.get("id");
        return id == null ? name : id.toString();
    }

    /**
     * Hands this copy to the builder, which adds it under parent; generateXForm does the same for
     * XForms.
     */
    public void generateMxml(MxmlObject xml, Element parent) {
        xml.addField(this, parent);
    }

    public void generateXForm(XFormObject xml, Element parent) {
        xml.addField(this, parent);
    }
}
