package coldfusion.tagext.html.form;

import coldfusion.tagext.html.ajax.HtmlAssembler;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

/**
 * The client-side validation of a cfform. For an HTML form it writes the function
 * _CF_check&lt;form&gt;(form) that the form's onsubmit calls: one check per field that has
 * validation types or is required, using the checks of cfform.js (found under the form's
 * script source), then the form's own onSubmit code. It also writes the onblur checks of single
 * fields and the script wrapper of applet markup.
 */
public class JavascriptHelper {

    static final String CFFORM_JS = "/cfform.js";
    static final String MASKS_JS = "/masks.js";

    private final StringBuffer js = new StringBuffer();

    /** For forms that only need the script files (Flash and MXML formats). */
    public JavascriptHelper() {
    }

    /** The script of an HTML form: the script files and its check function. */
    public JavascriptHelper(FormTag form) {
        includeJSFiles(form);
        if (form.childrenWithMask != null && form.childrenWithMask.size() > 0) {
            scriptFile(form.scriptSrc + MASKS_JS);
        }
        boolean ajaxForm = form.containerId != null && form.containerId.length() > 0;
        String formErrorHandler = (!ajaxForm && notBlank(form.onError)) ? form.onError.trim() : "null";

        js.append("<script type=\"text/javascript\">\n");
        js.append("_CF_check").append(form.nameForFunction).append(" = function(_CF_this)\n{\n");
        js.append("    var _CF_v = new _CF_Validator(_CF_this, ").append(formErrorHandler).append(");\n");
        appendFieldChecks(form, js, new HashSet());
        js.append("    return _CF_v.finish(").append(form.submitOnce).append(", ");
        js.append(onSubmitFunction(form.onSubmit)).append(");\n");
        js.append("};\n</script>\n");
    }

    /** Adds the script file of the form checks. */
    public void includeJSFiles(FormTag form) {
        scriptFile(form.scriptSrc + CFFORM_JS);
    }

    public String getJSString() {
        return js.toString();
    }

    private void scriptFile(String src) {
        js.append("<script type=\"text/javascript\" src=\"").append(src).append("\"></script>\n");
    }

