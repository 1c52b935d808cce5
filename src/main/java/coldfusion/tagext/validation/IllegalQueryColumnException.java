package coldfusion.tagext.validation;

import coldfusion.compiler.validation.TagValidationException;

/**
 * The column that tag tagName names (through its attribute, or as the column itself) is not a
 * column of the query queryName.
 */
public class IllegalQueryColumnException extends TagValidationException {

    public String queryName;
    public String tagName;
    public String column;

    public IllegalQueryColumnException(String queryName, String tagName, String column) {
        this.queryName = queryName;
        this.tagName = tagName;
        this.column = column;
    }
}
