/*
 * Keeps search settings in three ConfigMap sections: collections, k2 server settings and k2
 * collections. The sections are read from the WDDX file by load and written back together by
 * store. The getters load on first use, then return the maps held, and update writes them to the
 * file. Document counts are kept per collection in memory only and are never written by store.
 */
package coldfusion.tagext.search;

import coldfusion.server.ConfigMap;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.VerityService;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The search service of cfcollection, cfindex and cfsearch: the registry of the collections
 * (by name, each a map of its description), the K2 server settings and its collections (by
 * alias), kept in a WDDX settings file in the lib directory, and the number of documents searched
 * per collection.
 */
public class VerityServiceImpl extends ServiceBase implements VerityService {

    /**
     * The listener joins this name to the lib directory.
     */
    public static final String SETTINGS_FILE = "neo-verity.xml";

    /**
     * Keys of the top-level map, shared by load and store, so the sections survive a write and
     * reload.
     */
    private static final String COLLECTIONS = "collections";
    private static final String K2_SETTINGS = "k2server";
    private static final String K2_COLLECTIONS = "k2collections";

    private final File settingsFile;
    private final String libdir;

    /**
     * Stays null until load; ensureLoaded treats null as not loaded yet.
     */
    private ConfigMap collections;
    private ConfigMap k2Settings;
    private ConfigMap k2Collections;

    // documents searched, by collection name (lower case)
    private final Map documentCounts = new HashMap();
    /**
     * Kept apart from documentCounts; the boolean argument of the count methods chooses which map
     * is used.
     */
    private final Map k2DocumentCounts = new HashMap();

    /**
     * @param settingsFile the WDDX settings file (created on the first change when missing)
     * @param libdir the directory of the search engine's files
     */
    public VerityServiceImpl(File settingsFile, String libdir) {
        this.settingsFile = settingsFile;
        this.libdir = libdir;
    }

    public synchronized void load() throws ServiceException {
        Object o = deserialize(settingsFile);
        // Anything but a Map, including a null result, counts as no settings, so every section
        // starts empty.
        Map all = o instanceof Map ? (Map) o : new HashMap();
        collections = toMap(all.get(COLLECTIONS));
        k2Settings = toMap(all.get(K2_SETTINGS));
        k2Collections = toMap(all.get(K2_COLLECTIONS));
        // the settings the search tags read must be there
        k2Settings.put("version", "1.0");
        putDefault(k2Settings, "address", Utils.DEFAULT_HOST + ":" + Utils.DEFAULT_PORT);
        putDefault(k2Settings, "docCount", "0");
        putDefault(k2Settings, "docCountLimit", "0");
        putDefault(k2Settings, "docCountExceeded", "FALSE");
        putDefault(k2Settings, "online", "FALSE");
        putDefault(k2Settings, "broker", "FALSE");
        // Registers this service as the listener of each section map.
        collections.setConfigMapListener(this);
        k2Settings.setConfigMapListener(this);
        k2Collections.setConfigMapListener(this);
        super.load();
    }

    /**
     * A missing or non-map section becomes an empty ConfigMap, so the fields are never null after
     * load.
     */
    private static ConfigMap toMap(Object o) {
        return o instanceof Map ? ConfigMap.toConfigMap(o) : new ConfigMap();
    }

    private static void putDefault(ConfigMap m, String key, String value) {
        if (m.get(key) == null) {
            m.put(key, value);
        }
    }

    public synchronized void store() throws ServiceException {
        ConfigMap all = new ConfigMap();
        all.put(COLLECTIONS, collections);
        all.put(K2_SETTINGS, k2Settings);
        all.put(K2_COLLECTIONS, k2Collections);
        serialize(all, settingsFile);
        super.store();
    }

    /**
     * The getters declare no checked exceptions, so a ServiceException from load is wrapped in an
     * unchecked one.
     */
    private void ensureLoaded() {
        if (collections == null) {
            try {
                load();
            } catch (ServiceException e) {
                throw new coldfusion.server.ServiceRuntimeException(e);
            }
        }
    }

    public Map getCollections() {
        ensureLoaded();
        return collections;
    }

    public Map getK2ServerCollections() {
        ensureLoaded();
        return k2Collections;
    }

    public Map getK2ServerSettings() {
        ensureLoaded();
        return k2Settings;
    }

    /**
     * Writes the current maps to the settings file, with a ServiceException wrapped as in
     * ensureLoaded.
     */
    public void update() {
        try {
            store();
        } catch (ServiceException e) {
            throw new coldfusion.server.ServiceRuntimeException(e);
        }
    }

    public String getLibdir() {
        return libdir;
    }

    public long getDocumentCount() {
        // The sum of both maps: for example, 40 counted without k2 and 60 with it gives 100.
        return getDocumentCount(false) + getDocumentCount(true);
    }

    public synchronized long getDocumentCount(boolean k2Server) {
        long total = 0;
        // Sums the Long values of the chosen map; an empty map gives 0.
        for (Iterator i = (k2Server ? k2DocumentCounts : documentCounts).values().iterator(); i.hasNext();) {
            total += ((Long) i.next()).longValue();
        }
        return total;
    }

    /**
     * The key is lower-cased, so "Docs" and "docs" share one entry; a new count replaces the old
     * one rather than adding to it, and a null name is ignored.
     */
    public synchronized void updateDocumentCount(String collection, long count, boolean k2Server) {
        if (collection != null) {
            (k2Server ? k2DocumentCounts : documentCounts).put(collection.toLowerCase(), Long.valueOf(count));
        }
    }

    /**
     * Lower-cased like updateDocumentCount, so the entry it made is the one removed.
     */
    public synchronized void removeDocumentCount(String collection, boolean k2Server) {
        if (collection != null) {
            (k2Server ? k2DocumentCounts : documentCounts).remove(collection.toLowerCase());
        }
    }
}
