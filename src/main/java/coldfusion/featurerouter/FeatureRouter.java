/*
 * Holds one process-wide ServerEdition chosen from the license service and forwards feature checks
 * and CF thread events to it. Each create method first remembers its inputs, canonical paths or
 * the security arguments, and then delegates. When onEditionChanged finds that the license now
 * calls for a different edition, setEdition rebuilds those services for the new edition from the
 * same inputs, starts them and installs them in ServiceFactory. At construction nothing has been
 * remembered yet, so only the edition itself is created.
 */
package coldfusion.featurerouter;

import coldfusion.featurerouter.edition.ServerEdition;
import coldfusion.featurerouter.edition.ServerEditionFactory;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.monitor.MonitoringService;
import coldfusion.server.ArchiveDeployService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.j2ee.SecurityHelper;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class FeatureRouter {
	
	private static final FeatureRouter instance = new FeatureRouter();
	private ServerEdition edition = null;
	
	//These will contain properties of services
	private String monitoringConfigPath = null;
	private Object[] securityServiceParams = null;
	private String archiveServiceConfigPath = null;
	
	private FeatureRouter() {
		// Developer is the fallback. Enterprise is checked first, so a license that reports both
		// enterprise and standard gets enterprise.
		String editionName = "developer";
		if (ServiceFactory.getLicenseService().isEnterprise()) {
			editionName = "enterprise";
		}
		else if (ServiceFactory.getLicenseService().isStandard()) {
			editionName = "standard";
		}
		try {
			setEdition(editionName);
		}
		catch (Exception e) {
			// Failures are logged rather than thrown, so the singleton is still created.
			CFLogs.SERVER_LOG.error(e);
		}
	}
	
	public static FeatureRouter getInstance() {
		return instance;
	}
	
	private void setEdition(String name) throws Exception {
		if (edition != null) {
			// Names compare case-insensitively, so asking for the edition already in use neither
			// replaces it nor restarts any service.
			if (edition.getEditionName().equalsIgnoreCase(name)) {
				return;
			}
		}
		edition = ServerEditionFactory.createServerEdition(name);
		createRuntimeServices();
	}
	
	public void allowFeature(int featureCode, Map params) {
		// The empty tag name is the text the standard edition places in a
		// RequestTimedOutException.
		allowFeature(featureCode, "", params);
	}
	
	/**
	 * Unlike the constructor, there is no fallback here: if the license matches none of the three
	 * editions, the current edition stays.
	 */
	private void checkEdition() {
		try {
			if (ServiceFactory.getLicenseService().isEnterprise()) {
				setEdition("enterprise");
			}
			else if (ServiceFactory.getLicenseService().isStandard()) {
				setEdition("standard");
			}
			else if (ServiceFactory.getLicenseService().isDeveloper()) {
				setEdition("developer");
			}
		}
		catch (Throwable t) {
			CFLogs.SERVER_LOG.error(t);
		}
	}
	
	public void allowFeature(int featureCode, String tagName, Map params) {	
		edition.allowFeature(featureCode, tagName, params);
	}
	
	public void onRequestEnd(Map params) {
		edition.onRequestEnd(params);
	}
	
	public ServerEdition getServerEdition() {
		return edition;
	}
	
	public void onCFThreadEnd() {
		edition.onCFThreadEnd();
	}
	
	public void onCFThreadCreated() {
		edition.onCFThreadCreated();
	}

	public void onCFThreadStarted() {
		edition.onCFThreadStarted();
	}
	
	public MonitoringService createMonitoringService(File config) {
		try {
			// If the path cannot be resolved, the previous value, possibly null, is kept, and a
			// later edition change only rebuilds monitoring when a path is stored.
			monitoringConfigPath = config.getCanonicalPath();
		}
		catch (IOException ioe) {
			
		}
		return edition.createMonitoringService(config);
	}
	
	public boolean isFeatureAllowed(int featureCode) {
		return edition.isFeatureAllowed(featureCode);
	}
	
	public void onEditionChanged() {
		checkEdition();
	}
	
	
	public SecurityService createSecurityService(File f, File password_file, File customRolesFile, String rootDir, SecurityHelper helper)
	throws Exception {
		//cache security service params, so that createRuntimeServices can recreate the service
		securityServiceParams = new Object[] {
				f.getCanonicalPath(),
				password_file.getCanonicalPath(),
				customRolesFile.getCanonicalPath(),
				rootDir,
				helper
		};
		return edition.createSecurityService(f, 
				password_file, 
				customRolesFile, 
				rootDir, 
				helper);
	}
	
	public ArchiveDeployService createArchiveDeployService(File f) throws Exception {
		archiveServiceConfigPath = f.getCanonicalPath();
		return edition.createArchiveDeployService(f);
	}
	
	private void createRuntimeServices() throws Exception {
		if (this.monitoringConfigPath != null) {
			File config = new File(monitoringConfigPath);
			MonitoringService monitoringService = edition.createMonitoringService(config);
			// Each rebuilt service is started before it is published through ServiceFactory.
			monitoringService.start();
			ServiceFactory.setMonitoringService(monitoringService);	
		}
		if (securityServiceParams != null) {
			File f = new File(securityServiceParams[0].toString());
			File password_file = new File(securityServiceParams[1].toString());
			File customRolesFile = new File(securityServiceParams[2].toString());
			String rootDir = securityServiceParams[3].toString();
			SecurityHelper helper = (SecurityHelper)securityServiceParams[4];
			// This goes through the public method, which stores the same values again and then
			// delegates to the new edition.
			SecurityService securityService = createSecurityService(f,
				password_file,
				customRolesFile,
				rootDir,
				helper); 
			FusionContext ctx = FusionContext.getCurrent();
			//Start the security service without a current FusionContext
			FusionContext.setCurrent(null);
			try {
				securityService.start();
			}
			finally {
				// The finally block restores the caller's context even if start throws.
				FusionContext.setCurrent(ctx);
			}
			ServiceFactory.setSecurityService(securityService);
		}
		// The order is monitoring, then security, then archive. An exception at any step skips the
		// remaining steps and propagates up through setEdition.
		if (archiveServiceConfigPath != null) {
			File f = new File(archiveServiceConfigPath);
			ArchiveDeployService service = edition.createArchiveDeployService(f);
			service.start();
			ServiceFactory.setArchiveDeployService(service);
		}
	}
}