    /** One check per field name: radio buttons and checkboxes of one group share it. */
    private static void appendFieldChecks(FormParent parent, StringBuffer js, Set checked) {
        Vector children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            if (child instanceof FormFieldData) {
                if (appendFieldCheck((FormFieldData) child, js, checked.contains(((FormFieldData) child).getName()))) {
                    checked.add(((FormFieldData) child).getName());
                }
            } else if (child instanceof FormParent && child != parent) {
                appendFieldChecks((FormParent) child, js, checked);
            }
        }
    }

    /** Writes the check of a field unless it has none or its group was checked already. */
    private static boolean appendFieldCheck(FormFieldData field, StringBuffer js, boolean groupChecked) {
        Vector types = new Vector(field.getValidate());
        types.remove("SUBMITONCE");
        if (groupChecked || (types.isEmpty() && !field.getRequired())) {
            return false;
        }
        if (!field.getValidateAt_onSubmit() && !field.getValidateAt_onBlur()) {
            // server-side validation only
            return false;
        }
        String type = field.getType() == null ? "TEXT" : field.getType();
        if (type.equals("SUBMIT") || type.equals("BUTTON") || type.equals("RESET") || type.equals("IMAGE")) {
            return false;
        }
        js.append("    _CF_v.check(").append(HtmlAssembler.singleQuote(field.getName())).append(',')
                .append(HtmlAssembler.singleQuote(type)).append(',')
                .append(HtmlAssembler.singleQuote(join(types))).append(',')
                .append(options(field.getLabel(), field.getMessage(), field.getPattern(),
                        field.getMin() == null ? null : field.getMin().toString(),
                        field.getMax() == null ? null : field.getMax().toString(),
                        field.getMaxLength(), field.getRequired(), field.getOnError(), field.getOnValidate()))
                .append(");\n");
        return true;
    }

    /** The form's onSubmit code as a function of the form, or null. */
    private static String onSubmitFunction(String onSubmit) {
        if (!notBlank(onSubmit)) {
            return "null";
        }
        String s = onSubmit.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        if (isScriptName(s)) {
            return s;
        }
        return "function(){ " + onSubmit + " }";
    }

    /**
     * The onblur code of a field: runs its checks when it loses focus. Written inside a
     * double-quoted attribute, so quotes and ampersands come out as entities. min and max may be
     * null or the text "null".
     */
    public static String getOnBlur(FormChildTag tag, String validate, String message, String pattern, String min,
            String max, String maxLength, boolean required) {
        Vector types = FormChildTag.toTypeList(validate);
        types.remove("SUBMITONCE");
        int maxLen = 0;
        try {
            maxLen = Integer.parseInt(maxLength.trim());
        } catch (RuntimeException e) {
            maxLen = 0;
        }
        String code = "_CF_checkOnBlur(this," + HtmlAssembler.singleQuote(tag.getType()) + ","
                + HtmlAssembler.singleQuote(join(types)) + ","
                + options(tag.getLabel(), message, pattern, min, max, maxLen, required, tag.getOnError(), tag.getOnValidate())
                + ");";
        return attributeEncode(code);
    }

    /**
     * Applet markup written by a script, so the browser runs the applet without asking first.
     * The markup stays readable in the noscript copy the callers put before it.
     */
    public static String wrapActiveContent(String content, String scriptSrc) {
        StringBuffer sb = new StringBuffer();
        sb.append("<script type=\"text/javascript\" src=\"").append(scriptSrc).append(CFFORM_JS).append("\"></script>\n");
        sb.append("<script type=\"text/javascript\">\n");
        sb.append("_CF_writeActiveContent(").append(HtmlAssembler.singleQuote(content)).append(");\n");
        sb.append("</script>\n");
        return sb.toString();
    }

    private static String options(String label, String message, String pattern, String min, String max, int maxLength,
            boolean required, String onError, String onValidate) {
        StringBuffer sb = new StringBuffer("{");
        sb.append("required:").append(required);
        if (notBlank(label)) {
            sb.append(",label:").append(HtmlAssembler.singleQuote(label));
        }
        if (message != null) {
            sb.append(",message:").append(HtmlAssembler.singleQuote(message));
        }
        if (notBlank(pattern)) {
            sb.append(",pattern:").append(HtmlAssembler.singleQuote(pattern));
        }
        if (number(min) != null) {
            sb.append(",min:").append(number(min));
        }
        if (number(max) != null) {
            sb.append(",max:").append(number(max));
        }
        if (maxLength > 0) {
            sb.append(",maxlength:").append(maxLength);
        }
        if (notBlank(onError) && isScriptName(onError.trim())) {
            sb.append(",onError:").append(onError.trim());
        }
        if (notBlank(onValidate) && isScriptName(onValidate.trim())) {
            sb.append(",onValidate:").append(onValidate.trim());
        }
        return sb.append('}').toString();
    }

    private static String number(String s) {
        if (s == null || s.trim().length() == 0 || s.trim().equals("null")) {
            return null;
        }
        try {
            double d = Double.parseDouble(s.trim());
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            return (d == Math.rint(d) && Math.abs(d) < 1e15) ? String.valueOf((long) d) : String.valueOf(d);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String join(Vector v) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(v.get(i));
        }
        return sb.toString();
    }

    private static String attributeEncode(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                sb.append("&amp;");
            } else if (c == '"') {
                sb.append("&quot;");
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static boolean notBlank(String s) {
        return s != null && s.trim().length() > 0;
    }

    private static boolean isScriptName(String s) {
        if (s.length() == 0 || !Character.isJavaIdentifierStart(s.charAt(0))) {
            return false;
        }
        for (int i = 1; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!(Character.isJavaIdentifierPart(c) || c == '.')) {
                return false;
            }
        }
        return true;
    }
}
