/*
 * Holds the values a page gave for a raised error in public string fields, which the getters
 * return as they are. The two full constructors normalize them alike, and the two-argument one
 * passes nulls for the rest.
 */
package coldfusion.runtime;

/**
 * The exception of cfthrow (and of throw() in script): its type, message, detail, error code and
 * extended information are the ones the page gave. An empty type is "Application".
 */
public class CustomException extends NeoException {

    public String type;
    public String message;
    public String detail;
    public String errorcode;
    public String extendedinfo;

    public CustomException(String type, String message, String detail, String errorcode, String extendedinfo) {
        super();
        // The type is trimmed, and null or blank becomes Application: " MyApp.Err " gives
        // MyApp.Err, and "  " gives Application.
        this.type = type == null || type.trim().length() == 0 ? "Application" : type.trim();
        // Null becomes an empty string, so the getters return "" rather than null unless a field
        // is reassigned later.
        this.message = message != null ? message : "";
        this.detail = detail != null ? detail : "";
        this.errorcode = errorcode != null ? errorcode : "";
        this.extendedinfo = extendedinfo != null ? extendedinfo : "";
    }

    public CustomException(String type, String message, String detail, String errorcode, String extendedinfo,
                           Throwable rootCause) {
        // The root cause goes to NeoException; this is the only difference from the constructor
        // above.
        super(rootCause);
        this.type = type == null || type.trim().length() == 0 ? "Application" : type.trim();
        this.message = message != null ? message : "";
        this.detail = detail != null ? detail : "";
        this.errorcode = errorcode != null ? errorcode : "";
        this.extendedinfo = extendedinfo != null ? extendedinfo : "";
    }

    public CustomException(String type, String message) {
        this(type, message, null, null, null);
    }

    public String getType() {
        return type;
    }

    /**
     * Returns this class's message field instead of the superclass's.
     */
    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public String getErrorCode() {
        return errorcode;
    }

    public String getExtendedInfo() {
        return extendedinfo;
    }
}
