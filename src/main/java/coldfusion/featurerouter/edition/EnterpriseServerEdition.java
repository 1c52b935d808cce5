/*
 * Enterprise edition: it allows every feature code, takes no semaphore and ignores request-end and
 * CF thread events. Its create methods return the full monitoring, security and archive
 * implementations.
 */
package coldfusion.featurerouter.edition;

import coldfusion.archivedeploy.ArchiveDeployServiceImpl;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.handler.enterprise.EnterpriseCFThreadHandler;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.SecurityService;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.thread.CFThreadHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is null implementation for the EnterpriseEdition.
 */

public class EnterpriseServerEdition extends AbstractServerEdition {
	
	HashMap configMap = new HashMap();
	
	
	/**
	 * Static, so every instance hands out the same handler.
	 */
	private static final CFThreadHandler cfThreadHandler = new EnterpriseCFThreadHandler();
	
	public EnterpriseServerEdition(String editionName) {
		super(editionName);
	}
	
	
	public void allowFeature(int featureCode, String tagName, Map params) throws FeatureNotAvailableException {
		// Never throws FeatureNotAvailableException for any code, including codes that have no
		// name.
		return;
	}
	
	public void onRequestEnd(Map params) {
		
	}
	
	public boolean isFeatureAllowed(int featureCode) {
		return true;
	}
	
	public int getMaxSimultaneousCFThreads() {
		// Returns -1, where the standard edition returns 2.
		return -1;
	}
	
	public void acquireEnterpriseFeatureLock() {
		// Nothing is acquired here, so the matching release has nothing to give back.
		return;
	}
	
	public void releaseEnterpriseFeatureLock() {
		return;
	}
	public void onCFThreadEnd() {
		
	}
	
	public void onCFThreadCreated() {
		
	}

	public void onCFThreadStarted() {
		
	}
	
	public MonitoringService createMonitoringService(File config) {
		// Each call builds a new service. FeatureRouter starts the ones it rebuilds after an
		// edition change.
		return new MonitoringServiceImpl(config);	
	}
	
	public SecurityService createSecurityService(File f, File password_file, File customRolesFile, 
			String rootDir, SecurityHelper helper) {
		return new coldfusion.security.SecurityManager(f, 
				password_file, 
				customRolesFile, 
				rootDir, 
				helper);
	}
	
	public ArchiveDeployService createArchiveDeployService(File config) {
		return new ArchiveDeployServiceImpl(config);
	}
	
	public CFThreadHandler getCFThreadHandler() {
		return cfThreadHandler;
	}
}
