// Stand-in for the search engine's search library (not available from a registry): searches the
// collections of the in-JVM search server and reports the server's status.
package com.verity.cfx;

import coldfusion.server.ServiceFactory;
import coldfusion.server.VerityService;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.NativeCfx;

import com.verity.api.administration.VAdministration;
import com.verity.k2.K2Index;
import com.verity.k2.K2Query;
import com.verity.k2.K2Server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The CFX library of cfsearch. ACTION SEARCH searches the collections of COLLECTIONLIST (tab
 * separated triples: name, directory, external flag) for CRITERIA and stores the hits, best first,
 * as the query NAME (from STARTROW, at most MAXROWS of them; 0 means all). ACTION STATUS sets the
 * page variables ONLINE, BROKER, ALIASCOLLECTIONLIST and ALIASCOLLECTIONDIRLIST; ACTION DOCCOUNT
 * sets DOCCOUNT, the number of documents in the registered collections.
 */
public class SearchCfx implements NativeCfx.Handler
{
    public static final String[] COLUMNS = { "URL", "KEY", "TITLE", "SCORE", "CUSTOM1", "CUSTOM2", "CUSTOM3",
        "CUSTOM4", "SUMMARY", "RECORDSSEARCHED", "CONTEXT", "SIZE", "RANK", "AUTHOR", "TYPE", "CATEGORY",
        "CATEGORYTREE" };

    private static class Hit
    {
        K2Index.Document doc;
        double score;
    }

    public void processRequest(NativeCfx.Request request, NativeCfx.Response response) throws Exception
    {
        String action = request.getAttribute("ACTION").trim().toUpperCase();
        if (action.length() == 0 || action.equals("SEARCH")) {
            search(request, response);
        } else if (action.equals("STATUS")) {
            status(request, response);
        } else if (action.equals("DOCCOUNT")) {
            response.setVariable("DOCCOUNT", String.valueOf(documentCount()));
        } else {
            throw new IllegalArgumentException("Unknown search action " + action);
        }
    }

    private void search(NativeCfx.Request request, NativeCfx.Response response) throws IOException
    {
        String name = request.getAttribute("NAME").trim();
        if (name.length() == 0) {
            throw new IllegalArgumentException("The search needs the name of its result query");
        }
        K2Query query = new K2Query(request.getAttribute("CRITERIA"));
        String[] list = request.getAttribute("COLLECTIONLIST").split("\t", -1);
        List hits = new ArrayList();
        long searched = 0;
        for (int i = 0; i + 1 < list.length; i += 3) {
            String dir = list[i + 1];
            if (dir.trim().length() == 0) {
                continue;
            }
            K2Index index = K2Server.open(dir);
            searched += index.size();
            List found = index.search(query);
            for (int j = 0; j < found.size(); j++) {
                Object[] f = (Object[]) found.get(j);
                Hit h = new Hit();
                h.doc = (K2Index.Document) f[0];
                h.score = K2Query.weight(((Float) f[1]).floatValue());
                hits.add(h);
            }
        }
        Collections.sort(hits, new Comparator() {
            public int compare(Object a, Object b)
            {
                Hit x = (Hit) a;
                Hit y = (Hit) b;
                if (x.score != y.score) {
                    return x.score > y.score ? -1 : 1;
                }
                return x.doc.key.compareToIgnoreCase(y.doc.key);
            }
        });

        int start = parse(request.getAttribute("STARTROW"), 1);
        int max = parse(request.getAttribute("MAXROWS"), 0);
        if (start < 1) {
            start = 1;
        }
        int from = start - 1;
        int to = max > 0 ? Math.min(hits.size(), from + max) : hits.size();

        QueryTable result = response.addQuery(name, COLUMNS);
        int rows = Math.max(0, to - from);
        if (rows > 0) {
            result.addRows(rows);
        }
        for (int r = 0; r < rows; r++) {
            Hit h = (Hit) hits.get(from + r);
            K2Index.Document d = h.doc;
            Object[] values = { d.url, d.key, d.title, Double.valueOf(h.score), d.custom1, d.custom2, d.custom3,
                d.custom4, K2Query.summary(d.body, 250), Long.valueOf(searched), query.context(d.body, 240),
                Long.valueOf(d.size), Integer.valueOf(from + r + 1), d.author, d.mimeType, d.category, "" };
            for (int c = 0; c < values.length; c++) {
                result.setField(r + 1, c + 1, values[c]);
            }
        }
    }

    private void status(NativeCfx.Request request, NativeCfx.Response response)
    {
        String address = request.getAttribute("ADDRESS").trim();
        boolean online = false;
        try {
            String host = address;
            int port = 9950;
            int colon = address.lastIndexOf(':');
            if (colon >= 0) {
                host = address.substring(0, colon);
                port = Integer.parseInt(address.substring(colon + 1).trim());
            }
            VAdministration admin = new VAdministration();
            admin.connect(host.length() == 0 ? "localhost" : host, port);
            admin.disconnect();
            online = true;
        } catch (Exception e) {
            online = false;
        }
        response.setVariable("ONLINE", online ? "TRUE" : "FALSE");
        // this server brokers no other servers and serves no collections under aliases of its own
        response.setVariable("BROKER", "FALSE");
        response.setVariable("ALIASCOLLECTIONLIST", "");
        response.setVariable("ALIASCOLLECTIONDIRLIST", "");
    }

    private static long documentCount() throws IOException
    {
        VerityService vs = ServiceFactory.getVerityService();
        if (vs == null) {
            return 0;
        }
        long total = 0;
        for (Iterator i = vs.getCollections().values().iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof Map) {
                Object path = ((Map) o).get("collectionpath");
                if (path != null && path.toString().length() > 0) {
                    total += K2Server.open(path.toString()).size();
                }
            }
        }
        return total;
    }

    private static int parse(String s, int dflt)
    {
        try {
            return s == null || s.trim().length() == 0 ? dflt : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
