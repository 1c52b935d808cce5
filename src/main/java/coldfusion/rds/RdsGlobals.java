package coldfusion.rds;

/**
 * Shared values of the RDS wire format. A message is the entry count, a ':', and then each
 * entry as its length in bytes, a ':' and its bytes; request entries may carry a "STR:" tag
 * before the length. Text is UTF-8. A response whose count is negative is an error, and its one
 * entry is the message.
 */
public interface RdsGlobals
{
    public static final String RDS_CHARSET = "UTF-8";

    public static final String RDS_STRING_TAG = "STR:";

    public static final int RDS_ERROR_COUNT = -1;
}
