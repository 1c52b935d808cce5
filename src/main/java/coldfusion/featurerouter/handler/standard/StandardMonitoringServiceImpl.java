/*
 * Stands in for the monitoring service with monitoring switched off. Status queries and abort
 * calls report false, and the settings and memory-stat getters return fixed maps. Restarting,
 * enabling memory monitoring or profiling, changing settings and taking a snapshot all throw
 * FeatureNotAvailableException. start only registers this service with
 * RequestMonitorEventProcessor, while stop, startMonitoring, load and store do nothing, so no
 * monitoring configuration is read or written.
 */
package coldfusion.featurerouter.handler.standard;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.active.Snapshot;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.runtime.ApplicationException;
import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceException;

import java.io.File;
import java.util.Map;

public class StandardMonitoringServiceImpl extends MonitoringServiceImpl {
	ConfigMap emptySettings = new ConfigMap(); 
	ConfigMap emptyJVMMemSettings = new ConfigMap(); 
	
	public StandardMonitoringServiceImpl(File config){
		super(config);
		// The map is filled once here and returned as is by getJVMMemoryStats, so used and free
		// memory are both always reported as zero.
		emptyJVMMemSettings.put("USEDMEMORY", new Long(0));
		emptyJVMMemSettings.put("FREEMEMORY", new Long(0));
	}
	
	private void allowMethod() throws ApplicationException
	{
		throw new FeatureNotAvailableException(EFRConstants.server_monitoring_and_api);
	}
	
	public void restart() throws ServiceException {
		allowMethod();		
	}
	
	public void start() throws ServiceException {
		// Unlike stop, start still hands this instance to the request event processor, even though
		// every monitoring query reports disabled.
		RequestMonitorEventProcessor.load(this);
	}
	
	public void stop() throws ServiceException {
		
	}
	
	public void startMonitoring() {
		
	}
	
	public boolean isMonitoringEnabled() {
		return false;
	}
	
	public boolean isMemoryMonitoringEnabled() {
		return false;
	}
	
	public void enableMemoryMonitoring() {
		allowMethod();
	}
	
	public boolean isProfilingEnabled() {
		return false;
	}
	
	public void enableProfiling() {
		allowMethod();
	}
	
	public boolean isMonitoringAdminEnabled() {
		return false;
	}
	
	public boolean abortCFThread(String javaThreadName) {
		return false;
	}
	
	public boolean abortRequest(String threadName) {
		return false;
	}
	
	public Map getMonitorSettings() {
		return emptySettings;
	}
	
	public synchronized void setMonitorSettings(Map settings) {
		allowMethod();
	}
	
	public Map getJVMMemoryStats() {
		return emptyJVMMemSettings;
	}
	
	public Snapshot getSnapshotData()
	{
		allowMethod();
		return null;
	}

	public void load() throws ServiceException {
	}

	public void store() throws ServiceException {
	}
}
