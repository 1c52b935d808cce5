package coldfusion.debugger.server.jetty;

import coldfusion.debugger.CFDebuggerLogger;
import coldfusion.debugger.rds.RdsFrontEndServlet;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.ServiceFactory;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The line debugger's own process, as DebuggerLaunchHelper starts it:
 * <pre>
 * CFJettyDebugServer host debugPort serverPort maxSessions [ctxRoot [canonicalCtxRoot]]
 * </pre>
 * It serves the RDS front end at /CFIDE/main/ide.cfm on serverPort (on the address of the
 * system property DEBUGGER_SERVER_HOST, the loopback address by default); its debugger attaches
 * to the server's JVM at host:debugPort. The server's RDS security is read from the settings
 * under ctxRoot/WEB-INF/cfusion. Once it listens it writes a line starting with
 * STARTED_MESSAGE to the error stream, which the launcher waits for.
 */
public class CFJettyDebugServer
{
    public static final String STARTED_MESSAGE = "Started SelectChannelConnector";
    public static final String RDS_PATH = "/CFIDE/main/ide.cfm";

    private CFJettyDebugServer()
    {
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 4) {
            System.err.println("Usage: CFJettyDebugServer host debugPort serverPort maxSessions [ctxRoot [canonicalCtxRoot]]");
            System.exit(2);
        }
        String host = args[0];
        int debugPort = Integer.parseInt(args[1].trim());
        int serverPort = Integer.parseInt(args[2].trim());
        int maxSessions = Integer.parseInt(args[3].trim());
        String ctxRoot = args.length > 4 ? args[4] : null;
        String canonicalCtxRoot = args.length > 5 ? args[5] : null;
        boolean trace = "true".equalsIgnoreCase(System.getProperty("DEBUGGER_TRACE"));
        CFDebuggerLogger.setEnabled(trace);

        useServerSettings(ctxRoot);
        String bindHost = System.getProperty("DEBUGGER_SERVER_HOST", "127.0.0.1");
        Server server = start(host, debugPort, bindHost, serverPort, maxSessions, ctxRoot, canonicalCtxRoot, trace);
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        System.err.println(STARTED_MESSAGE + "@" + bindHost + ":" + port);
        System.err.flush();
        server.join();
    }

    /**
     * Starts the web server of the RDS front end; serverPort 0 takes any free port.
     */
    public static Server start(String host, int debugPort, String bindHost, int serverPort, int maxSessions,
            String ctxRoot, String canonicalCtxRoot, boolean trace) throws Exception
    {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(bindHost);
        connector.setPort(serverPort);
        server.addConnector(connector);

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        ServletHolder rds = new ServletHolder(RdsFrontEndServlet.class);
        rds.setInitParameter("DEBUG_HOST", host);
        rds.setInitParameter("DEBUG_PORT", String.valueOf(debugPort));
        rds.setInitParameter("MAX_DEBUG_SESSIONS", String.valueOf(maxSessions));
        if (ctxRoot != null) {
            rds.setInitParameter("CTX_ROOT", ctxRoot);
            if (canonicalCtxRoot != null) {
                rds.setInitParameter("CANONICAL_CTX_ROOT", canonicalCtxRoot);
            }
        }
        rds.setInitParameter("DEBUGGER_TRACE", String.valueOf(trace));
        rds.setInitOrder(1);
        context.addServlet(rds, RDS_PATH);
        server.setHandler(context);
        server.start();
        return server;
    }

    /**
     * Gives this process the server's settings directories (WEB-INF/cfusion under the web root),
     * so the RDS security service reads the server's own settings.
     */
    static void useServerSettings(String ctxRoot)
    {
        if (ctxRoot == null) {
            return;
        }
        File root = new File(new File(ctxRoot, "WEB-INF"), "cfusion");
        File config = new File(new File(root, "lib"), RuntimeServiceImpl.CONFIG_FILE);
        if (!config.isFile()) {
            CFDebuggerLogger.log("No server settings at " + config + "; RDS requests will not be authorised");
            return;
        }
        try {
            ServiceFactory.setRuntimeService(new RuntimeServiceImpl(config, root.getPath(), ctxRoot));
        } catch (Throwable t) {
            CFDebuggerLogger.log(t);
        }
    }
}
