package coldfusion.compiler.validation;

import coldfusion.compiler.ParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All the errors a validation pass found in a page, thrown once at its end instead of stopping
 * at the first. The errors are kept in the order they were found; the position of this
 * exception is that of the first.
 */
public class CFMLCompileError extends ParseException {

    private final List errors = new ArrayList();

    public CFMLCompileError() {
        super();
    }

    public synchronized void addError(ParseException error) {
        if (error == null || error == this) {
            return;
        }
        if (error instanceof CFMLCompileError) {
            List more = ((CFMLCompileError) error).getValidationResult();
            for (int i = 0; i < more.size(); i++) {
                addError((ParseException) more.get(i));
            }
            return;
        }
        errors.add(error);
        if (_getErrorToken() == null && error._getErrorToken() != null) {
            _setErrorToken(error._getErrorToken());
        }
        if (_getPageFile() == null && error._getPageFile() != null) {
            _setPageFile(error._getPageFile());
        }
    }

    /** The errors found, a list of ParseException; empty when the page is valid. */
    public synchronized List getValidationResult() {
        return Collections.unmodifiableList(new ArrayList(errors));
    }

    public synchronized int getErrorCount() {
        return errors.size();
    }

    public String getMessage() {
        List list = getValidationResult();
        if (list.isEmpty()) {
            return "No compile errors were found.";
        }
        if (list.size() == 1) {
            return ((ParseException) list.get(0)).getMessage();
        }
        return list.size() + " errors were found while compiling the page. The first is: "
                + ((ParseException) list.get(0)).getMessage();
    }

    /** One line per error: its message, then its detail (which gives its position). */
    public String getDetail() {
        List list = getValidationResult();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            ParseException e = (ParseException) list.get(i);
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(i + 1).append(". ").append(e.getMessage());
            String detail = e.getDetail();
            if (detail != null && detail.length() > 0) {
                sb.append(' ').append(detail);
            }
        }
        return sb.toString();
    }
}
