/*
 * Fetches the WSDL of a component under /pages/gateways and checks that it defines the account and
 * close operations. It then runs a page that calls the service and expects the values returned in
 * a struct, followed by the fault text from close.
 */
package coldfusion.xml.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import org.junit.Test;

/** A component published as a web service (Axis) and called from a page. */
public class WebServicesPageTest {

    @Test
    public void publishesAComponentAndCallsItWithStructsAndFaults() throws Exception {
        String[] wsdl = WebApp.get("/pages/gateways/Accounts.cfc?wsdl");
        assertEquals(wsdl[1], "200", wsdl[0]);
        assertTrue(wsdl[1], wsdl[1].contains("wsdl:definitions") && wsdl[1].contains("name=\"account\"") && wsdl[1].contains("name=\"close\""));
        String[] r = WebApp.get("/pages/gateways/ws.cfm");
        assertEquals(r[1], "200", r[0]);
        // The custom exception's message reaches the page as text inside the operation failure,
        // and the page itself still answers with status 200.
        assertEquals("Ann|12.5|Web service operation close failed: coldfusion.xml.rpc.CFCInvocationException: CustomException : Bob may not close", r[1].trim());
    }
}
