/*
 * String constants for AWS service names and for the keys of the configuration structs those
 * services read, covering credentials, client timeouts, retry policy and conditions, backoff
 * strategies, client override and HTTP client settings, proxy settings and permission fields.
 * CloudConfigService uses SERVICE_NAME, CONFIG_ALIAS, NUM_RETRIES and
 * CONDITIONS_MAX_NUMBER_OF_RETRIES to validate, store and report on configurations; the other
 * constants are plain key names with no logic attached.
 */
package coldfusion.cloud.aws;

public class AWSConstants {

    //services
    public static final String AWS                              = "AWS";
    /**
     * The service names are upper-case, which is the form CloudConfigService converts a configured
     * serviceName to before it resolves the service, so "sqs" in a struct ends up as "SQS".
     */
    public static final String AWS_SERVICE_NAME_SQS             = "SQS";
    public static final String AWS_SERVICE_NAME_SNS             = "SNS";
    public static final String AWS_SERVICE_NAME_S3              = "S3";
    public static final String AWS_SERVICE_NAME_DYNAMODB        = "DYNAMODB";
    public static final String AWS_SERVICE_NAME_LAMBDA          = "LAMBDA";


    //AWS configuration params (all services)

    public static final String AWS_ACCESS_KEY_ID                = "accessKeyId";
    /**
     * This is the only key addConfigData requires before validation, and its value decides which
     * service builds and checks the rest of the struct.
     */
    public static final String SERVICE_NAME                     = "serviceName";
    /**
     * CloudConfigService stores each configuration under its alias and rejects any change struct
     * that carries this key, so an alias cannot be edited after it is created.
     */
    public static final String CONFIG_ALIAS                     = "alias";
    public static final String AWS_SECRET_ACCESS_KEY            = "secretAccessKey";

    // Common to all client configurations
    public static final String API_CALL_TIMEOUT                 = "apiCallTimeout";
    public static final String API_CALL_ATTEMPT_TIMEOUT         = "apiCallAttemptTimeout";
    public static final String HEADERS                          = "headers";
    public static final String RETRY_POLICY                     = "retryPolicy";

    //retrypolicy  configuration
    public static final String NUM_RETRIES                      = "numRetries";
    public static final String RETRY_CONDITION                  = "retryCondition";
    public static final String TYPE                             = "type";
    public static final String CONDITIONS                       = "conditions";
    public static final String BACKOFF_STRATEGY                 = "backoffStrategy";

    //retryCondition types

    public static final String THROTTLING_BACKOFF_STRATEGY      = "throttlingBackoffStrategy";
    public static final String CONDITIONS_ON_STATUS_CODE        = "onStatusCode";
    public static final String CONDITIONS_ON_EXCEPTION          = "onException";
    public static final String CONDITIONS_ON_ERROR_CODE         = "onErrorCode";
    /**
     * This name can appear in IllegalArgumentException messages raised while a config is built,
     * and it is replaced by numRetries before it reaches the user.
     */
    public static final String CONDITIONS_MAX_NUMBER_OF_RETRIES = "maxNumberOfRetries";

    public static final String STATUS_CODES                     = "statusCodes";
    public static final String EXCEPTIONS                       = "exceptions";
    public static final String ERROR_CODES                      = "errorCodes";
    public static final String RETRY_COUNT                    = "retryCount";

    //enclosing "and /or for complex conditions
    public static final String CONDITIONS_AND                   = "and";
    public static final String CONDITIONS_OR                    = "or";

    //Common to all Back - off strategies
    public static final String STRATEGY                         = "strategy";
    /**
     * Like every constant here, these are matched by their string values, so renaming a constant
     * is harmless but changing a string changes the struct key users must write.
     */
    public static final String STRATEGY_EQUAL_JITTER            = "equalJitter";
    public static final String STRATEGY_FULL_JITTER             = "fullJitter";
    public static final String STRATEGY_FIXED_DELAY             = "fixedDelay";

    public static final String STRATEGY_BASE_DELAY              = "baseDelay";
    public static final String STRATEGY_MAX_BACKOFF_TIME        = "maxBackoffTime";

    // Client override config

    public static final String CLIENT_OVERRIDE_CONFIG           = "clientOverrideConfig";

    // HttpClientConfig
    public static final String HTTP_CLIENT_CONFIG               = "httpClientConfig";
    // Connection config
    public static final String API_CONNECTION_ACQUISITION_TIMEOUT = "connectionAcquisitionTimeout";
    public static final String API_CONNECTION_MAX_IDLE_TIME     = "connectionMaxIdleTime";
    public static final String API_CONNECTION_TIMEOUT           = "connectionTimeout";
    public static final String API_CONNECTION_TIME_TO_LIVE      = "connectionTimeToLive";
    public static final String API_EXPECT_CONTINUE_ENABLED      = "expectContinueEnabled";
    public static final String API_MAX_CONNECTIONS              = "maxConnections";
    public static final String API_PROXY_CONFIGURATION          = "proxyConfiguration";
    public static final String API_SOCKET_TIMEOUT               = "socketTimeout";
    public static final String API_USE_IDLE_CONNECTION_REAPER   = "useIdleConnectionReaper";
    //proxy configuration
    public static final String API_LOCAL_ADDRESS                = "localAddress";
    public static final String API_ENDPOINT                     = "endpoint";
    public static final String API_NON_PROXY_HOSTS              = "nonProxyHosts";
    public static final String API_NTLM_DOMAIN                  = "ntlmDomain";
    public static final String API_NTLM_WORKSTATION             = "ntlmWorkstation";
    public static final String API_PASSWORD                     = "password";
    /**
     * The struct key is the string preemptiveBasicAuthenticationEnabled; lookups depend only on
     * that string, not on the constant's name.
     */
    public static final String API_PREEMPTIVE_BASIC_AUTHORIZATION_ENABLED = "preemptiveBasicAuthenticationEnabled";
    public static final String API_USERNAME                     = "username";
    public static final String API_USE_SYSTEM_PROPERTY_VALUES   = "useSystemPropertyValues";

    /**
     * Unlike the camelCase keys above, these two strings are all lower-case.
     */
    public static final String API_ADD_PERMISSION               = "addpermission";
    public static final String API_REMOVE_PERMISSION            = "removepermission";
    public static final String ACTIONS                          = "actions";
    public static final String LABEL                            = "label";
    public static final String AWS_ACCOUNT_IDS                  = "awsAccountIds";



}
