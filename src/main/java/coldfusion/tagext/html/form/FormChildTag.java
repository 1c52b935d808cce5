package coldfusion.tagext.html.form;

import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.FormCache;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.util.CaseInsensitiveMap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * Base of the tags that sit inside a cfform (cfinput, cfselect, cftextarea, cfslider,
 * cftextinput, cfgrid, cftree, ...). It holds the attributes every form field shares: name,
 * value, label, the validation settings, the bind settings and the extra HTML attributes, and
 * finds the enclosing form. Subclasses register a data copy of themselves with the form (see
 * FormFieldData) so the form can write the validation script once all fields are known.
 */
public abstract class FormChildTag extends ChildTag implements FormField {

    static final String VALIDATE_ONBLUR = "ONBLUR";
    static final String VALIDATE_ONSUBMIT = "ONSUBMIT";
    static final String VALIDATE_ONSERVER = "ONSERVER";

    protected FormTag _parentFormTag;
    protected FormParent _parent;

    protected String name;
    protected String label;
    protected String value = "";
    protected String type = "TEXT";

    /** Upper-case comma list of validation types; empty when none. */
    protected String validate = "";
    protected String validateAt = VALIDATE_ONSUBMIT;
    protected boolean validateAt_onBlur = false;
    protected boolean validateAt_onSubmit = true;
    protected boolean validateAt_onServer = false;

    protected String message;
    protected String pattern;
    protected Double min;
    protected Double max;
    protected int maxLength;
    protected boolean required;
    protected String onError;
    protected String onValidate;

    protected String passthrough;
    protected Map props = new CaseInsensitiveMap();

    protected String bind;
    protected String bindAttribute = "value";
    protected boolean bindOnLoad = false;
    protected String onBindError;

    protected String width;
    protected String height;

    protected FormChildTag(Class ancestorClass) {
        super(ancestorClass);
    }

    /**
     * The enclosing form. Subclasses whose ancestor is not a form (cftreeitem) override this.
     */
    protected void setAncestor(Tag ancestor) {
        _parentFormTag = (FormTag) ancestor;
    }

    public FormTag getParentFormTag() {
        return _parentFormTag;
    }

    /**
     * The nearest enclosing collector of form fields; the form itself unless a field group sits
     * between this tag and the form.
     */
    protected FormParent findFormParent() {
        Tag t = getParent();
        while (t != null) {
            if (t instanceof FormParent) {
                return ((FormParent) t).getThisParentObject();
            }
            t = t.getParent();
        }
        if (_parentFormTag == null) {
            throw new coldfusion.tagext.ParentTagNotFoundException("CFFORM", getTagPublicName().toUpperCase(Locale.ENGLISH));
        }
        return _parentFormTag;
    }

    /**
     * Puts an object into the form cache for the Flash side of a form to fetch, for the time the
     * form allows, and returns its cache id.
     */
    protected String populateFormCache(Object obj) {
        Long timeout = (_parentFormTag != null) ? _parentFormTag.timeout : new Long(0);
        return FormCache.getFormCacheInstance().put(obj, timeout);
    }

    // ---- attributes

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Types are kept upper-case; "text" is stored as "TEXT". */
    public void setType(String type) {
        this.type = type.toUpperCase(Locale.ENGLISH);
    }

