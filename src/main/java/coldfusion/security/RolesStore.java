package coldfusion.security;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The administrator roles and the pages each role opens. Each property names a role; its value
 * is a comma list of pages ("/CFIDE/administrator/index.cfm") and of directories, which end with
 * '/' and open every page under them. Pages are compared without regard to case or to the kind
 * of slash.
 */
class RolesStore
{
    // role -> pages, role -> directories (both normalized)
    private final Map pages = new LinkedHashMap();
    private final Map paths = new LinkedHashMap();

    synchronized void reset()
    {
        pages.clear();
        paths.clear();
    }

    /**
     * Adds the roles of the properties; a role already known gets the new pages as well.
     */
    synchronized void load(Properties props)
    {
        for (Iterator it = props.keySet().iterator(); it.hasNext();) {
            String role = it.next().toString().trim();
            if (role.length() == 0) {
                continue;
            }
            List rolePages = list(pages, role);
            List rolePaths = list(paths, role);
            StringTokenizer st = new StringTokenizer(props.getProperty(role, ""), ",");
            while (st.hasMoreTokens()) {
                String entry = normalize(st.nextToken());
                if (entry.length() == 0) {
                    continue;
                }
                if (entry.endsWith("/")) {
                    if (!rolePaths.contains(entry)) {
                        rolePaths.add(entry);
                    }
                } else if (!rolePages.contains(entry)) {
                    rolePages.add(entry);
                }
            }
        }
    }

    /**
     * Every role, in the order loaded.
     */
    synchronized List getAllRoles()
    {
        return new ArrayList(pages.keySet());
    }

    /**
     * The roles that list the page itself, or null when none does.
     */
    synchronized ArrayList getRolesAllowedForPage(String page)
    {
        String p = normalize(page);
        ArrayList roles = new ArrayList();
        for (Iterator it = pages.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (((List) e.getValue()).contains(p)) {
                roles.add(e.getKey());
            }
        }
        return roles.isEmpty() ? null : roles;
    }

    /**
     * The roles that list a directory the page lies in, or null when none does.
     */
    synchronized ArrayList getRolesAllowedForPagePath(String page)
    {
        String p = normalize(page);
        ArrayList roles = new ArrayList();
        for (Iterator it = paths.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            for (Iterator d = ((List) e.getValue()).iterator(); d.hasNext();) {
                if (p.startsWith((String) d.next())) {
                    roles.add(e.getKey());
                    break;
                }
            }
        }
        return roles.isEmpty() ? null : roles;
    }

    private static List list(Map m, String role)
    {
        List l = (List) m.get(role);
        if (l == null) {
            l = new ArrayList();
            m.put(role, l);
        }
        return l;
    }

    private static String normalize(String page)
    {
        if (page == null) {
            return "";
        }
        String p = page.trim().replace('\\', '/').toLowerCase();
        if (p.length() > 0 && p.charAt(0) != '/') {
            p = "/" + p;
        }
        return p;
    }
}
