/*
 * A static logger that prints to standard output only while enabled, and it is off until
 * setEnabled(true). The overloads turn stack traces and RDS request or response metadata into one
 * message each, then pass it through the same string path.
 */
package coldfusion.debugger;

import coldfusion.rds.RdsRequest;
import coldfusion.rds.RdsResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

public class CFDebuggerLogger 
{
	private static CFDebuggerLogger theInstance = new CFDebuggerLogger();
	private static boolean enabled = false;
	
	public static final String traceDebuggerPropName = "DEBUGGER_TRACE";
	
	private CFDebuggerLogger()
	{
	}
	
	public static CFDebuggerLogger getIntance()
	{
		return theInstance;
	}
	
	public static void log(String msg){
		if(enabled)
			System.out.println("\n"+msg);
	}
	
	public static void log(Throwable t){
		if(!enabled)
			return ;
		// The stack trace is captured into a buffer so it goes out as one message through the same
		// prefixed output.
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		PrintWriter writer = new PrintWriter(outStream);
		t.printStackTrace(writer);
		writer.close();
		log(outStream.toString());
	}
	
	public static void log(RdsRequest req)
	{
		if(!enabled)
			return ;
		// Each meta string is followed by a comma, so metadata a and b gives "RDSRequest - a,b,".
		StringBuffer buf = new StringBuffer("RDSRequest - ");
		int count = req.getMetaCount();
		for(int i = 0; i < count ; i++)
			buf.append(req.getMetaString(i)+",");
		log(buf.toString());
	}
	
	public static void log(RdsResponse res)
	{
		if(!enabled)
			return ;
		StringBuffer buf = new StringBuffer("RDSResponse - ");
		int count = res.getMetaCount();
		for(int i = 0; i < count ; i++)
			buf.append(res.getMetaString(i)+",");
		log(buf.toString());
	}

	public static synchronized void setEnabled(boolean enable) {
		enabled = enable;
	}
	
	public static synchronized boolean getEnabled() {
		return enabled;
	}
	

}