    public String getType() {
        return type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message != null ? message : "Error in " + name + " text.";
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMin() {
        return min;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public Double getMax() {
        return max;
    }

    /**
     * "min,max"; either bound may be left out ("5," or ",10"). A bound that is not a number is an
     * error.
     */
    public void setRange(String range) {
        min = null;
        max = null;
        if (range == null) {
            return;
        }
        String r = range.trim();
        int comma = r.indexOf(',');
        String lo = (comma == -1) ? r : r.substring(0, comma);
        String hi = (comma == -1) ? "" : r.substring(comma + 1);
        min = parseBound(lo.trim(), range);
        max = parseBound(hi.trim(), range);
    }

    private Double parseBound(String s, String range) {
        if (s.length() == 0) {
            return null;
        }
        try {
            return new Double(Double.parseDouble(s));
        } catch (NumberFormatException e) {
            throw new IllegalAttributeValueException(getTagPublicName().toUpperCase(Locale.ENGLISH), "Range",
                    "The range \"" + range + "\" must be two numbers separated by a comma.");
        }
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean getRequired() {
        return required;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public String getOnError() {
        return onError;
    }

    public boolean isOnErrorSet() {
        return onError != null && onError.trim().length() > 0;
    }

    public void setOnValidate(String onValidate) {
        this.onValidate = onValidate;
    }

    public String getOnValidate() {
        return onValidate;
    }

    /** Stored as an upper-case comma list without blanks: "integer, range" gives "INTEGER,RANGE". */
    public void setValidate(String validate) {
        StringBuffer sb = new StringBuffer();
        if (validate != null) {
            StringTokenizer st = new StringTokenizer(validate, ",");
            while (st.hasMoreTokens()) {
                String t = st.nextToken().trim().toUpperCase(Locale.ENGLISH);
                if (t.length() == 0) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(t);
            }
        }
        this.validate = sb.toString();
    }

    /** The validation types as a list, e.g. [INTEGER, RANGE]. */
    public Vector getValidate() {
        return toTypeList(validate);
    }

    static Vector toTypeList(String validate) {
        Vector v = new Vector();
        if (validate != null) {
            StringTokenizer st = new StringTokenizer(validate, ",");
            while (st.hasMoreTokens()) {
                String t = st.nextToken().trim().toUpperCase(Locale.ENGLISH);
                if (t.length() > 0 && !v.contains(t)) {
                    v.add(t);
                }
            }
        }
        return v;
    }

    /** Any of onBlur, onSubmit and onServer, comma separated. */
    public void setValidateat(String validateAt) {
        this.validateAt = validateAt;
        validateAt_onBlur = false;
        validateAt_onSubmit = false;
        validateAt_onServer = false;
        List values = CFPage.ListToArray(validateAt);
        for (int i = 0; i < values.size(); i++) {
            String v = values.get(i).toString().trim().toUpperCase(Locale.ENGLISH);
            if (v.equals(VALIDATE_ONBLUR)) {
                validateAt_onBlur = true;
            } else if (v.equals(VALIDATE_ONSUBMIT)) {
                validateAt_onSubmit = true;
            } else if (v.equals(VALIDATE_ONSERVER)) {
                validateAt_onServer = true;
            }
        }
    }

    public String getValidateat() {
        return validateAt;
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

    public void setPassthrough(String passthrough) {
        this.passthrough = passthrough;
    }

    public String getPassthrough() {
        return passthrough;
    }

    /**
     * The attributes the tag does not declare (class, id, style, event handlers, ...), keyed
     * case-insensitively. They are written onto the generated element.
     */
    public void setAttributecollection(Map attributes) {
        if (attributes instanceof CaseInsensitiveMap) {
            props = attributes;
        } else {
            props = new CaseInsensitiveMap();
            if (attributes != null) {
                props.putAll(attributes);
            }
        }
    }

    public Map getProps() {
        return props;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getBind() {
        return bind;
    }

    public void setBindAttribute(String bindAttribute) {
        this.bindAttribute = bindAttribute;
    }

    public String getBindAttribute() {
        return bindAttribute;
    }

    public void setBindOnLoad(boolean bindOnLoad) {
        this.bindOnLoad = bindOnLoad;
    }

    public boolean getBindOnLoad() {
        return bindOnLoad;
    }

    public void setOnBindError(String onBindError) {
        this.onBindError = onBindError;
    }

    public String getOnBindError() {
        return onBindError;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getWidth() {
        return width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getHeight() {
        return height;
    }

    /**
     * A date value in the month/day/year form the date field script reads, e.g. "2024-03-07" or
     * "March 7, 2024" gives "03/07/2024".
     */
    protected String parseDate(String s) {
        Date d;
        try {
            d = Cast._Date(s.trim());
        } catch (RuntimeException e) {
            throw new IllegalAttributeValueException("CFINPUT", "Value",
                    "The value \"" + s + "\" of a datefield is not a date.");
        }
        return new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(d);
    }

    /**
     * Puts the shared attributes back to their defaults so a reused handler starts clean.
     */
    public int doEndTag() throws JspException {
        resetFieldState();
        return EVAL_PAGE;
    }

    protected void resetFieldState() {
        name = null;
        label = null;
        value = "";
        type = "TEXT";
        validate = "";
        validateAt = VALIDATE_ONSUBMIT;
        validateAt_onBlur = false;
        validateAt_onSubmit = true;
        validateAt_onServer = false;
        message = null;
        pattern = null;
        min = null;
        max = null;
        maxLength = 0;
        required = false;
        onError = null;
        onValidate = null;
        passthrough = null;
        props = new CaseInsensitiveMap();
        bind = null;
        bindAttribute = "value";
        bindOnLoad = false;
        onBindError = null;
        width = null;
        height = null;
        _parent = null;
    }

    public void release() {
        super.release();
    }
}
