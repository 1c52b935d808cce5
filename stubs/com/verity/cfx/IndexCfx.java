// Stand-in for the search engine's indexing library (not available from a registry): adds,
// replaces and removes the documents of a collection of the in-JVM search server.
package com.verity.cfx;

import coldfusion.sql.QueryTable;
import coldfusion.tagext.NativeCfx;

import com.verity.k2.K2Index;
import com.verity.k2.K2Server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * The CFX library of cfindex. The request holds ACTION (UPDATE, DELETE, PURGE, REFRESH or
 * OPTIMIZE), TYPE (FILE, PATH or CUSTOM), COLLECTIONPATH, KEY, TITLE, BODY, CUSTOM1, CUSTOM2,
 * URLPATH, EXTENSIONS, RECURSE and QUERY (the name of a query variable). With a query, KEY, TITLE,
 * BODY (a comma list), CUSTOM1, CUSTOM2 and URLPATH name its columns (a name that is no column is
 * taken as the value itself) and every row gives a document (FILE), a directory (PATH) or a
 * record (CUSTOM). The bulk file the tag leaves in BATCHFILE is removed afterwards.
 */
public class IndexCfx implements NativeCfx.Handler
{
    public void processRequest(NativeCfx.Request request, NativeCfx.Response response) throws Exception
    {
        String batch = request.getAttribute("BATCHFILE");
        try {
            run(request, response);
        } finally {
            if (batch.length() > 0) {
                File b = new File(batch);
                if (b.isFile() && b.getName().endsWith(".tmp")) {
                    b.delete();
                }
            }
        }
    }

    private void run(NativeCfx.Request request, NativeCfx.Response response) throws Exception
    {
        String action = request.getAttribute("ACTION").trim().toUpperCase();
        String type = request.getAttribute("TYPE").trim().toUpperCase();
        K2Index index = K2Server.open(request.getAttribute("COLLECTIONPATH"));
        synchronized (index) {
            if (action.equals("PURGE")) {
                index.clear();
            } else if (action.equals("OPTIMIZE")) {
                // saving the index below commits it
            } else if (action.equals("UPDATE") || action.equals("REFRESH")) {
                if (action.equals("REFRESH")) {
                    index.clear();
                }
                update(index, type, request, response);
            } else if (action.equals("DELETE")) {
                delete(index, type, request, response);
            } else {
                throw new IllegalArgumentException("Unknown index action " + action);
            }
            index.save();
        }
    }

    // ---- update

    private void update(K2Index index, String type, NativeCfx.Request req, NativeCfx.Response resp) throws IOException
    {
        QueryTable q = query(req, resp);
        if (q == null) {
            if (type.equals("FILE")) {
                File f = new File(req.getAttribute("KEY"));
                if (!f.isFile()) {
                    throw new IOException("The file " + f + " does not exist");
                }
                addFile(index, f, req.getAttribute("URLPATH"), req.getAttribute("TITLE"),
                        req.getAttribute("CUSTOM1"), req.getAttribute("CUSTOM2"));
            } else if (type.equals("PATH")) {
                addPath(index, new File(req.getAttribute("KEY")), req, req.getAttribute("URLPATH"));
            } else {
                K2Index.Document d = new K2Index.Document();
                d.key = req.getAttribute("KEY");
                d.type = "CUSTOM";
                d.title = req.getAttribute("TITLE");
                d.body = req.getAttribute("BODY");
                d.custom1 = req.getAttribute("CUSTOM1");
                d.custom2 = req.getAttribute("CUSTOM2");
                d.url = req.getAttribute("URLPATH");
                d.size = d.body.length();
                d.modified = System.currentTimeMillis();
                if (d.key.length() == 0) {
                    throw new IllegalArgumentException("A document needs a key");
                }
                index.put(d);
            }
            return;
        }
        int rows = q.getRowCount();
        for (int r = 1; r <= rows; r++) {
            String key = value(q, r, req.getAttribute("KEY"));
            if (key.length() == 0) {
                continue;
            }
            String title = value(q, r, req.getAttribute("TITLE"));
            String custom1 = value(q, r, req.getAttribute("CUSTOM1"));
            String custom2 = value(q, r, req.getAttribute("CUSTOM2"));
            String url = value(q, r, req.getAttribute("URLPATH"));
            if (type.equals("FILE")) {
                File f = new File(key);
                if (f.isFile()) {
                    addFile(index, f, joinUrl(url, f.getName()), title, custom1, custom2);
                }
            } else if (type.equals("PATH")) {
                addPath(index, new File(key), req, url);
            } else {
                K2Index.Document d = new K2Index.Document();
                d.key = key;
                d.type = "CUSTOM";
                d.title = title;
                StringBuffer body = new StringBuffer();
                for (StringTokenizer t = new StringTokenizer(req.getAttribute("BODY"), ","); t.hasMoreTokens();) {
                    String v = value(q, r, t.nextToken().trim());
                    if (v.length() > 0) {
                        if (body.length() > 0) {
                            body.append('\n');
                        }
                        body.append(v);
                    }
                }
                d.body = body.toString();
                d.custom1 = custom1;
                d.custom2 = custom2;
                d.url = url;
                d.size = d.body.length();
                d.modified = System.currentTimeMillis();
                index.put(d);
            }
        }
    }

