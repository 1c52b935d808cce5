/*
 * Holds the tag, attribute, rejected value and accepted choices of a switch attribute error. The
 * Collection constructor flattens the choices with join, while the String constructor stores its
 * list as given.
 */
package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

import java.util.Collection;
import java.util.Iterator;

/**
 * Attribute attrName of tag tagName selects what the tag does, and value is none of the
 * choices (validValues, a comma-separated list).
 */
public class IllegalSwitchValueException extends TagValidationException {

    public String tagName;
    public String attrName;
    public String value;
    public String validValues;

    public IllegalSwitchValueException(String tagName, String attrName, String value, Collection validValues) {
        this.tagName = tagName;
        this.attrName = attrName;
        this.value = value;
        this.validValues = join(validValues);
    }

    public IllegalSwitchValueException(String tagName, String attrName, String value, String validValues) {
        this.tagName = tagName;
        this.attrName = attrName;
        this.value = value;
        this.validValues = validValues;
    }

    /**
     * Joins the elements' text with ", " between them. A null or empty collection gives an empty
     * string, so this constructor never leaves validValues null.
     */
    static String join(Collection values) {
        StringBuffer sb = new StringBuffer();
        if (values != null) {
            for (Iterator i = values.iterator(); i.hasNext();) {
                // The separator depends on the buffer's length, so elements whose text is empty at
                // the start get none: "" and "copy" give "copy".
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(i.next());
            }
        }
        return sb.toString();
    }
}
