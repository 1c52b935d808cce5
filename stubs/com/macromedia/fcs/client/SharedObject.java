// Stand-in for the FMS client API (not available from a registry): a remote shared object of an
// application of a shared-object server. getRemote makes it, connect joins it over a
// NetConnection and waits for the server's state; setProperty changes the local copy and sends
// the change, which the server passes to the object's other clients; registered sinks hear of
// every change (see SharedObjectSink).
package com.macromedia.fcs.client;

import com.macromedia.fcs.common.SyncInfo;

import fmsstub.Wire;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SharedObject {
    /** Persistence: the object is kept on the server when its last client leaves. */
    public static final int ON_SERVER_ONLY = 1;

    private static final long STATE_TIMEOUT = 10000;

    private final String name;
    private final String uri;
    private final boolean persistent;
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();
    private final List<SharedObjectSink> sinks = new CopyOnWriteArrayList<SharedObjectSink>();
    private NetConnection connection;
    private boolean haveState;

    private SharedObject(String name, String uri, boolean persistent) {
        this.name = name;
        this.uri = uri;
        this.persistent = persistent;
    }

    public static SharedObject getRemote(String name, String uri, int persistence) {
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("A shared object needs a name");
        }
        return new SharedObject(name, uri, persistence == ON_SERVER_ONLY);
    }

    String getName() {
        return name;
    }

    public void registerSink(SharedObjectSink sink) {
        if (sink != null && !sinks.contains(sink)) {
            sinks.add(sink);
        }
    }

    public void unregisterSink(SharedObjectSink sink) {
        sinks.remove(sink);
    }

    /**
     * Joins the object on the connection and waits for its state from the server.
     */
    public void connect(NetConnection nc) throws IOException {
        if (nc == null || !nc.isConnected()) {
            throw new IOException("The connection for shared object " + name + " is not open");
        }
        if (uri != null && nc.getURI() != null && !uri.equals(nc.getURI())) {
            throw new IOException("Shared object " + name + " belongs to " + uri + ", not to " + nc.getURI());
        }
        synchronized (this) {
            connection = nc;
            haveState = false;
        }
        nc.register(this);
        nc.send(Wire.SO_CONNECT, name, Boolean.valueOf(persistent));
        long end = System.currentTimeMillis() + STATE_TIMEOUT;
        synchronized (this) {
            while (!haveState && connection == nc) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IOException("No state for shared object " + name + " from the server");
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while joining shared object " + name);
                }
            }
            if (connection != nc) {
                throw new IOException("The connection closed while joining shared object " + name);
            }
        }
    }

    public synchronized Object getProperty(String property) {
        return values.get(property);
    }

    /**
     * Sets a property (null deletes it) in the local copy and, when connected, on the server.
     */
    public void setProperty(String property, Object value) {
        NetConnection nc;
        synchronized (this) {
            if (value == null) {
                values.remove(property);
            } else {
                values.put(property, value);
            }
            nc = connection;
        }
        if (nc != null) {
            try {
                nc.send(Wire.SO_SET, name, property, value);
            } catch (IOException e) {
                throw new IllegalStateException("Shared object " + name + " could not send " + property + ": "
                        + e.getMessage(), e);
            }
        }
    }

    public void close() {
        NetConnection nc;
        synchronized (this) {
            nc = connection;
            connection = null;
            notifyAll();
        }
        if (nc != null) {
            nc.unregister(this);
            try {
                nc.send(Wire.SO_CLOSE, name);
            } catch (IOException e) {
                // the connection is gone already
            }
        }
    }

    void disconnected() {
        synchronized (this) {
            connection = null;
            notifyAll();
        }
    }

    void state(Map state) {
        synchronized (this) {
            values.clear();
            if (state != null) {
                for (Iterator it = state.entrySet().iterator(); it.hasNext();) {
                    Map.Entry e = (Map.Entry) it.next();
                    values.put(String.valueOf(e.getKey()), e.getValue());
                }
            }
            haveState = true;
            notifyAll();
        }
        notifySinks(new SyncInfo[] { new SyncInfo("clear", null, null) });
    }

    void sync(List entries) {
        List<SyncInfo> infos = new ArrayList<SyncInfo>();
        synchronized (this) {
            for (Object o : entries) {
                List e = (List) o;
                String code = String.valueOf(e.get(0));
                String property = (String) e.get(1);
                Object old = e.get(2);
                Object value = e.get(3);
                if (code.equals("change")) {
                    values.put(property, value);
                } else if (code.equals("delete")) {
                    values.remove(property);
                }
                infos.add(new SyncInfo(code, property, old));
            }
        }
        notifySinks(infos.toArray(new SyncInfo[infos.size()]));
    }

    private void notifySinks(SyncInfo[] list) {
        for (SharedObjectSink sink : sinks) {
            try {
                sink.onSync(this, list);
            } catch (RuntimeException e) {
                System.err.println("shared object " + name + ": a sink failed: " + e);
            }
        }
    }
}
