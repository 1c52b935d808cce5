/*
 * Builds a "host:server:port" instance id and the name of the current day's request-data index.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import java.time.LocalDate;

public class Utils {

    private static Logger logger = CFLogs.SERVER_LOG;
    public static String getInstanceId(String host, String server, String port) {
        StringBuilder bldr = new StringBuilder();
        bldr.append(host).append(":").append(server).append(":").append(port);
        return bldr.toString();
    }

    public static String getLatestRequestIndex() {
        LocalDate date = LocalDate.now();
        // LocalDate.now() uses the system default time zone, so the index name changes at local
        // midnight.
        return "request-data-" + date.toString();
    }
}
