/*
 * Keeps an editable list of template aliases and finds the alias for a request. The list given to
 * load is kept by reference, so additions, deletions and bulk updates change the stored setting
 * directly. Every entry goes through normalize, which reads keys in any case, trims the values and
 * rejects a blank name or path. getAliasName compares paths with samePath, then checks each
 * alias's parameters against the query string with containsAll, and picks the matching alias with
 * the most parameters. Each public method is synchronized on the manager.
 */
package coldfusion.monitor.aliasing;

import coldfusion.monitor.Settings;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Aliases give a readable name to a template (optionally only when the request carries given
 * URL parameters) in the monitor's reports. Each alias is a map with the keys ALIASNAME,
 * TEMPLATEPATH and PARAMETERS (a query string such as "a=1&b=2", possibly empty). The list
 * handed to the constructor or to load is the stored setting and is changed in place.
 */
public class AliasManager
{
    /**
     * Never null after construction, because load replaces null with an empty list.
     */
    private List aliases;

    public AliasManager()
    {
        this(new ArrayList());
    }

    public AliasManager(List aliases)
    {
        load(aliases);
    }

    /**
     * Uses the given list (the stored setting) from now on; null starts an empty one.
     */
    public synchronized void load(List aliases)
    {
        // The list is not copied, so later edits through this manager change the caller's list.
        this.aliases = aliases == null ? new ArrayList() : aliases;
    }

    /**
     * The live list of aliases, as stored in the settings.
     */
    public synchronized List getAliasList()
    {
        // Returned by reference; changing it bypasses the name checks and normalization.
        return aliases;
    }

    public synchronized void addAlias(Map alias)
    {
        Map normalized = normalize(alias);
        String name = (String) normalized.get(Settings.ALIASNAME);
        // find compares names case-insensitively, so "Home" is rejected when "home" already
        // exists.
        if (find(name) >= 0)
        {
            throw new Settings.MonitorConfigurationException("An alias named " + name + " already exists.");
        }
        aliases.add(normalized);
    }

    /**
     * Copies of the aliases.
     */
    public synchronized List getAliasSettings()
    {
        List result = new ArrayList();
        Iterator it = aliases.iterator();
        while (it.hasNext())
        {
            Struct copy = new Struct();
            // A shallow copy: the caller may change the returned maps without touching the stored
            // ones.
            copy.putAll((Map) it.next());
            result.add(copy);
        }
        return result;
    }

    public synchronized void deleteAlias(String name)
    {
        int i = find(name);
        if (i >= 0)
        {
            aliases.remove(i);
        }
    }

    /**
     * Replaces every alias with the given ones. Nothing changes when one of them is invalid.
     */
    public synchronized void updateAlias(List newAliases)
    {
        // Every entry is normalized and checked before the live list is cleared, so an invalid or
        // duplicate entry throws while the old aliases are still in place.
        List checked = new ArrayList();
        List names = new ArrayList();
        if (newAliases != null)
        {
            Iterator it = newAliases.iterator();
            while (it.hasNext())
            {
                Map normalized = normalize((Map) it.next());
                // Names are lowercased for the duplicate check, so "Home" and "HOME" in one update
                // are refused.
                String name = ((String) normalized.get(Settings.ALIASNAME)).toLowerCase();
                if (names.contains(name))
                {
                    throw new Settings.MonitorConfigurationException("The alias name " + normalized.get(Settings.ALIASNAME) + " is used more than once.");
                }
                names.add(name);
                checked.add(normalized);
            }
        }
        aliases.clear();
        aliases.addAll(checked);
    }

    /**
     * The alias of a template requested with the given query string, or null when none matches.
     * An alias with parameters matches only when every one of its parameters is in the query.
     */
    public synchronized String getAliasName(String templatePath, String queryString)
    {
        if (templatePath == null)
        {
            return null;
        }
        String best = null;
        // Starting at -1 lets an alias with no parameters match. For example, aliases "A" with no
        // parameters and "B" with "id" both match "?id=3": A is picked first, then B replaces it
        // because it has more parameters. On equal counts the earlier alias is kept.
        int bestParams = -1;
        Iterator it = aliases.iterator();
        while (it.hasNext())
        {
            Map alias = (Map) it.next();
            // A missing template path becomes the text "null" through String.valueOf, so it
            // matches no real path.
            String path = String.valueOf(alias.get(Settings.TEMPLATEPATH));
            if (!samePath(path, templatePath))
            {
                continue;
            }
            String[] params = splitParams(String.valueOf(alias.get(Settings.PARAMETERS)));
            // The count is checked first, so the query string is only examined for an alias that
            // could beat the current best.
            if (params.length > bestParams && containsAll(queryString, params))
            {
                best = String.valueOf(alias.get(Settings.ALIASNAME));
                bestParams = params.length;
            }
        }
        return best;
    }

