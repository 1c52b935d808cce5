package coldfusion.compiler.validation;

import coldfusion.compiler.ParseException;
import coldfusion.compiler.Token;

/**
 * Base of the errors found when a tag's attributes are checked against its description: at
 * compile time by CFMLCodeValidator (the error then carries the tag's position), or at run time
 * by the tag handlers themselves and by the checks of attribute collections.
 */
public class TagValidationException extends ParseException {

    /** The tag the error is about, where a subclass names it. */
    public String tagName;

    public TagValidationException() {
        super();
    }

    public TagValidationException(Token errorToken) {
        super(errorToken);
    }
}
