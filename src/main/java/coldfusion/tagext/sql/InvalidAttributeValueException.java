package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;

/**
 * An attribute of a SQL tag was given an empty or unusable value.
 */
public class InvalidAttributeValueException extends ApplicationException {

    public String tagName;
    public String attribute;

    public InvalidAttributeValueException(GenericTag tag, String attribute) {
        this.tagName = tag == null ? "" : tag.getTagPublicName().toUpperCase();
        this.attribute = attribute;
    }
}
