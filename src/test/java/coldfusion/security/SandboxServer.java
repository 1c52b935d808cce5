package coldfusion.security;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in a JVM of its own, over the WEB-INF copy in the directory args[0] (its
 * own settings come first), then src/main/webapp and src/test/webapp. Listens on every address
 * of this machine; prints its HTTP port.
 */
public final class SandboxServer {

    private SandboxServer() {
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(0);
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        app.setBaseResource(new ResourceCollection(new String[] {new File(args[0]).getAbsolutePath(),
                new File("src/main/webapp").getAbsolutePath(), new File("src/test/webapp").getAbsolutePath()}));
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        System.out.println("PORT " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        System.out.flush();
        server.join();
    }
}
