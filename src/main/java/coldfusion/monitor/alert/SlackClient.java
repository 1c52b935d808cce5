/*
 * Sends a JSON body to a webhook URL with one HTTP POST per call, through a single shared
 * instance. The body is encoded as UTF-8, written with a fixed length and its response read, and
 * the connection is always disconnected. A non-2xx status and any I/O failure both end in the
 * unchecked SlackException, which carries the response text or the cause.
 */
package coldfusion.monitor.alert;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts alert messages to a Slack incoming webhook.
 */
public class SlackClient
{
    /**
     * The class keeps no per-call state, so one shared instance can serve every caller.
     */
    private static final SlackClient INSTANCE = new SlackClient();

    /**
     * In milliseconds; it is used for both the connect timeout and the read timeout.
     */
    private static final int TIMEOUT = 10000;

    public static SlackClient getSlackClient()
    {
        return INSTANCE;
    }

    /**
     * Posts the JSON message (such as {"text":"..."}) to the webhook. A failed post throws
     * SlackException.
     */
    public void sendMessageToSlackChannel(String webhookUrl, String message) throws UnsupportedEncodingException
    {
        // Encoding happens before the try, so UnsupportedEncodingException reaches the caller
        // directly and is not wrapped.
        byte[] body = message.getBytes("UTF-8");
        HttpURLConnection con = null;
        try
        {
            con = (HttpURLConnection) new URL(webhookUrl).openConnection();
            con.setConnectTimeout(TIMEOUT);
            con.setReadTimeout(TIMEOUT);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Sends a Content-Length header for the pre-encoded bytes and streams the body without
            // buffering it in the connection.
            con.setFixedLengthStreamingMode(body.length);
            OutputStream out = con.getOutputStream();
            try
            {
                out.write(body);
            }
            finally
            {
                out.close();
            }
            // Reading the status completes the request. For example, 200 and 204 pass, while 400
            // or a 302 redirect leads to the exception below.
            int status = con.getResponseCode();
            if (status < 200 || status >= 300)
            {
                // SlackException is unchecked, so the IOException catch below does not wrap it
                // again; the error body is included when there is one.
                throw new SlackException("Slack answered " + status + ": " + read(con.getErrorStream()));
            }
            // The success body is read and dropped so the stream is consumed and closed.
            read(con.getInputStream());
        }
        catch (IOException e)
        {
            throw new SlackException("Unable to post to Slack: " + e.getMessage(), e);
        }
        finally
        {
            if (con != null)
            {
                // Runs on success and on failure alike, and frees the connection.
                con.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException
    {
        if (in == null)
        {
            return "";
        }
        try
        {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[1024];
            int n;
            // read returns -1 at the end of the stream; the buffer is never empty, so the loop
            // stops only there.
            while ((n = in.read(b)) > 0)
            {
                buf.write(b, 0, n);
            }
            return buf.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    public static class SlackException extends RuntimeException
    {
        public SlackException(String message)
        {
            super(message);
        }

        public SlackException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
