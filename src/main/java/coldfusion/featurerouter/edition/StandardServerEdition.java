/*
 * Gates features for the standard edition. allowFeature refuses blocked codes, checks for a
 * request timeout, takes the semaphore unless the code is a gateway feature, runs the code's
 * router handler and checks the timeout again. Whether a request already holds the permit is kept
 * in a thread-local EFRContext, which the lock method and onCFThreadCreated create when none
 * exists. At request end the context is notified first, then each registered listener.
 */
package coldfusion.featurerouter.edition;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.EFRContext;
import coldfusion.featurerouter.FeatureNotAvailableException;
import coldfusion.featurerouter.RequestEndListener;
import coldfusion.featurerouter.handler.FeatureRouterHandler;
import coldfusion.featurerouter.handler.standard.GenericStandardRouterHandler;
import coldfusion.featurerouter.handler.standard.StandardArchiveDeployServiceImpl;
import coldfusion.featurerouter.handler.standard.StandardCFThreadHandler;
import coldfusion.featurerouter.handler.standard.StandardMonitoringServiceImpl;
import coldfusion.featurerouter.handler.standard.StandardSecurityManager;
import coldfusion.monitor.MonitoringService;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.SecurityService;
import coldfusion.server.j2ee.SecurityHelper;
import coldfusion.thread.CFThreadHandler;
import coldfusion.util.DynamicSemaphore;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The standard edition refuses codes 19 to 35. Most other features pass through a shared
 * one-permit semaphore, so only one request at a time runs them.
 */
public class StandardServerEdition extends AbstractServerEdition {
	/**
	 * This is an instance field, so each edition object built by FeatureRouter starts with its own
	 * one-permit semaphore.
	 */
	private DynamicSemaphore efrSemaphore = null;
	/**
	 * Static, and this class never adds to it, so any code without an entry goes to
	 * genericHandler.
	 */
	private static HashMap featureConfigMap = new HashMap();
	public static final int requestCountLimit = 1;
	
	public static final Integer max_cfthreads_per_request = new Integer(2);
	
	public static final String handler_key = "handler";
	public static final String max_cfThreads_key = "max_cf_threads";
	
	public static final GenericStandardRouterHandler genericHandler = new GenericStandardRouterHandler();
	
	private ArrayList requestEndListeners = new ArrayList();
	
	private static final CFThreadHandler cfThreadHandler = new StandardCFThreadHandler();
	
	
	public StandardServerEdition(String editionName) {
		super(editionName);
		efrSemaphore = new DynamicSemaphore(1);
	}
	
	/**
	 * Codes accepted by the inherited isGatewayFeature run without the permit, and all other codes
	 * take it.
	 */
	public boolean featureRequiresEnterpriseLock(int featureCode) {
		if (isGatewayFeature(featureCode)) {
			return false;
		}
		return true;
	}
	
	public void allowFeature(int featureCode, String tagName, Map params) throws FeatureNotAvailableException {
		// The refusal check comes first, so a refused code never waits on the semaphore.
		if (!isFeatureAllowed(featureCode)) {
			throw new FeatureNotAvailableException(featureCode);
		}
		
		if (RequestMonitor.isRequestTimedOut()) {
			throw new RequestTimedOutException(tagName);
		}

		// The permit is not released in this method. It stays with the request and is marked in
		// its EFRContext.
		if (featureRequiresEnterpriseLock(featureCode)) {
			acquireEnterpriseFeatureLock();
		}
		
		callRouterHandler(featureCode, params);
		
		// Checked again because waiting for the permit and running the handler can both take long
		// enough for the request to time out.
		if (RequestMonitor.isRequestTimedOut()) {
			throw new RequestTimedOutException(tagName);
		}
	}
	
	private void callRouterHandler(int featureCode, Map params) {
		Integer code = new Integer(featureCode);
		// An entry is a Map whose "handler" key holds the FeatureRouterHandler, and the whole map
		// is passed to that handler as its config. A missing entry sends a null config to
		// genericHandler instead.
		Object obj = featureConfigMap.get(code);
		if (obj == null) {
			genericHandler.handleRouterRequest(featureCode, null, params);
			return;
		}
		Map configMap = (Map)obj;
		FeatureRouterHandler handler = (FeatureRouterHandler)configMap.get(handler_key);
		handler.handleRouterRequest(featureCode, configMap, params);
	}
	
	
	public void onRequestEnd(Map params) {
		EFRContext ctx = EFRContext.getThreadLocal();
		
		if (ctx != null) {
			// The context is notified before any listener runs. An exception from one listener
			// skips the listeners after it.
			ctx.onRequestThreadEnd();
		}
		Iterator it = requestEndListeners.iterator();
		while (it.hasNext()) {
			RequestEndListener listener = (RequestEndListener)it.next();
			listener.onRequestEnd(params);
		}
	}
	
