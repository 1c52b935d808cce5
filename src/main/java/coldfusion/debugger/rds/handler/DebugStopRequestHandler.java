/*
 * Closes the debug session named in the request through the debug manager, then answers with a
 * WDDX-encoded vector holding one map of command, session and status; the reply is written whether
 * or not the close succeeded.
 */
package coldfusion.debugger.rds.handler;

import coldfusion.debugger.CFJVMDebugManager;
import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;
import coldfusion.rds.WddxUtils;

import java.util.HashMap;
import java.util.Vector;

/**
 * This handler services the stop debug requests which basically 
 * closes the session identified by the session id passed in the request
 * 
 */
public class DebugStopRequestHandler {

	public static int handleRequest(RdsRequest req, RdsResponse resp, CFJVMDebugManager dbgMgr)
	{
		// Meta slot 0 holds the command that routed here, so the arguments start at slot 1.
		String sessionId = req.getMetaString(1);
		String threadName = req.getMetaString(2);
		
		try
		{
			dbgMgr.closeDebugSession(sessionId, threadName);	
		}catch(Exception e)
		{		
			resp.setError("Error stopping debug session '" + sessionId + "'", e);
		}	

        // A failed close still reaches here, so its error travels beside STATUS RDS_OK.
        Vector vec = new Vector();
        HashMap map = new HashMap();
        vec.add(map);
        
        map.put("COMMAND", "DBG_STOP");
        map.put("SESSION", sessionId);
        map.put("STATUS", "RDS_OK");
		try
		{
			String wddxStr = WddxUtils.writeObject(vec);
			resp.addMetaData(wddxStr);        
		}catch(Exception ex)
		{			
			resp.setError(ex);
		}        
      
        return 1;
	}
}
