// Stand-in for a media server's shared objects (not available from a registry): a small server of
// remote shared objects for the FMS client stand-in, for tests on loopback. Clients connect to an
// application (the path of an rtmp URL), use shared objects by name within it, and set their
// properties; every change goes to the other clients of the object as a "change" or "delete",
// and to the setter as "success". Objects live in memory: a persistent one (used with
// SharedObject.ON_SERVER_ONLY) is kept when its last client leaves, a temporary one is dropped.
//
// Run: java -cp <classes> fmsstub.SharedObjectServer [--host 127.0.0.1] [--port 1935]
package fmsstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class SharedObjectServer {

    private final ServerSocket server;
    private final Map<String, SharedObjectState> objects = new HashMap<String, SharedObjectState>();
    private final Set<Session> sessions = new CopyOnWriteArraySet<Session>();
    private volatile boolean closed;
    private Thread acceptor;

    private static final class SharedObjectState {
        final String key;
        final Map<String, Object> values = new LinkedHashMap<String, Object>();
        final Set<Session> clients = new HashSet<Session>();
        boolean persistent;

        SharedObjectState(String key) {
            this.key = key;
        }
    }

    /**
     * Binds host:port (port 0 picks a free one); start() begins serving.
     */
    public SharedObjectServer(String host, int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getByName(host), port));
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public String getHost() {
        return server.getInetAddress().getHostAddress();
    }

    public synchronized void start() {
        if (acceptor != null) {
            return;
        }
        acceptor = new Thread("shared-object server " + getPort()) {
            public void run() {
                acceptLoop();
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void close() {
        closed = true;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Session s : sessions) {
            s.close();
        }
    }

    /** The current properties of a shared object of an application, or null when it does not exist. */
    public Map<String, Object> snapshot(String app, String name) {
        synchronized (objects) {
            SharedObjectState so = objects.get(app + "/" + name);
            return so == null ? null : new LinkedHashMap<String, Object>(so.values);
        }
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                final Session session = new Session(s);
                sessions.add(session);
                Thread t = new Thread("shared-object session " + s.getRemoteSocketAddress()) {
                    public void run() {
                        session.run();
                    }
                };
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("shared-object server: " + e);
                }
            }
        }
    }

    private final class Session {
        private final Socket socket;
        private final OutputStream out;
        private final InputStream in;
        private String app;
        private final Set<String> used = new HashSet<String>();

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = new BufferedOutputStream(socket.getOutputStream());
            this.in = new BufferedInputStream(socket.getInputStream());
        }

        void run() {
            try {
                Wire.Frame f;
                while ((f = Wire.read(in)) != null) {
                    if (!handle(f)) {
                        break;
                    }
                }
            } catch (SocketException e) {
                // the client went away
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("shared-object server: session " + socket.getRemoteSocketAddress() + ": " + e);
                }
            } finally {
                leaveAll();
                close();
            }
        }

        private boolean handle(Wire.Frame f) throws IOException {
            switch (f.type) {
                case Wire.CONNECT: {
                    String a = f.fields.isEmpty() ? null : f.string(0);
                    // Any name that is not blank is accepted as an application. The media server
                    // this imitates rejects a connection to an application that is not installed
                    // on it.
                    if (a == null || a.trim().length() == 0) {
                        send(Wire.REJECTED, "No application was named.");
                        return false;
                    }
                    app = a.trim();
                    send(Wire.CONNECTED, app);
                    return true;
                }
                case Wire.CLOSE:
                    return false;
                default:
                    break;
            }
            if (app == null) {
                send(Wire.REJECTED, "Not connected to an application.");
                return false;
            }
            String name = f.string(0);
            String key = app + "/" + name;
            switch (f.type) {
                case Wire.SO_CONNECT: {
                    boolean persistent = f.fields.size() > 1 && Boolean.TRUE.equals(f.fields.get(1));
                    Map<String, Object> state;
                    synchronized (objects) {
                        SharedObjectState so = objects.get(key);
                        if (so == null) {
                            so = new SharedObjectState(key);
                            objects.put(key, so);
                        }
                        so.persistent |= persistent;
                        so.clients.add(this);
                        used.add(key);
                        state = new LinkedHashMap<String, Object>(so.values);
                    }
                    send(Wire.SO_STATE, name, state);
                    return true;
                }
                case Wire.SO_SET: {
                    String property = f.string(1);
                    Object value = f.fields.size() > 2 ? f.fields.get(2) : null;
                    List<Session> others = new ArrayList<Session>();
                    Object old = null;
                    boolean member;
                    synchronized (objects) {
                        SharedObjectState so = objects.get(key);
                        member = so != null && so.clients.contains(this);
                        if (member) {
                            old = value == null ? so.values.remove(property) : so.values.put(property, value);
                            for (Session s : so.clients) {
                                if (s != this) {
                                    others.add(s);
                                }
                            }
                        }
                    }
                    if (!member) {
                        // a set on an object this client does not use
                        send(Wire.SO_SYNC, name, Arrays.asList((Object) Arrays.asList("reject", property, null, value)));
                        return true;
                    }
                    send(Wire.SO_SYNC, name, Arrays.asList((Object) Arrays.asList("success", property, old, value)));
                    String code = value == null ? "delete" : "change";
                    for (Session s : others) {
                        try {
                            s.send(Wire.SO_SYNC, name, Arrays.asList((Object) Arrays.asList(code, property, old, value)));
                        } catch (IOException e) {
                            s.close();
                        }
                    }
                    return true;
                }
                case Wire.SO_CLOSE:
                    leave(key);
                    return true;
                default:
                    send(Wire.REJECTED, "Unknown request " + f.type);
                    return false;
            }
        }

        void send(byte type, Object... fields) throws IOException {
            Wire.write(out, type, fields);
        }

        private void leave(String key) {
            synchronized (objects) {
                used.remove(key);
                SharedObjectState so = objects.get(key);
                if (so != null) {
                    so.clients.remove(this);
                    if (so.clients.isEmpty() && !so.persistent) {
                        // A persistent object is kept only in this map, so it is lost when the
                        // process ends. The media server it imitates stores persistent shared
                        // objects in files, so they survive a restart.
                        objects.remove(key);
                    }
                }
            }
        }

        private void leaveAll() {
            for (String key : new ArrayList<String>(used)) {
                leave(key);
            }
        }

        void close() {
            sessions.remove(this);
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = Wire.DEFAULT_PORT;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--host") && i + 1 < args.length) {
                host = args[++i];
            } else if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                System.err.println("usage: SharedObjectServer [--host 127.0.0.1] [--port 1935]");
                System.exit(2);
            }
        }
        final SharedObjectServer s = new SharedObjectServer(host, port);
        s.start();
        System.out.println("shared-object server listening on " + s.getHost() + ":" + s.getPort());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                s.close();
            }
        });
        Thread.currentThread().join();
    }
}
