package coldfusion.compiler;

/**
 * Two cases of one switch with the same value.
 */
public class DuplicateCaseException extends ParseException {
    public Object caseValue;

    public DuplicateCaseException(Object caseValue) {
        super();
        this.caseValue = caseValue;
    }
}
