/*
 * Holds one archive definition in a ConfigMap under the key constants: a trimmed name, a
 * description, two lists of strings and a creation date. Either constructor leaves the settings
 * and folder entries as lists. toList turns an array or a comma string into a list and puts it
 * back under its key, and the getters hand out read-only views of those same lists. Adds and
 * removes change the lists in place, lock the Archive while they test and change them, and call
 * setChanged on the ConfigMap only when something actually changed.
 */
package coldfusion.archivedeploy;

import coldfusion.server.ConfigMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An archive definition: its name, the server settings files (names in the settings directory,
 * or absolute paths) and the application folders it holds. A definition kept by the service
 * stores itself when it changes; one read back from an archive file knows that file.
 */
public class Archive
{
    /**
     * Keys of the definition map; an archive file stores the same keys, since toMap copies the map
     * entry by entry.
     */
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String SETTINGS = "settings";
    public static final String FOLDERS = "folders";
    public static final String CREATED = "created";
    public static final String ARCHIVED = "archived";

    /**
     * The map the service keeps for this archive; createArchive puts this very object into the
     * service's map, and the lists inside it are changed in place.
     */
    private final ConfigMap definition;
    /**
     * Set through setArchiveFile, which the service calls after reading or building an archive
     * file and when wrapping a definition that records one; null otherwise.
     */
    private File archiveFile;

    public Archive(String name)
    {
        // A name of only spaces is refused and the stored name is trimmed, so " a " is kept as
        // "a".
        if (name == null || name.trim().length() == 0)
            throw new IllegalArgumentException("An archive needs a name.");
        definition = new ConfigMap();
        definition.put(NAME, name.trim());
        definition.put(DESCRIPTION, "");
        definition.put(SETTINGS, new ArrayList());
        definition.put(FOLDERS, new ArrayList());
        // CREATED is set only here; a definition read back through the other constructor keeps
        // whatever date it was stored with.
        definition.put(CREATED, new Date());
    }

    /**
     * Wraps a definition read from the settings file or from an archive file.
     */
    Archive(Map map)
    {
        definition = ConfigMap.toConfigMap(map);
        // Only the name is required; missing or blank settings and folder entries become empty
        // lists through toList.
        if (definition.get(NAME) == null)
            throw new IllegalArgumentException("The archive definition has no name.");
        toList(SETTINGS);
        toList(FOLDERS);
    }

    public String getName()
    {
        // Both constructors make sure NAME is present, so the value is never a missing key here.
        return String.valueOf(definition.get(NAME));
    }

    public String getDescription()
    {
        Object d = definition.get(DESCRIPTION);
        return d == null ? "" : d.toString();
    }

    public void setDescription(String description)
    {
        definition.put(DESCRIPTION, description == null ? "" : description);
    }

    public List getSettingsFiles()
    {
        // An unmodifiable view over the live list: later adds and removes show through it, and
        // callers change the list only through the add and remove methods.
        return Collections.unmodifiableList(toList(SETTINGS));
    }

    public List getApplicationFolders()
    {
        return Collections.unmodifiableList(toList(FOLDERS));
    }

    public void addSettingsFile(String file)
    {
        add(SETTINGS, file);
    }

    public boolean removeSettingsFile(String file)
    {
        return remove(SETTINGS, file);
    }

    public void addApplicationFolder(String folder)
    {
        add(FOLDERS, folder);
    }

    public boolean removeApplicationFolder(String folder)
    {
        return remove(FOLDERS, folder);
    }

    /**
     * The archive file this definition was read from or last written to, or null.
     */
    public File getArchiveFile()
    {
        return archiveFile;
    }

    void setArchiveFile(File archiveFile)
    {
        this.archiveFile = archiveFile;
    }

    ConfigMap getDefinition()
    {
        return definition;
    }

    /**
     * A plain copy of the definition (lists copied too), as stored in an archive file.
     */
    public Map toMap()
    {
        // Lists are copied one level deep, so later edits to this definition do not alter the
        // copy; other values, such as the Date, are shared with it.
        Map copy = new HashMap();
        Iterator it = definition.entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry e = (Map.Entry) it.next();
            Object v = e.getValue();
            copy.put(e.getKey(), v instanceof List ? new ArrayList((List) v) : v);
        }
        return copy;
    }

    public String toString()
    {
        return "Archive " + getName() + " (settings " + toList(SETTINGS) + ", folders " + toList(FOLDERS) + ")";
    }

    /**
     * Returns the list under the key, converting the value the first time. An array becomes a list
     * of its elements as strings; a string is split on commas with blank parts dropped, so "a.xml,
     * ,b.xml" becomes [a.xml, b.xml]; null or blank gives an empty list. The new list replaces the
     * old value, so every later call returns the same list object.
     */
    private synchronized List toList(String key)
    {
        Object v = definition.get(key);
        if (v instanceof List)
            return (List) v;
        List list = new ArrayList();
        if (v instanceof Object[])
        {
            Object[] a = (Object[]) v;
            for (int i = 0; i < a.length; i++)
                list.add(String.valueOf(a[i]));
        }
        else if (v != null && v.toString().trim().length() > 0)
        {
            // a comma list
            String[] parts = v.toString().split(",");
            for (int i = 0; i < parts.length; i++)
                if (parts[i].trim().length() > 0)
                    list.add(parts[i].trim());
        }
        definition.put(key, list);
        return list;
    }

    private void add(String key, String value)
    {
        // Blank values are refused; a value is stored trimmed and only once, compared exactly, so
        // adding " x " after "x" changes nothing.
        if (value == null || value.trim().length() == 0)
            throw new IllegalArgumentException("An empty name cannot be added to archive " + getName() + ".");
        List list = toList(key);
        // The contains test and the add happen under one lock, so two threads adding the same name
        // cannot both add it; the early return skips setChanged when the value was already there.
        synchronized (this)
        {
            if (list.contains(value.trim()))
                return;
            list.add(value.trim());
        }
        definition.setChanged();
    }

    private boolean remove(String key, String value)
    {
        List list = toList(key);
        boolean removed;
        synchronized (this)
        {
            // The value is trimmed as add trimmed it; when nothing matched, false is returned and
            // no change is signalled.
            removed = list.remove(value == null ? null : value.trim());
        }
        if (removed)
            definition.setChanged();
        return removed;
    }
}
