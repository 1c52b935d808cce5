/*
 * Contract each edition fulfils for FeatureRouter. It covers feature gating, request-end and CF
 * thread lifecycle hooks, a per-request CF thread limit, an exclusive feature lock and factories
 * for edition-specific services.
 */
package coldfusion.featurerouter.edition;

import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.monitor.MonitoringService;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.SecurityService;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.thread.CFThreadHandler;

import java.io.File;
import java.util.Map;

/**
 * ServerEdition. This could be an implemetation for any of the editions.
 */
public interface ServerEdition {
	public String getEditionName();
	
	/**
	 * The standard edition throws FeatureNotAvailableException for a refused code, while the
	 * enterprise edition simply returns.
	 */
	public void allowFeature(int featureCode, String tagName, Map params) throws FeatureNotAvailableException;
	
	public void onCFThreadCreated();
	
	public void onCFThreadStarted();
	
	public void onCFThreadEnd();
	
	public boolean isFeatureAllowed(int featureCode);
	
	/**
	 * The standard edition returns 2 and the enterprise edition returns -1.
	 */
	public int getMaxSimultaneousCFThreads();
	
	public void acquireEnterpriseFeatureLock();
	
	public void releaseEnterpriseFeatureLock();
	
	public void onRequestEnd(Map params);
	
	/**
	 * FeatureRouter calls the three create methods again on a new edition after a license change,
	 * using the inputs it remembered.
	 */
	public MonitoringService createMonitoringService(File config);
	
	public SecurityService createSecurityService(File f, File password_file, File customRolesFile, 
			String rootDir, SecurityHelper helper);
	
	public ArchiveDeployService createArchiveDeployService(File config);
	
	public CFThreadHandler getCFThreadHandler();
	
	public int getPoolSizeLimitForAzureServiceBus();
	
	
}
