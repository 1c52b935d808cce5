package coldfusion.compiler;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An index of the templates under a set of custom tag directories. Each directory is scanned
 * recursively once, when the table is built. A template is found either by its path relative to
 * one of the directories ("/my/tags/foo.cfm") or by its file name alone ("foo.cfm"), the first
 * directory and the shallowest file winning. Lookups try the name as given, then in lower case.
 */
public class CustomTagTable {
    private final Map byPath = new HashMap();
    private final Map byName = new HashMap();

    /**
     * The keys of the map are the directories (its values are ignored).
     */
    public CustomTagTable(Map directories) {
        if (directories == null) {
            return;
        }
        Iterator it = directories.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            if (key == null) {
                continue;
            }
            File root = new File(key.toString().trim());
            if (root.isDirectory()) {
                scanLevel(new File[] { root }, new String[] { "" });
            }
        }
    }

    /**
     * Breadth first, so a file nearer the root wins a name clash.
     */
    private void scanLevel(File[] dirs, String[] prefixes) {
        java.util.ArrayList nextDirs = new java.util.ArrayList();
        java.util.ArrayList nextPrefixes = new java.util.ArrayList();
        for (int d = 0; d < dirs.length; d++) {
            File[] files = dirs[d].listFiles();
            if (files == null) {
                continue;
            }
            java.util.Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                String rel = prefixes[d] + "/" + f.getName();
                if (f.isDirectory()) {
                    nextDirs.add(f);
                    nextPrefixes.add(rel);
                } else {
                    register(byPath, rel, f);
                    register(byName, f.getName(), f);
                }
            }
        }
        if (!nextDirs.isEmpty()) {
            scanLevel((File[]) nextDirs.toArray(new File[0]), (String[]) nextPrefixes.toArray(new String[0]));
        }
    }

    private static void register(Map map, String key, File f) {
        if (!map.containsKey(key)) {
            map.put(key, f);
        }
        String lower = key.toLowerCase();
        if (!map.containsKey(lower)) {
            map.put(lower, f);
        }
    }

    /**
     * Returns the template, or null. A name containing '/' is a path relative to a custom tag
     * directory; anything else is a file name searched in all of them.
     */
    public File findTemplate(String name) {
        if (name == null || name.length() == 0) {
            return null;
        }
        name = name.replace('\\', '/');
        File f;
        if (name.indexOf('/') != -1) {
            if (name.charAt(0) != '/') {
                name = "/" + name;
            }
            f = lookup(byPath, name);
        } else {
            f = lookup(byName, name);
        }
        // a file removed since the scan is not returned
        if (f != null && !f.isFile()) {
            return null;
        }
        return f;
    }

    private static File lookup(Map map, String key) {
        File f = (File) map.get(key);
        if (f == null) {
            f = (File) map.get(key.toLowerCase());
        }
        return f;
    }

    public int size() {
        return byName.size();
    }
}
