package coldfusion.util;

import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the temporary files the server generates (cfimage and captcha images, charts, report
 * and presentation resources). They live under the folder CFFileServlet of the temp cache
 * directory, and a request path /CFFileServlet/_cf_image/name.png serves
 * &lt;temp cache&gt;/CFFileServlet/_cf_image/name.png. The init parameter "directory" may name
 * another root. Only files inside the root are served; directories are not listed.
 * <p>
 * The static helpers remove such files again: submitTaskForCleanup deletes a file or directory
 * after a number of seconds, cleanupTempCache deletes what a directory holds beyond an age.
 */
public class CFFileServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /** The folder under the temp cache directory, and the first segment of the URLs. */
    public static final String FOLDER = "CFFileServlet";

    private static ScheduledExecutorService cleaner;

    private File root;

    public void init() throws ServletException {
        String dir = getInitParameter("directory");
        root = dir != null && dir.trim().length() > 0 ? new File(dir.trim()) : getTempDirectory();
    }

    /** The root of the served files: &lt;temp cache directory&gt;/CFFileServlet. */
    public static File getTempDirectory() {
        String base = null;
        try {
            RuntimeService rs = ServiceFactory.getRuntimeService();
            if (rs != null) {
                base = rs.getTempCacheDirectory();
            }
        } catch (RuntimeException e) {
            // no runtime service here (a separate server process): use the JVM's temp directory
        } catch (LinkageError e) {
        }
        if (base == null || base.length() == 0) {
            base = System.getProperty("java.io.tmpdir");
        }
        return new File(base, FOLDER);
    }

    private File rootDirectory() {
        if (root == null) {
            root = getTempDirectory();
        }
        return root;
    }

    /** The file a request names, or null when it names nothing servable. */
    private File resolve(HttpServletRequest req) throws IOException {
        String path = req.getPathInfo();
        if (path == null || path.length() <= 1) {
            return null;
        }
        path = path.replace('\\', '/');
        String[] parts = path.split("/");
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("..") || parts[i].indexOf('\0') >= 0) {
                return null;
            }
        }
        File base = rootDirectory().getCanonicalFile();
        File f = new File(base, path.substring(1)).getCanonicalFile();
        if (!f.getPath().startsWith(base.getPath() + File.separator)) {
            return null;
        }
        return f.isFile() ? f : null;
    }

    protected long getLastModified(HttpServletRequest req) {
        try {
            File f = resolve(req);
            return f == null ? -1 : (f.lastModified() / 1000) * 1000;
        } catch (IOException e) {
            return -1;
        }
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        File f = resolve(req);
        if (f == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        String type = getServletContext() != null ? getServletContext().getMimeType(f.getName()) : null;
        if (type == null) {
            type = MimeTypeUtils.guessMimeType(f.getName());
        }
        resp.setContentType(type != null ? type : "application/octet-stream");
        resp.setHeader("Cache-Control", "private");
        long length = f.length();
        if (length <= Integer.MAX_VALUE) {
            resp.setContentLength((int) length);
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            OutputStream out = resp.getOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            out.flush();
        } catch (java.io.FileNotFoundException e) {
            // removed by a cleanup between the check and the read
            if (!resp.isCommitted()) {
                resp.reset();
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            }
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    // ---------------------------------------------------------------- cleanup

    private static synchronized ScheduledExecutorService cleaner() {
        if (cleaner == null) {
            cleaner = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "CFFileServlet cleanup");
                    t.setDaemon(true);
                    return t;
                }
            });
        }
        return cleaner;
    }

    /** Deletes the file, or the directory with what it holds, after the given number of seconds. */
    public static void submitTaskForCleanup(final File file, int seconds) {
        if (file == null) {
            return;
        }
        cleaner().schedule(new Runnable() {
            public void run() {
                delete(file);
            }
        }, Math.max(0, seconds), TimeUnit.SECONDS);
    }

    /**
     * Deletes what the directory holds that is older than age seconds (all of it for 0); what is
     * younger is submitted for deletion when it reaches that age. The directory itself stays.
     */
    public static void cleanupTempCache(File dir, int age) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        long now = System.currentTimeMillis();
        long ageMillis = Math.max(0, age) * 1000L;
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            long left = f.lastModified() + ageMillis - now;
            if (age <= 0 || left <= 0) {
                delete(f);
            } else {
                submitTaskForCleanup(f, (int) Math.min(Integer.MAX_VALUE, (left + 999) / 1000));
            }
        }
    }

    private static void delete(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    delete(children[i]);
                }
            }
        }
        f.delete();
    }
}
