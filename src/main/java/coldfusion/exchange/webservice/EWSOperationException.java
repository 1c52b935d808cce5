/*
 * Wraps an EWS failure as a runtime error. getMessage gives a localized prefix plus, when a
 * service error is present, either a malformed-ID notice or the error code. The raw error text and
 * key/value details are kept apart for getDetails.
 */
package coldfusion.exchange.webservice;

import coldfusion.runtime.NeoException;

import coldfusion.util.RB;

import java.util.Map;

import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;

/**
 * Exception used to wrap exceptions while communicating with EWS.
 */
public class EWSOperationException extends NeoException {

    /**
     * Resolved once when the class loads, so every message starts with the same localized text.
     */
    private static final String ERROR_PERFORMING_ACTION = RB.getString(EWSOperationException.class, "EWSConnection.ErrorPerformingAction");

    private ServiceError           serviceError;
    private String                 errorMessage;
    private Map<String, String>    errorDetails;

    public EWSOperationException(final ServiceError serviceError, final String errorMessage, final Map<String, String> errorDetails) {
        this.serviceError = serviceError;
        this.errorMessage = errorMessage;
        this.errorDetails = errorDetails;
    }

    @Override
    public String getMessage() {
        StringBuilder builder = new StringBuilder(ERROR_PERFORMING_ACTION);
        // A null service error yields only the prefix; ErrorInvalidIdMalformed gets its own
        // localized text instead of the code.
        if (null != serviceError) {
            if (ServiceError.ErrorInvalidIdMalformed == serviceError) {
                builder.append(" ");
                builder.append(RB.getString(this, "EWSConnection.MalFormedUID"));
            } else {
                builder.append(" ");
                builder.append(RB.getString(this, "EWSConnection.errorCode") + serviceError);
            }
        }
        return builder.toString();
    }

    public String getDetails() {
        // Starts from the raw error text and appends the details map in Map.toString form, such as
        // {key=value}, only when the map is non-empty.
        StringBuilder builder = new StringBuilder(errorMessage);
        if (null != errorDetails && errorDetails.size() > 0) {
            builder.append(" ");
            builder.append(errorDetails.toString());
        }
        return builder.toString();

    }
}
