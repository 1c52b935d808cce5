package coldfusion.debugger.rds.handler;

import com.sun.jdi.VirtualMachine;

/**
 * This is a thread which shutsdown the debugger JVM process if CF is not able to shutdown it
 * properly due to any error
 * 
 */
class DebuggerExitThread extends Thread
{
	VirtualMachine vm = null;
	
	public DebuggerExitThread(VirtualMachine vm)
	{		
		this.vm = vm;
		// As a daemon thread it never keeps this JVM running on its own.
		setDaemon(true);
	}
	
	public void run()
	{
		// Waits 5 s, or 8 s when the debugged VM is exited first.
		int sleepTime = (vm == null) ? 5000 : 8000;
		
		//wait before exiting
		try {
			Thread.sleep(sleepTime);
		} catch (Exception e) {}
		
		if (vm != null) {
			vm.exit(1);
		}		
		System.exit(1);
	}	
}
