/*
 * Snapshots a finished request for the monitoring store. The RequestMonitorData constructor reads
 * every figure once, turns the recorded throwable into a message, and raises the response code of
 * failed requests. After construction there are only getters. The no-argument constructor leaves
 * every field at its default: null, zero or false.
 */
package coldfusion.monitor.beans;

import coldfusion.monitor.util.RequestMonitorData;

import java.util.Map;

/**
 * The summary of one finished request sent to the monitoring store.
 */
public class RequestData
{
    private String threadId;
    private String templatePath;
    private String requestFunctionName;
    private String applicationName;
    private String reqType;
    private String uri;
    private String url;
    private String httpMethod;
    private String queryParameters;
    private String clientIp;
    private String responseContentType;
    private int responseCode;
    private long requestStartTime;
    private long requestEndTime;
    /**
     * Taken as reported by the monitor data, not computed here from the start and end times.
     */
    private long responseTime;
    private long estimatedMaxMemory;
    private boolean error;
    private boolean timeOut;
    private String errorMessage;
    /**
     * These two maps are held exactly as getReqMap and getRespMap returned them; this class makes
     * no copy of its own.
     */
    private Map<String, String> reqMap;
    private Map<String, String> respMap;

    public RequestData()
    {
    }

    /**
     * Takes the figures of a finished request.
     */
    public RequestData(RequestMonitorData rmd)
    {
        threadId = rmd.getThreadId();
        templatePath = rmd.getTemplatePath();
        requestFunctionName = rmd.getRequestFunctionName();
        applicationName = rmd.getApplicationName();
        reqType = rmd.getReqType();
        uri = rmd.getUri();
        url = rmd.getUrl();
        httpMethod = rmd.getHttpMethod();
        queryParameters = rmd.getQueryParameters();
        clientIp = rmd.getClientIp();
        responseContentType = rmd.getResponseContentType();
        responseCode = rmd.getResponseCode();
        requestStartTime = rmd.getRequestStartTime();
        requestEndTime = rmd.getRequestEndTime();
        responseTime = rmd.getResponseTime();
        estimatedMaxMemory = rmd.getEstimatedMaxMemory();
        error = rmd.isError();
        timeOut = rmd.isTimeOut();
        Throwable t = rmd.getThrowable();
        // String.valueOf turns a null message into the text "null", so a throwable without a
        // message still gives a non-null errorMessage. With no throwable the field stays null.
        errorMessage = t != null ? String.valueOf(t.getMessage()) : null;
        reqMap = rmd.getReqMap();
        respMap = rmd.getRespMap();
        // An error reported with a success or informational code is recorded as a server error.
        // For example, an error with code 200, or with no code (0), becomes 500, while errors with
        // 302 or 404 keep their codes because they are not below 300. This runs after the copy, so
        // it overrides the code taken above.
        if (error && responseCode < 300)
        {
            responseCode = 500;
        }
    }

    public String getThreadId()
    {
        return threadId;
    }

    public String getTemplatePath()
    {
        return templatePath;
    }

    public String getRequestFunctionName()
    {
        return requestFunctionName;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public String getReqType()
    {
        return reqType;
    }

    public String getUri()
    {
        return uri;
    }

    public String getUrl()
    {
        return url;
    }

    public String getHttpMethod()
    {
        return httpMethod;
    }

    public String getQueryParameters()
    {
        return queryParameters;
    }

    public String getClientIp()
    {
        return clientIp;
    }

    public String getResponseContentType()
    {
        return responseContentType;
    }

    public int getResponseCode()
    {
        return responseCode;
    }

    public long getRequestStartTime()
    {
        return requestStartTime;
    }

    public long getRequestEndTime()
    {
        return requestEndTime;
    }

    public long getResponseTime()
    {
        return responseTime;
    }

    public long getEstimatedMaxMemory()
    {
        return estimatedMaxMemory;
    }

    public boolean isError()
    {
        return error;
    }

    public boolean isTimeOut()
    {
        return timeOut;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }

    public Map<String, String> getReqMap()
    {
        return reqMap;
    }

    public Map<String, String> getRespMap()
    {
        return respMap;
    }
}
