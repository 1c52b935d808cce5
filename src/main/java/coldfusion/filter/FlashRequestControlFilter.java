package coldfusion.filter;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.util.DynamicSemaphore;
import coldfusion.util.RB;

import edu.emory.mathcs.backport.java.util.concurrent.TimeUnit;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Class whose object is used to limit number of concurrent request being served by coldfusion server.
 * By default it allows only 10 requests.
 * The number of requests allowed can be changed at runtime via setLimit(), which is valid till server is restarted.
 */

public class FlashRequestControlFilter implements Filter  {
	
	//default request capacity
	private final int DEFAULT_LIMIT = 10;
	
	//Gate for cf requests
	private DynamicSemaphore gate;
	
	//how many requests have timed out
	private int timeouts = 0;
	
	
	/**
	 * Singleton instance
	 */
	private static FlashRequestControlFilter me;
	
	/**
	 * Get the singleton
	 */
	public static FlashRequestControlFilter getFlashRequestControlFilter() {
		return me;
	}
	
	/**
	 * init() method called during servlet initialization
	 */
	public void init(FilterConfig config) throws ServletException {
		// Set before the notify below so threads woken in waitTillFilterInitialized see a non-null
		// instance.
		me = this;
		gate = new DynamicSemaphore(DEFAULT_LIMIT, true);
		synchronized (serveltInitializedMutex) {
			serveltInitializedMutex.notifyAll();
		}
	}

	/**
	 * This method is called by servlet engine for each requests coming to cold fusion servlet.
	 * This method limits the number of concurrent request. 
	 */
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Stays false when lock() bypasses the gate or throws, so finally releases only a permit
		// this request holds.
		boolean lockAcquired = false;
		try {
			lockAcquired = lock();
			chain.doFilter(request, response);
		} catch (TimeoutException ex) {
			processTimeout(response);
		} catch (IOException ioEx) {
			// IOException and ServletException pass through unchanged; only other throwables get
			// wrapped.
			throw ioEx;
		} catch (ServletException servEx) {
			throw servEx;
		} catch (Throwable t) {
			throw new ServletException(t);
		} finally {
			if (lockAcquired) gate.release();
		}
	}
	
	//Set the lock, TimeoutException if timed out
	private boolean lock() throws InterruptedException, TimeoutException {
		// Standard edition bypasses the gate, so no permit is taken or released and the request is
		// not counted as running.
		if (ServiceFactory.getLicenseService().isStandard()) return false;
		
		RuntimeService runtime = ServiceFactory.getRuntimeService();
		
		long timeout = -1;
		if (runtime.timeoutRequests()) timeout = runtime.getQueueTimeout();
		
		// With no queue timeout configured (left at -1) or a non-positive one, wait for a permit
		// indefinitely.
		if (timeout <= 0) {
			gate.acquire();
		}
		else {
			// Queue timeout is in seconds; on expiry doFilter answers 503 instead of running the
			// request.
			if (!gate.tryAcquire(timeout, TimeUnit.SECONDS)) throw new TimeoutException(this);
		}
		return true; 
	}
	
	//Send an HTTP error back to the user
	private void processTimeout(ServletResponse response) {
		
		ServiceFactory.getMetricsService()
			.updateMetric("ReqTimedOut", 1);
		
		synchronized (this) {
			timeouts++;
		}
		
		try {
			// Non-HTTP responses get no error page, but the timeout is still counted.
			if (response instanceof HttpServletResponse) {
		
				((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
											  RB.getString(this, "FlashRequestControlFilter.timeout"));
			}
		}
		catch (IOException e) {
			//Error response could not be sent; ignore
		}
	}
	
	
	public void destroy() {
	}

	
	/**
     * Public api to set the number of request served by cf servlet.
     * @param temp the new limit
     */
    public void setLimit(int temp) {
       gate.setLimit(temp);
    }
    
    /**
     * Public api to get the number of request served by cf servlet.
     */
    public int getLimit() {
       return gate.getLimit();
    }
    
    /**
     * Number of requests waiting in the queue
     */
    public int getRequestsQueued() {
    	return gate.getQueueLength();
    }
    
    /**
     * Number of requests currently in progress
     */
    public int getRequestsRunning() {
    	// Permits taken equal requests running, e.g. limit 10 with 7 available gives 3.
    	return gate.getLimit() - gate.availablePermits();
    }
    
    /**
     * Number of requests timedout
     */
    public int getRequestsTimedout() {
    	return timeouts;
    }
    
    private static class TimeoutException extends Exception{
    	private final FlashRequestControlFilter filter;
    	
    	public TimeoutException(FlashRequestControlFilter filter) {
    		this.filter = filter;
    	}
    };
    
    
    private static final Object serveltInitializedMutex = new Object();
    public static void waitTillFilterInitialized() {
    	//if null, the filter has not been initialized yet; wait for init() to signal.
		if(me == null) {
			synchronized(serveltInitializedMutex) {
				try {
					// Can return without init() having run, e.g. on interruption, hence the
					// re-check below.
					if (me == null) serveltInitializedMutex.wait();
				}catch(InterruptedException ie) {
					//Ignore interruption as the next check in statement will re-take this one if needed
				}
			}
			if(me == null) {
		         //Still null, retry this routine
				waitTillFilterInitialized();
			}
		}
	}
}
