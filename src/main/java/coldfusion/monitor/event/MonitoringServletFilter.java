package coldfusion.monitor.event;

import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.TemplateNotFoundException;
import coldfusion.util.Utils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Wraps each request in monitoring start and end events and reports failures.
 */
public class MonitoringServletFilter implements Filter {
	
	public void init(FilterConfig config) throws ServletException {
	}

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
	throws IOException, ServletException {
    	
    	boolean templateFound = true;
    	
    	// Called before the try, so if it throws, onRequestEnd is not raised.
    	RequestMonitorEventProcessor.onRequestStart();
        
    	try {
            chain.doFilter(request, response);
    		
    	} catch (IOException ioEx) {
            // If the exception is a TemplateNotFoundException
	        // dont report it.
    		if (ioEx instanceof TemplateNotFoundException) {
    			// A missing template is not reported: its monitor data is torn down and
    			// onRequestEnd is skipped.
    			templateFound = false;
    			RequestMonitorData.teardown();
    		} else {
    			// Other I/O errors are reported to the monitoring service.
    			RequestMonitorEventProcessor.onError(ioEx);
    		}
    		throw ioEx;
    	} catch (ServletException servEx) {
    		RequestMonitorEventProcessor.onError(servEx);
    		throw servEx;
    	} catch(ThreadDeath t) {
    		// wrap ThreadDeath in ApplicationException since ThreadDeath extends Error
    		throw new StopThreadException(this);
    	} catch (Throwable t) {
        	RequestMonitorEventProcessor.onError(t);
    		// Report the error and rethrow it wrapped in a ServletException.
			throw new ServletException(Utils.getMessage(t));
        } finally {
        	// Runs on success and on every other failure, including ThreadDeath.
        	if(templateFound){
        		
        		/* Only RequestEnd and SpecifiedTimeEvent events are raised when template was successfully found */ 
        		RequestMonitorEventProcessor.onRequestEnd();
        	}
        }
    }

    public void destroy(){}
    
    /**
     * Thrown in place of ThreadDeath. That path skips onError.
     */
    public static final class StopThreadException extends ApplicationException {

		private final MonitoringServletFilter filter;
		
		public StopThreadException(MonitoringServletFilter filter) {
			super();
			this.filter = filter;
		}
    	
    	
    }
}