	public boolean isFeatureAllowed(int featureCode) {
		// Example: 25 and 35 are refused, while 10, 18 and an unknown code such as 99 are allowed,
		// because only the listed codes return false.
		if (featureCode == EFRConstants.multi_server_monitoring.intValue() ||
		featureCode == EFRConstants.server_monitoring_and_api.intValue() ||
				featureCode == EFRConstants.support_64_bit_solaris.intValue() ||
				featureCode == EFRConstants.admin_user_and_role_management.intValue() ||
				featureCode == EFRConstants.request_limit_management.intValue() ||
				featureCode == EFRConstants.os_vertualization_support.intValue() ||
				featureCode == EFRConstants.fips_140_strong_cryptography.intValue() ||
				featureCode == EFRConstants.web_multi_instance_manager.intValue() ||
				featureCode == EFRConstants.web_cluster_manager.intValue() || 
				featureCode == EFRConstants.j2ee_package_deploy.intValue() || 
				featureCode == EFRConstants.multi_server_instances.intValue() || 
				featureCode == EFRConstants.instance_clustering.intValue() || 
				featureCode == EFRConstants.enterprise_data_drivers.intValue() || 
				featureCode == EFRConstants.full_j2ee_server_included.intValue() ||  				
				featureCode == EFRConstants.cf_archive_and_deployment.intValue() || 
				featureCode == EFRConstants.cache_new_engines.intValue() || 
				featureCode == EFRConstants.enterprise_server_security.intValue() ) {
			return false;
		}
		return true;
	}
	
	public void addRequestEndListener(RequestEndListener listener) {
		requestEndListeners.add(listener);
	}
	
	public int getMaxSimultaneousCFThreads() {
		return max_cfthreads_per_request.intValue();
	}
	
	public void acquireEnterpriseFeatureLock() {
		boolean needToAcquireLock = true;
		
		EFRContext ctx = EFRContext.getThreadLocal();
		// Installing the new context makes the taken flag visible to later calls on this thread.
		if (ctx == null) {
			ctx = new EFRContext();
			EFRContext.setThreadLocal(ctx);
		}
		else {
			if (ctx.isEnterpriseLockTaken()) {
				needToAcquireLock = false;
			}
		}
		try {
			if (!needToAcquireLock) {
				return;
			}
			// The flag is tested again inside the context's monitor, so threads that arrive with
			// the same context object take only one permit between them.
			synchronized (ctx) {
				if (!ctx.isEnterpriseLockTaken()) {
					efrSemaphore.acquire();
					ctx.setEnterpriseLockTaken(true);
				}
			}
		}
		catch (InterruptedException ie) {
			// An interrupted wait leaves the flag false, so the request goes on without the permit
			// and a later call tries again.
			return;
		}
	}
	
	public void releaseEnterpriseFeatureLock() {
		// Releases one permit directly. The context's taken flag is not cleared here.
		efrSemaphore.release();
	}
	
	public void onCFThreadEnd() {
		EFRContext ctx = EFRContext.getThreadLocal();
		if (ctx != null) {
			ctx.onCFThreadEnd();
		}
	}
	
	
	public void onCFThreadCreated() {
		EFRContext ctx = EFRContext.getThreadLocal();
		// A context is created here as well, so the event is recorded even before the request has
		// used a locked feature.
		if (ctx == null) {
			ctx = new EFRContext();
			EFRContext.setThreadLocal(ctx);
		}
		ctx.onCFThreadCreated();
	}


	public void onCFThreadStarted() {
		EFRContext ctx = EFRContext.getThreadLocal();
		if (ctx != null) {
			ctx.onCFThreadStarted();
		}
	}
	
	
	
	public MonitoringService createMonitoringService(File config) {
		return new StandardMonitoringServiceImpl(config);
	}
	
	public SecurityService createSecurityService(File f, File password_file, File customRolesFile, 
			String rootDir, SecurityHelper helper) {
		return new StandardSecurityManager(f, 
				password_file, 
				customRolesFile, 
				rootDir, 
				helper);
	}
	
	public ArchiveDeployService createArchiveDeployService(File config) {
		return new StandardArchiveDeployServiceImpl(config);
	}
	
	public CFThreadHandler getCFThreadHandler() {
		return cfThreadHandler;
	}
}
