package coldfusion.tagext.html.form;

import java.util.Vector;

/**
 * The validation view of a form field: what cfform needs to write the client-side checks and the
 * hidden fields of server-side validation.
 */
public interface FormField {

    /** Upper-case field type, e.g. TEXT, CHECKBOX, SELECT, TEXTAREA, CFSLIDER. */
    String getType();

    /** The name the field is submitted under. */
    String getName();

    String getLabel();

    /** Upper-case validation types, e.g. INTEGER, RANGE, REQUIRED. */
    Vector getValidate();

    boolean getValidateAt_onBlur();

    boolean getValidateAt_onSubmit();

    boolean getValidateAt_onServer();

    boolean getRequired();

    String getMessage();

    String getPattern();

    Double getMin();

    Double getMax();

    int getMaxLength();

    String getOnError();

    String getOnValidate();
}
