package coldfusion.eventgateway;

import coldfusion.server.EventGatewayService;
import coldfusion.util.IOUtils;
import coldfusion.util.RB;
import coldfusion.util.SimpleThreadPool;

/**
 * Dispatches Requests received from the message queue thru a Thread Pool.
 * 
 */
public class EventRequestDispatcher
{

	/**
	 * Blocking task queue for distributing tasks to threads.
	 */
	private static SimpleThreadPool stp = null;

	/**
	 * Logger to log errors/warnings during event invocation
	 */
	private static Logger logger = null;
        
    /**
     * EventRequestHandler to process the incoming request.
     */
    private static EventRequestHandler handler = null;

    
    /**
     * Gateway Service that intializes and uses EventRequestDispatcher 
     */
    private static EventGatewayService service = null;
    
    /**
     * The maximum number of events that may wait in the queue.
     */
    private static int maxQueueSize = -1;
	

	/**
	 * Initializes the EventRequestDispatcher
	 * 
	 * @param threadpoolsize
	 *            size of the threadpool
	 * @param maxqueuesize
	 *            maximum size of the event queue
	 */
	protected void init(EventGatewayService ep, int threadpoolsize, int maxqueuesize)
	{
                // init writes static fields, so every instance shares the latest service, logger,
                // handler and pool; calling init again replaces the pool.
                service = ep;
                logger = service.getLogger();
                handler = service.getEventRequestHandler();
                maxQueueSize = maxqueuesize;
		// A full queue surfaces from assign as QueueSizeExceeded, which addEvent turns into a
		// false return.
		stp = new SimpleThreadPool(threadpoolsize, maxqueuesize);
		logger.info(RB.getString(this, "EventService.InitThreadPool", 
                        new Integer(threadpoolsize).toString()));
	}

	/**
	 * 
	 * @param msg
	 *            to be processed by event gateway threadpool
	 * 
	 * @return true or false if the Message was added to the queue
	 */
	public boolean addEvent(CFEvent msg)
	{
		if ( msg == null )
			return false;
		try 
        {
            stp.assign( new Task(msg) );        
            // The incoming count is raised only after assign succeeds, so rejected events are
            // never counted.
            service.incrementEventsIn(msg.getGatewayID());
            return true;
        } 
        catch (SimpleThreadPool.QueueSizeExceeded e) 
        {
            // The queue is full, so the event is rejected.
            logger.error(RB.getString(this, "EventService.AddEvent", 
                    msg.getGatewayID(), e.getLocalizedMessage()));
        }
        return false;
	}

	/**
	 * Get the current number of Messages in the Gateway Queue
	 * 
	 * @return Current Queue Size
	 */
	public int getQueueSize()
	{
		return stp.getQueueSize();
	}

        /**
         * Returns the max size of the event queue.
         * @return the max size of the event queue
         */
        public int getMaxQueueSize() {
            // Holds the value passed to init, or -1 if init has not run.
            return maxQueueSize;
        }
        
	/**
	 * Inner class to execute the cfc method from the threadpool
	 */
	private class Task implements Runnable
	{
		private CFEvent msg = null;

		public Task(CFEvent msg)
		{
			this.msg = msg;
		}

		public void run()
		{
                        if(msg == null)
				return;

			try
			{
                            // False means the gateway had no registered CFCs; that is only a
                            // warning, not an error.
                            boolean ok = handler.processRequest(msg);
                            if (!ok) {
                                logger.warn(RB.getString(this, "EventService.NotExecuted", 
                                        msg.getGatewayID()));
                            }
			}
			catch(Throwable t)
			{
			    // Throwable is caught so a failing CFC cannot end the pool thread; the log entry
			    // carries the error text, a line break and the event itself.
			    logger.error(RB.getString(this, "EventService.InvokeError", 
                                msg.getGatewayID(), new StringBuffer().append(
                                    t.getLocalizedMessage()).append(
                                    IOUtils.lineSeparator).append(
                                    msg.toString()).toString()), t);
			}
		}

	}
}
