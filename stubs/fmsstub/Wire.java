// Stand-in for a media server's shared-object protocol (not available from a registry): the frames
// and value encoding spoken between the FMS client stand-in (com.macromedia.fcs.client) and the
// small shared-object server (SharedObjectServer). A frame is a 4-byte length and a payload that
// starts with a type byte; values are null, booleans, numbers (as doubles), strings, dates, maps
// with string keys and lists.
package fmsstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Wire {

    /** client: connect to an application (app path) */
    public static final byte CONNECT = 1;
    /** server: the connection is accepted */
    public static final byte CONNECTED = 2;
    /** server: the connection is refused (reason) */
    public static final byte REJECTED = 3;
    /** client: use a shared object (name, persistent) */
    public static final byte SO_CONNECT = 4;
    /** server: the whole state of a shared object (name, map) */
    public static final byte SO_STATE = 5;
    /** client: set a property (name, property, value; null deletes it) */
    public static final byte SO_SET = 6;
    /** server: changes of a shared object (name, list of [code, property, old value, new value]) */
    public static final byte SO_SYNC = 7;
    /** client: stop using a shared object (name) */
    public static final byte SO_CLOSE = 8;
    /** client: the connection ends */
    public static final byte CLOSE = 9;

    /**
     * 1935 is the usual RTMP port, but what travels over it here is this class's length-prefixed
     * frames, not the RTMP handshake and chunked AMF messages of a real media server, so such a
     * server listening on this port would not understand these frames.
     */
    public static final int DEFAULT_PORT = 1935;

    private static final int MAX_FRAME = 16 * 1024 * 1024;

    private static final byte T_NULL = 0;
    private static final byte T_FALSE = 1;
    private static final byte T_TRUE = 2;
    private static final byte T_NUMBER = 3;
    private static final byte T_STRING = 4;
    private static final byte T_DATE = 5;
    private static final byte T_MAP = 6;
    private static final byte T_LIST = 7;

    private Wire() {
    }

    /** A frame: its type and its fields in order. */
    public static final class Frame {
        public final byte type;
        public final List<Object> fields;

        Frame(byte type, List<Object> fields) {
            this.type = type;
            this.fields = fields;
        }

        public String string(int i) {
            Object o = fields.get(i);
            return o == null ? null : o.toString();
        }
    }

    public static void write(OutputStream out, byte type, Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(type);
        d.writeInt(fields.length);
        for (Object f : fields) {
            writeValue(d, f);
        }
        d.flush();
        byte[] payload = bytes.toByteArray();
        synchronized (out) {
            DataOutputStream o = new DataOutputStream(out);
            o.writeInt(payload.length);
            o.write(payload);
            o.flush();
        }
    }

    /** The next frame, or null at the end of the stream. */
    public static Frame read(InputStream in) throws IOException {
        DataInputStream d = new DataInputStream(in);
        int len;
        try {
            len = d.readInt();
        } catch (EOFException e) {
            return null;
        }
        if (len < 5 || len > MAX_FRAME) {
            throw new IOException("Bad frame length " + len);
        }
        byte[] payload = new byte[len];
        d.readFully(payload);
        DataInputStream p = new DataInputStream(new ByteArrayInputStream(payload));
        byte type = p.readByte();
        int n = p.readInt();
        if (n < 0 || n > len) {
            throw new IOException("Bad field count " + n);
        }
        List<Object> fields = new ArrayList<Object>(n);
        for (int i = 0; i < n; i++) {
            fields.add(readValue(p, 0));
        }
        return new Frame(type, fields);
    }

    private static void writeValue(DataOutputStream d, Object v) throws IOException {
        if (v == null) {
            d.writeByte(T_NULL);
        } else if (v instanceof Boolean) {
            d.writeByte(((Boolean) v).booleanValue() ? T_TRUE : T_FALSE);
        } else if (v instanceof Number) {
            d.writeByte(T_NUMBER);
            d.writeDouble(((Number) v).doubleValue());
        } else if (v instanceof Date) {
            d.writeByte(T_DATE);
            d.writeLong(((Date) v).getTime());
        } else if (v instanceof Map) {
            Map m = (Map) v;
            d.writeByte(T_MAP);
            d.writeInt(m.size());
            for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                writeString(d, String.valueOf(e.getKey()));
                writeValue(d, e.getValue());
            }
        } else if (v instanceof Collection || v instanceof Object[]) {
            Object[] items = v instanceof Collection ? ((Collection) v).toArray() : (Object[]) v;
            d.writeByte(T_LIST);
            d.writeInt(items.length);
            for (Object o : items) {
                writeValue(d, o);
            }
        } else {
            d.writeByte(T_STRING);
            writeString(d, v.toString());
        }
    }

    private static Object readValue(DataInputStream d, int depth) throws IOException {
        if (depth > 64) {
            throw new IOException("Values nested too deeply");
        }
        byte t = d.readByte();
        switch (t) {
            case T_NULL:
                return null;
            case T_FALSE:
                return Boolean.FALSE;
            case T_TRUE:
                return Boolean.TRUE;
            case T_NUMBER:
                return Double.valueOf(d.readDouble());
            case T_STRING:
                return readString(d);
            case T_DATE:
                return new Date(d.readLong());
            case T_MAP: {
                int n = count(d);
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                for (int i = 0; i < n; i++) {
                    String k = readString(d);
                    m.put(k, readValue(d, depth + 1));
                }
                return m;
            }
            case T_LIST: {
                int n = count(d);
                List<Object> l = new ArrayList<Object>(n);
                for (int i = 0; i < n; i++) {
                    l.add(readValue(d, depth + 1));
                }
                return l;
            }
            default:
                throw new IOException("Unknown value type " + t);
        }
    }

    private static int count(DataInputStream d) throws IOException {
        int n = d.readInt();
        if (n < 0 || n > d.available()) {
            throw new IOException("Bad count " + n);
        }
        return n;
    }

    private static void writeString(DataOutputStream d, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        d.writeInt(b.length);
        d.write(b);
    }

    private static String readString(DataInputStream d) throws IOException {
        int n = count(d);
        byte[] b = new byte[n];
        d.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /**
     * The host, port and application path of an rtmp URL: rtmp://host[:port]/app[/instance].
     */
    public static Object[] parseUrl(String url) throws IOException {
        if (url == null) {
            throw new IOException("No server URL");
        }
        String u = url.trim();
        int scheme = u.indexOf("://");
        // Any scheme that starts with rtmp passes this check, so rtmpt and rtmps URLs are accepted
        // as well, and all of them get port 1935 when the URL gives none, whereas real rtmpt
        // defaults to port 80 and rtmps to 443.
        if (scheme < 0 || !u.substring(0, scheme).toLowerCase().startsWith("rtmp")) {
            throw new IOException("Not an rtmp URL: " + url);
        }
        String rest = u.substring(scheme + 3);
        int slash = rest.indexOf('/');
        String authority = slash < 0 ? rest : rest.substring(0, slash);
        String app = slash < 0 ? "" : rest.substring(slash + 1);
        while (app.endsWith("/")) {
            app = app.substring(0, app.length() - 1);
        }
        if (app.length() == 0) {
            throw new IOException("The URL names no application: " + url);
        }
        String host = authority;
        int port = DEFAULT_PORT;
        int colon = authority.lastIndexOf(':');
        if (colon >= 0 && authority.indexOf(']') < colon) {
            host = authority.substring(0, colon);
            try {
                port = Integer.parseInt(authority.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IOException("Bad port in " + url);
            }
        }
        if (host.startsWith("[") && host.endsWith("]")) {
            host = host.substring(1, host.length() - 1);
        }
        if (host.length() == 0) {
            host = "127.0.0.1";
        }
        return new Object[] { host, Integer.valueOf(port), app };
    }
}