    private static void addFile(K2Index index, File f, String url, String title, String custom1, String custom2) throws IOException
    {
        K2Index.Document d = K2Server.readFile(f);
        d.url = url;
        if (title != null && title.length() > 0) {
            d.title = title;
        }
        d.custom1 = custom1 == null ? "" : custom1;
        d.custom2 = custom2 == null ? "" : custom2;
        index.put(d);
    }

    private static void addPath(K2Index index, File dir, NativeCfx.Request req, String urlpath) throws IOException
    {
        if (!dir.isDirectory()) {
            throw new IOException("The directory " + dir + " does not exist");
        }
        boolean recurse = req.getAttribute("RECURSE").trim().toUpperCase().startsWith("Y")
                || req.getAttribute("RECURSE").trim().equalsIgnoreCase("TRUE");
        List extensions = new ArrayList();
        for (StringTokenizer t = new StringTokenizer(req.getAttribute("EXTENSIONS"), ", "); t.hasMoreTokens();) {
            extensions.add(t.nextToken().trim().toLowerCase());
        }
        walk(index, dir.getCanonicalFile(), "", recurse, extensions, urlpath, req.getAttribute("CUSTOM1"),
                req.getAttribute("CUSTOM2"));
    }

    private static void walk(K2Index index, File dir, String rel, boolean recurse, List extensions, String urlpath,
            String custom1, String custom2) throws IOException
    {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            String name = rel.length() == 0 ? f.getName() : rel + "/" + f.getName();
            if (f.getName().equals(K2Index.INDEX_FILE)) {
                continue;
            } else if (f.isDirectory()) {
                if (recurse) {
                    walk(index, f, name, true, extensions, urlpath, custom1, custom2);
                }
            } else if (matches(f.getName(), extensions)) {
                addFile(index, f, urlpath.length() == 0 ? "" : joinUrl(urlpath, name), "", custom1, custom2);
            }
        }
    }

    private static boolean matches(String name, List extensions)
    {
        if (extensions.isEmpty()) {
            return true;
        }
        String n = name.toLowerCase();
        int dot = n.lastIndexOf('.');
        for (int i = 0; i < extensions.size(); i++) {
            String e = (String) extensions.get(i);
            if (e.equals("*") || e.equals(".*") || e.equals("*.*")) {
                return true;
            }
            if (e.equals("*.") || e.equals(".")) {
                if (dot < 0) {
                    return true;
                }
                continue;
            }
            if (e.startsWith("*")) {
                e = e.substring(1);
            }
            if (!e.startsWith(".")) {
                e = "." + e;
            }
            if (n.endsWith(e)) {
                return true;
            }
        }
        return false;
    }

    private static String joinUrl(String base, String name)
    {
        if (base == null || base.length() == 0) {
            return name;
        }
        return base.endsWith("/") ? base + name : base + "/" + name;
    }

    // ---- delete

    private void delete(K2Index index, String type, NativeCfx.Request req, NativeCfx.Response resp) throws IOException
    {
        QueryTable q = query(req, resp);
        List keys = new ArrayList();
        if (q == null) {
            keys.add(req.getAttribute("KEY"));
        } else {
            for (int r = 1; r <= q.getRowCount(); r++) {
                keys.add(value(q, r, req.getAttribute("KEY")));
            }
        }
        for (int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            if (key.length() == 0) {
                continue;
            }
            if (type.equals("CUSTOM")) {
                index.remove(key);
            } else {
                File f = new File(key);
                String path = f.exists() ? f.getCanonicalPath() : f.getAbsolutePath();
                if (type.equals("PATH")) {
                    index.removeByPrefix(path.endsWith(File.separator) ? path : path + File.separator);
                } else {
                    index.remove(path);
                }
            }
        }
    }

    // ---- queries

    private static QueryTable query(NativeCfx.Request req, NativeCfx.Response resp)
    {
        String name = req.getAttribute("QUERY").trim();
        if (name.length() == 0) {
            return null;
        }
        Object o = resp.getVariable(name);
        if (!(o instanceof QueryTable)) {
            throw new IllegalArgumentException("The variable " + name + " is not a query");
        }
        return (QueryTable) o;
    }

    /** The value of column name in row r, or name itself when the query has no such column. */
    private static String value(QueryTable q, int r, String name)
    {
        if (name == null || name.trim().length() == 0) {
            return "";
        }
        int c = q.findColumn(name.trim());
        if (c <= 0) {
            return name;
        }
        Object v = q.getField(r, c);
        return v == null ? "" : v.toString();
    }
}
