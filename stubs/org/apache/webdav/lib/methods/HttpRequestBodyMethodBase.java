// Stand-in for the Jakarta Slide WebDAV client library's request-body base class (slide-webdavlib
// 2.1 is built for commons-httpclient 2.0): the same class, adapted to commons-httpclient 3.1,
// which no longer asks a method for its content length. Without it, WebDAV requests (SEARCH,
// PROPPATCH, PROPFIND, ...) went out with a chunked body but neither a Content-Length nor a
// Transfer-Encoding header. This copy on the class path comes before the library's.
package org.apache.webdav.lib.methods;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.apache.commons.httpclient.ChunkedOutputStream;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.util.EncodingUtil;

public abstract class HttpRequestBodyMethodBase extends HttpMethodBase {

    private byte[] data = null;
    private File file = null;
    private URL url = null;

    public HttpRequestBodyMethodBase() {
        super();
    }

    public HttpRequestBodyMethodBase(String uri) {
        super(uri);
    }

    public void setRequestBody(File file) throws IOException {
        checkNotUsed();
        this.file = file;
    }

    public void setRequestBody(URL url) throws IOException {
        checkNotUsed();
        this.url = url;
    }

    public void setRequestBody(byte[] bodydata) {
        checkNotUsed();
        this.data = bodydata;
    }

    public void setRequestBody(String bodydata) {
        checkNotUsed();
        setRequestBody(EncodingUtil.getBytes(bodydata, getRequestCharSet()));
    }

    public void setRequestBody(InputStream body) throws IOException {
        checkNotUsed();
        byte[] buf = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n;
        while ((n = body.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        this.data = out.toByteArray();
    }

    public boolean readContinueCode() {
        if (getStatusLine() == null) {
            return false;
        }
        if (getRequestHeader("expect") != null && getStatusLine().getStatusCode() != 100) {
            return false;
        }
        return true;
    }

    /**
     * The body's length goes in Content-Length, as httpclient 2.0 did; a body of unknown length
     * is announced as chunked.
     */
    protected void addRequestHeaders(HttpState state, HttpConnection conn) throws IOException, HttpException {
        super.addRequestHeaders(state, conn);
        if (getRequestHeader("Content-Length") == null && getRequestHeader("Transfer-Encoding") == null) {
            int len = getRequestContentLength();
            if (len >= 0) {
                setRequestHeader("Content-Length", String.valueOf(len));
            } else if (isHttp11()) {
                setRequestHeader("Transfer-Encoding", "chunked");
            }
        }
    }

    protected boolean writeRequestBody(HttpState state, HttpConnection conn) throws IOException, HttpException {
        OutputStream out = conn.getRequestOutputStream();
        if (isHttp11() && getRequestHeader("Content-Length") == null) {
            out = new ChunkedOutputStream(out);
        }
        InputStream in;
        if (file != null && file.exists()) {
            in = new FileInputStream(file);
        } else if (url != null) {
            in = url.openConnection().getInputStream();
        } else if (data != null) {
            in = new ByteArrayInputStream(data);
        } else {
            return true;
        }
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            if (out instanceof ChunkedOutputStream) {
                ((ChunkedOutputStream) out).finish();
            }
            out.flush();
        } finally {
            in.close();
        }
        return true;
    }

    protected int getRequestContentLength() {
        if (data != null) {
            return data.length;
        }
        if (file != null && file.exists()) {
            return (int) file.length();
        }
        if (url != null) {
            return -1;
        }
        return 0;
    }

    protected boolean isRequestContentAlreadySet() {
        return data != null || file != null || url != null;
    }

    public void recycle() {
        super.recycle();
        data = null;
        url = null;
        file = null;
    }
}
