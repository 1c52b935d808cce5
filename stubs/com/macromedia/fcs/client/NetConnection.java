// Stand-in for the FMS client API (not available from a registry): a connection to an application
// of a shared-object server (fmsstub.SharedObjectServer), named by an rtmp://host[:port]/app URL.
// connect() returns once the server has accepted the application; a reader thread then hands the
// server's notices to the connection's shared objects.
package com.macromedia.fcs.client;

import fmsstub.Wire;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NetConnection {
    private static final int CONNECT_TIMEOUT = 10000;

    private String uri;
    private Socket socket;
    private OutputStream out;
    private volatile boolean connected;
    private volatile String rejection;
    private final Object handshake = new Object();
    private final Map<String, SharedObject> objects = new ConcurrentHashMap<String, SharedObject>();

    public NetConnection() {
    }

    public synchronized void connect(String url) throws IOException {
        if (socket != null) {
            close();
        }
        Object[] parts = Wire.parseUrl(url);
        Socket s = new Socket();
        s.connect(new InetSocketAddress((String) parts[0], ((Integer) parts[1]).intValue()), CONNECT_TIMEOUT);
        s.setTcpNoDelay(true);
        uri = url;
        socket = s;
        out = new BufferedOutputStream(s.getOutputStream());
        rejection = null;
        final InputStream in = new BufferedInputStream(s.getInputStream());
        Thread reader = new Thread("shared-object client " + url) {
            public void run() {
                readLoop(in);
            }
        };
        reader.setDaemon(true);
        reader.start();
        Wire.write(out, Wire.CONNECT, parts[2]);
        long end = System.currentTimeMillis() + CONNECT_TIMEOUT;
        synchronized (handshake) {
            while (!connected && rejection == null && socket == s && !s.isClosed()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    handshake.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        if (!connected) {
            String why = rejection != null ? rejection : "no answer from the server";
            close();
            throw new IOException("Could not connect to " + url + ": " + why);
        }
    }

    public String getURI() {
        return uri;
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void close() {
        Socket s = socket;
        socket = null;
        connected = false;
        if (s == null) {
            return;
        }
        try {
            Wire.write(out, Wire.CLOSE);
        } catch (IOException e) {
            // the server is gone already
        }
        try {
            s.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (SharedObject so : objects.values()) {
            so.disconnected();
        }
        objects.clear();
        synchronized (handshake) {
            handshake.notifyAll();
        }
    }

    void register(SharedObject so) {
        objects.put(so.getName(), so);
    }

    void unregister(SharedObject so) {
        objects.remove(so.getName(), so);
    }

    void send(byte type, Object... fields) throws IOException {
        OutputStream o = out;
        if (!connected || o == null) {
            throw new IOException("Not connected");
        }
        Wire.write(o, type, fields);
    }

    private void readLoop(InputStream in) {
        try {
            Wire.Frame f;
            while ((f = Wire.read(in)) != null) {
                switch (f.type) {
                    case Wire.CONNECTED:
                        connected = true;
                        synchronized (handshake) {
                            handshake.notifyAll();
                        }
                        break;
                    case Wire.REJECTED:
                        rejection = f.string(0);
                        synchronized (handshake) {
                            handshake.notifyAll();
                        }
                        break;
                    case Wire.SO_STATE: {
                        SharedObject so = objects.get(f.string(0));
                        if (so != null) {
                            so.state((Map) f.fields.get(1));
                        }
                        break;
                    }
                    case Wire.SO_SYNC: {
                        SharedObject so = objects.get(f.string(0));
                        if (so != null) {
                            so.sync((List) f.fields.get(1));
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            connected = false;
            synchronized (handshake) {
                handshake.notifyAll();
            }
        }
    }
}
