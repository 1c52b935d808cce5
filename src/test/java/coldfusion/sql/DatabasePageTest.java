/*
 * Runs the SQL pages against a live database and checks the end of each body, or for client
 * variables the whole body. Setup output at the start of a page is not compared, because only the
 * tail is matched. The client-variable test makes two requests, and the second sends the
 * identifiers that the first printed.
 */
package coldfusion.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/**
 * The SQL tags against the data source "cfsql" of the server's settings (neo-datasource.xml),
 * a PostgreSQL database on this machine that .ci/run starts.
 */
public class DatabasePageTest {

    /**
     * Checks that the status is 200, with the body as the failure message, then returns the
     * trimmed body.
     */
    private static String body(String[] r) {
        assertEquals(r[1], "200", r[0]);
        return r[1].trim();
    }

    @Test
    public void queriesWithParametersCacheAndPool() throws Exception {
        // generated key | list param | NULL cell | result struct | cached result | errors | pooled connection | unknown source
        String out = body(WebApp.get("/pages/sql/query.cfm"));
        assertTrue(out, out.endsWith("3|Ann,Cy|3||2|3|3|YES|Database|Application|YES|DataSourceException"));
    }

    @Test
    public void transactionsCommitRollBackAndKeepSavepoints() throws Exception {
        String out = body(WebApp.get("/pages/sql/transaction.cfm"));
        // The three fields are committed rows left after rollbacks, a caught duplicate, and the
        // error for an unknown savepoint.
        assertTrue(out, out.endsWith("1,3,5|dup|InvalidSavepointException"));
    }

    @Test
    public void insertsAndUpdatesFormFields() throws Exception {
        // The form posts typed fields plus extras (extra, a, b) that the page does not map to
        // columns.
        String out = body(WebApp.request("/pages/sql/insert.cfm", "id=1&name=Rex&score=7&born=2020-05-06&extra=z&a=1&b=2"));
        assertTrue(out, out.endsWith("[1 Max  2020-05-06][2 Kit  ]|InvalidColumnNameException|FailToFindPrimaryKeyException|9"));
    }

    @Test
    public void reportsDatabaseInfo() throws Exception {
        String out = body(WebApp.get("/pages/sql/dbinfo.cfm"));
        assertTrue(out, out.endsWith("PostgreSQL|YES|id,customer,total|YES|YES|sql_customer|sql_order_pkey,sql_order_total"
                + "|sql_order.customer|sql_touch|YES|MissingAttributeException:The attribute table is required."));
    }

    @Test
    public void keepsClientVariablesInTheDataSource() throws Exception {
        // A first visit without cookies prints CFID, CFTOKEN and three client values: 1, 0 and NO.
        String[] first = body(WebApp.get("/pages/sql/client.cfm")).split("\\|");
        assertEquals("1|0|NO", first[2] + "|" + first[3] + "|" + first[4]);
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebApp.port() + "/pages/sql/client.cfm").openConnection();
        // Sending both identifiers as cookies lets the server find the stored client record, so
        // the counters rise to 2 and 1 and the last flag becomes YES.
        c.setRequestProperty("Cookie", "CFID=" + first[0] + "; CFTOKEN=" + first[1]);
        String out;
        // getInputStream throws for status 400 and above, so the error stream is read instead and
        // its text reaches the assertion.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            out = new String(in.readAllBytes(), "UTF-8").trim();
        }
        assertEquals(first[0] + "|" + first[1] + "|2|1|YES", out);
    }
}
