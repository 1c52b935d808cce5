package coldfusion.monitor.throttle;

import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.runtime.Struct;
import coldfusion.util.MemorySemaphore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RequestThrottleMonitor {

	private static final RequestThrottleMonitor INSTANCE = new RequestThrottleMonitor();

	public static RequestThrottleMonitor getInstance() {
		return INSTANCE;
	}
	
	private Set throttleStats = new HashSet();
	/**
	 * The semaphore is looked up by the RequestThrottleFilter class name, and loading that class
	 * fails class initialisation with NoClassDefFoundError.
	 */
	private static MemorySemaphore semaphore = MemorySemaphore.getInstance(
			(RequestThrottleMonitor.requestThrottleFilterClass == null ? 
					(RequestThrottleMonitor.requestThrottleFilterClass = classForName(
							"coldfusion.filter.RequestThrottleFilter")) : RequestThrottleMonitor.requestThrottleFilterClass).getName());
    
    /**
     * This field must keep no initializer. One would run after the semaphore line and overwrite
     * the class cached there.
     */
    static Class requestThrottleFilterClass;

	/**
	 * This method takes in request uri and memory used, creates
	 * page stat for the request and add the stats to set
	 * 
	 * @param uri
	 * @param memoryUsed
	 */
	public synchronized void record(String uri, long memoryUsed) {
		PageStat pageStat = PageStatDictionary.getInstance().getPageStat(uri, null);
		// Converts bytes to megabytes, for example 3145728 bytes becomes 3.0.
		pageStat.updateThrottleSize(memoryUsed/(1024.0*1024.0));
		// Re-adding a stat already in the set leaves the set unchanged.
		throttleStats.add(pageStat);			
	}

	/**
	 * Return list of maps. Each map will have key-value pair
	 * e.g. map will have TEMPLATEPATH = test.cfm, AVGTHROTTLESIZE = 3.44, MAXTHROTTLESIZE=6.78, MINTHROTTLESIZE=1.78  
	 * and LASTTHROTTLESIZE = 3.14
	 */
	public synchronized List getRequestThrottleStats() {
		List returnList = new ArrayList();
		Iterator itr = throttleStats.iterator();
		
		PageStat stat = null;
		while (itr.hasNext()) {
			stat = (PageStat) itr.next();
			returnList.add(toThrottleStatsMap(stat));
		} 
		
		return returnList;
	}
	
	/**
	 * Method returns currently used throttle size. Map key will 
	 * be THROTTLEQUEUESIZE and TOTALTHROTTLEMEMORYUSED.
	 */
	public Map getCurrentThrottleStats	() {
		Struct map = new Struct();
		map.put("THROTTLEQUEUESIZE", new Integer(semaphore.getQueueSize()));
		map.put("TOTALTHROTTLEMEMORYUSED", new Double(trimDouble(semaphore.getTotalMemUsed()/(1024.0*1024.0))));
		return map;
	}

	/**
	 * reset throttle stats set
	 */
	public synchronized void reset() {
		// These stats come from PageStatDictionary rather than being created here, so their
		// throttle figures are reset in place as well as the set being dropped.
		Iterator itr = throttleStats.iterator();
		PageStat stat = null;
		while (itr.hasNext()) {
			stat = (PageStat) itr.next();
			stat.getThrottleSizeCalc().reset();
		}
		throttleStats = new HashSet();
	}
	
	private Map toThrottleStatsMap(PageStat stat) {
		Struct map = new Struct();
		map.put("TEMPLATEPATH", stat.getTemplatePath());
		map.put("AVGTHROTTLESIZE", new Double(stat.getThrottleSizeStats().getAvg()));
		map.put("MAXTHROTTLESIZE", new Double(stat.getThrottleSizeStats().getMax()));
		map.put("MINTHROTTLESIZE", new Double(stat.getThrottleSizeStats().getMin()));
		map.put("LASTTHROTTLESIZE", new Double(stat.getLastThrottleSize()));
		return map;
	}
	
	private double trimDouble(double d) {
		// Truncates toward zero to three decimals, for example 3.14159 becomes 3.141. Values above
		// 2147483.647 saturate there because of the int cast.
		return ((int)(d * 1000))/1000.0;
	}
	
	/**
	 * Turns the checked exception into an Error so this can be called from a static initializer.
	 */
	static Class classForName(String className)
    {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		} 
    }
	
}