    private int find(String name)
    {
        if (name == null)
        {
            return -1;
        }
        for (int i = 0; i < aliases.size(); i++)
        {
            Object n = ((Map) aliases.get(i)).get(Settings.ALIASNAME);
            // Entries without a name are skipped instead of causing an exception.
            if (n != null && name.equalsIgnoreCase(n.toString()))
            {
                return i;
            }
        }
        return -1;
    }

    private static Map normalize(Map alias)
    {
        if (alias == null)
        {
            throw new Settings.MonitorConfigurationException("An alias needs a name and a template path.");
        }
        Object name = get(alias, Settings.ALIASNAME);
        Object path = get(alias, Settings.TEMPLATEPATH);
        Object params = get(alias, Settings.PARAMETERS);
        // Blank values count as missing, so a name of only spaces is refused just like null.
        if (name == null || name.toString().trim().length() == 0 || path == null || path.toString().trim().length() == 0)
        {
            throw new Settings.MonitorConfigurationException("An alias needs a name and a template path.");
        }
        Struct result = new Struct();
        result.put(Settings.ALIASNAME, name.toString().trim());
        result.put(Settings.TEMPLATEPATH, path.toString().trim());
        // A missing parameters value is stored as an empty string, which splitParams turns into no
        // parameters.
        result.put(Settings.PARAMETERS, params == null ? "" : params.toString().trim());
        return result;
    }

    /**
     * Reads a key whatever its case.
     */
    private static Object get(Map map, String key)
    {
        // The exact key is tried first; only when it gives null is every key scanned without
        // regard to case, and the first match wins.
        Object value = map.get(key);
        if (value == null)
        {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry e = (Map.Entry) it.next();
                if (e.getKey() != null && key.equalsIgnoreCase(e.getKey().toString()))
                {
                    return e.getValue();
                }
            }
        }
        return value;
    }

    private static boolean samePath(String a, String b)
    {
        String x = a.replace('\\', '/');
        String y = b.replace('\\', '/');
        // Backslashes become slashes, then the paths must be equal, or the request path must end
        // with "/" plus the alias path. For example, alias "app/index.cfm" matches
        // "C:\site\app\index.cfm" but not "C:\site\myapp/index.cfm".
        return x.equalsIgnoreCase(y) || y.toLowerCase().endsWith(x.toLowerCase().startsWith("/") ? x.toLowerCase() : "/" + x.toLowerCase());
    }

    private static String[] splitParams(String params)
    {
        List result = new ArrayList();
        if (params != null)
        {
            String p = params.trim();
            // A leading "?" is dropped, so "?a=1&b=2" and "a=1&b=2" give the same parts; empty
            // parts such as those from "a=1&&b=2" are skipped.
            if (p.startsWith("?"))
            {
                p = p.substring(1);
            }
            String[] parts = p.split("&");
            for (int i = 0; i < parts.length; i++)
            {
                if (parts[i].trim().length() > 0)
                {
                    result.add(parts[i].trim());
                }
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    private static boolean containsAll(String queryString, String[] params)
    {
        // An alias with no parameters matches any query, even a null one.
        if (params.length == 0)
        {
            return true;
        }
        List query = new ArrayList();
        String[] given = splitParams(queryString);
        for (int i = 0; i < given.length; i++)
        {
            query.add(given[i].toLowerCase());
        }
        for (int i = 0; i < params.length; i++)
        {
            String p = params[i].toLowerCase();
            // A parameter that contains "=" must appear exactly, ignoring case. A bare name
            // matches that name with or without a value. For example, the alias parameters
            // "a=1&debug" match the query "A=1&debug=yes", but "a=2" does not.
            if (!query.contains(p) && (p.indexOf('=') >= 0 || !containsName(query, p)))
            {
                return false;
            }
        }
        return true;
    }

    private static boolean containsName(List query, String name)
    {
        Iterator it = query.iterator();
        while (it.hasNext())
        {
            String q = (String) it.next();
            // The "=" in the prefix test stops "id" from matching "idx=5".
            if (q.equals(name) || q.startsWith(name + "="))
            {
                return true;
            }
        }
        return false;
    }
}
