package coldfusion.debugger;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The web application in a JVM of its own, as a standalone server runs it: its WEB-INF is a copy
 * (in the directory args[1]) whose runtime/bin/jvm.config names the port of the debug agent this
 * JVM was started with (args[0]), and debug output is on. Prints its HTTP port.
 */
public final class DebuggedServer {

    private DebuggedServer() {
    }

    public static void main(String[] args) throws Exception {
        Path root = new File(args[1]).toPath();
        Path webInf = new File("src/main/webapp/WEB-INF").toPath();
        try (Stream<Path> files = Files.walk(webInf)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = root.resolve("WEB-INF").resolve(webInf.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        File bin = root.resolve("WEB-INF/cfusion/runtime/bin").toFile();
        bin.mkdirs();
        try (Writer w = new FileWriter(new File(bin, "jvm.config"))) {
            w.write("java.args=-Xdebug -Xrunjdwp:transport=dt_socket,server=y,suspend=n,address=" + args[0] + "\n");
        }
        // debug output on, shown by a template that lists the request's events
        try (Writer w = new FileWriter(root.resolve("WEB-INF/cfusion/lib/neo-debug.xml").toFile())) {
            w.write("<wddxPacket version='1.0'><header/><data><array length='1'><struct>"
                    + "<var name='enabled'><boolean value='true'/></var><var name='showdebug'><boolean value='true'/></var>"
                    + "<var name='debug_template'><string>/pages/debugger/events.cfm</string></var>"
                    + "</struct></array></data></wddxPacket>");
        }
        Server server = new Server(0);
        WebAppContext app = new WebAppContext();
        app.setContextPath("/");
        app.setBaseResource(new ResourceCollection(new String[] {root.toString(),
                new File("src/main/webapp").getAbsolutePath(), new File("src/test/webapp").getAbsolutePath()}));
        app.setParentLoaderPriority(true);
        server.setHandler(app);
        server.start();
        System.out.println("PORT " + ((ServerConnector) server.getConnectors()[0]).getLocalPort());
        System.out.flush();
        server.join();
    }
}
