package coldfusion.exchange.webdav;

import coldfusion.runtime.ApplicationException;

/**
 * A failed Exchange WebDAV operation. The code says what went wrong: 2 the server answered with
 * an error status (httpStatus), 4 no item has the uid, 8 a start date later than the end date,
 * 9 and 10 bad attachment arguments, 11 the server gave no uid for a new item.
 */
public class WebDAVExceptions extends ApplicationException {

    public int errorCode;
    public int httpStatus = -1;
    public String key;
    public String reason;

    public WebDAVExceptions(int errorCode, String reason) {
        this(errorCode, null, reason);
    }

    public WebDAVExceptions(int errorCode, String key, String reason) {
        this.errorCode = errorCode;
        this.key = key;
        this.reason = reason;
    }

    public WebDAVExceptions(int errorCode, int httpStatus, String key, String reason) {
        this(errorCode, key, reason);
        this.httpStatus = httpStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getMessage() {
        StringBuffer buf = new StringBuffer(reason == null ? "Exchange WebDAV operation failed" : reason);
        if (httpStatus != -1) {
            buf.append(" (HTTP status ").append(httpStatus).append(")");
        }
        return buf.toString();
    }
}
