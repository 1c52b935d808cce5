package coldfusion.exchange.webservice;

import coldfusion.runtime.ApplicationException;

/**
 * A failed Exchange web service call. The code says what went wrong: 1 the response had no
 * response code, 2 it had several faults, 3 the response code was an error, 4 the HTTP status
 * (httpStatus) was not 200, 5 a SOAP fault, 7 a folder was not found.
 */
public class Exchange2007Exception extends ApplicationException {

    public int errorCode;
    public int httpStatus = -1;
    public String reason;

    public Exchange2007Exception(int errorCode, String reason) {
        this.errorCode = errorCode;
        this.reason = reason;
    }

    public Exchange2007Exception(int errorCode, int httpStatus, String reason) {
        this(errorCode, reason);
        this.httpStatus = httpStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getHttpStatus() {
        return httpStatus;
    }

    public String getMessage() {
        StringBuffer buf = new StringBuffer(reason == null ? "Exchange web service call failed" : reason);
        if (httpStatus != -1) {
            buf.append(" (HTTP status ").append(httpStatus).append(")");
        }
        return buf.toString();
    }
}
