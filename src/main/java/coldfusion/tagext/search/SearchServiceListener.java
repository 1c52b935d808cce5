/*
 * Starts a search service when the web application starts and registers it with ServiceFactory. On
 * shutdown it stops the service and unregisters it. Its settings file and files live in
 * WEB-INF/cfusion/lib, or in a temp directory when the context has no real path. If a service is
 * already registered, nothing is done, so only a service this listener made is ever stopped.
 */
package coldfusion.tagext.search;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;

import java.io.File;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the search service of cfcollection, cfindex and cfsearch when the web application
 * starts: its settings are WEB-INF/cfusion/lib/neo-verity.xml.
 */
public class SearchServiceListener implements ServletContextListener {

    /**
     * Set only when this listener started and registered the service.
     */
    private VerityServiceImpl service;

    public void contextInitialized(ServletContextEvent event) {
        // The existing service is left alone, and service stays null, so contextDestroyed skips
        // it.
        if (ServiceFactory.getVerityService() != null) {
            return;
        }
        ServletContext context = event.getServletContext();
        String lib = context.getRealPath("/WEB-INF/cfusion/lib");
        if (lib == null) {
            lib = new File(System.getProperty("java.io.tmpdir"), "cfusion-lib").getPath();
        }
        try {
            VerityServiceImpl vs = new VerityServiceImpl(new File(lib, VerityServiceImpl.SETTINGS_FILE), lib);
            vs.start();
            // Registered only after start succeeds; a failure is logged and the application still
            // starts, with no search service.
            ServiceFactory.setVerityService(vs);
            service = vs;
        } catch (Exception e) {
            CFLogs.SERVER_LOG.error("The search service could not be started", e);
        }
    }

    public void contextDestroyed(ServletContextEvent event) {
        if (service != null) {
            try {
                service.stop();
            } catch (Exception e) {
                // shutting down anyway
            }
            // Clears the registry only if it still holds this listener's service.
            if (ServiceFactory.getVerityService() == service) {
                ServiceFactory.setVerityService(null);
            }
            service = null;
        }
    }
}
