package coldfusion.xml.rpc;

import java.util.Hashtable;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * This class is just a custom header handler for user defined headers.
 * Currently its just sets an "Accept-Language" header, which will be picked up later.
 */
public class RequestHeaderHandler extends BasicHandler {

    public void invoke(MessageContext msgContext) throws AxisFault {
        org.apache.axis.client.Call call = (org.apache.axis.client.Call) msgContext.getProperty("call_object");
        String accept_language = (String) call.getProperty("coldfusion.xml.rpc.Accept-Language");
        Hashtable userHeaderTable = (Hashtable) msgContext.getProperty("HTTP-Request-Headers");
        // The table is stored on the context even when no language is set, so the same table is
        // shared by the context afterwards.
        if (userHeaderTable == null) {
            userHeaderTable = new java.util.Hashtable();
            msgContext.setProperty("HTTP-Request-Headers", userHeaderTable);
        }
        // An unset language leaves any existing Accept-Language entry unchanged.
        if (accept_language != null) {
            userHeaderTable.put("Accept-Language", accept_language);
        }
    }

    /**
     * Nothing is reverted here.
     */
    public void undo(MessageContext msgContext) {

    }

}
