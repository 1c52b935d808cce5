package coldfusion.compiler.validation;

import coldfusion.compiler.JJTreeVisitor;
import coldfusion.compiler.ParseException;
import coldfusion.compiler.TagNode;
import coldfusion.compiler.Token;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.validation.CFMLTagValidator;

import java.io.File;

/**
 * The validation pass of the compiler: checks the attributes of every CFML tag of a page against
 * the tag library (see CFMLTagValidator). Made with a CFMLCompileError it collects all the errors
 * there, for the caller to throw at the end; made without, it throws the first.
 */
public class CFMLCodeValidator extends JJTreeVisitor {

    private final CFMLCompileError errors;

    public CFMLCodeValidator() {
        this(null);
    }

    public CFMLCodeValidator(CFMLCompileError errors) {
        this.errors = errors;
    }

    /** Whether errors are collected rather than thrown. */
    public boolean isCollectingErrors() {
        return errors != null;
    }

    /** Where errors are collected, or null. */
    public CFMLCompileError getErrors() {
        return errors;
    }

    public void visit(TagNode tag) throws ParseException {
        CFMLTagValidator validator = CFMLTagLibrary.lookup(tag.getTagName());
        if (validator == null) {
            return;
        }
        if (tag.containsArgumentsAttr()) {
            try {
                tag.validateArgsAttr();
            } catch (ParseException e) {
                reportError(tag, e);
            }
        }
        validator.validateAttrConfiguration(tag, this, false);
    }

    /**
     * An error found in tag: given the tag's position and page, then collected or thrown.
     */
    public void reportError(TagNode tag, ParseException error) throws ParseException {
        locate(tag, error);
        if (errors == null) {
            throw error;
        }
        errors.addError(error);
    }

    /** Gives error the position and page of tag, where it has none. */
    public static void locate(TagNode tag, ParseException error) {
        if (tag == null || error == null) {
            return;
        }
        if (error._getErrorToken() == null) {
            Token t = tag.getStartToken();
            if (t != null) {
                error._setErrorToken(t);
            }
        }
        if (error._getPageFile() == null) {
            try {
                File page = tag.getPageFile();
                if (page != null) {
                    error._setPageFile(page);
                }
            } catch (RuntimeException e) {
                // the tag does not know its page
            }
        }
    }
}
