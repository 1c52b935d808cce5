/*
 * Maps the place code was loaded from to the permissions it receives. setNewPermissions turns the
 * policy table into a list of canonical sandbox directories, sorted longest first, and swaps it in
 * as one volatile write. Both getPermissions and implies canonicalize a code source's file URL and
 * take the first directory that is a prefix of it, which is the most deeply nested sandbox. Code
 * with a location outside every sandbox gets AllPermission, and only code with no location is sent
 * to the parent policy. A class cache, once registered, is cleared on each permission change.
 */
package coldfusion.security;

import coldfusion.util.SoftCache;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.security.AllPermission;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The sandbox policy. Code whose source lies in a sandbox directory (the one nearest to it when
 * sandboxes nest) gets that sandbox's permissions; all other code gets every permission, as
 * without sandboxes.
 */
@SuppressWarnings("removal")
public class BasicPolicy extends Policy
{
    /**
     * Consulted only for a null code source or location; refresh is forwarded to it.
     */
    private final Policy parent;

    // sandbox directories, longest first: {canonical directory with trailing separator, permissions}
    private volatile List sandboxes = Collections.EMPTY_LIST;

    /**
     * Null until setClassCache is called, so the constructor's call to setNewPermissions clears
     * nothing.
     */
    private SoftCache classCache;

    /**
     * With a backslash separator, sandbox prefixes are compared without regard to case.
     */
    private static final boolean ignoreCase = File.separatorChar == '\\';

    /**
     * @param parent the policy this one replaces; it is consulted for code without a location
     * @param policyInfo the permissions of each sandbox directory
     */
    public BasicPolicy(Policy parent, Hashtable policyInfo)
    {
        this.parent = parent;
        setNewPermissions(policyInfo);
    }

    /**
     * Replaces the sandbox permissions. Compiled pages are dropped from the class cache so that
     * they load again under the new permissions.
     */
    public synchronized void setNewPermissions(Hashtable policyInfo)
    {
        List list = new ArrayList();
        // A null table leaves the list empty, so all located code then receives every permission.
        if (policyInfo != null) {
            for (Iterator it = policyInfo.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // Entries with a null key or a value that is not a PermissionCollection are
                // skipped without notice.
                if (e.getKey() == null || !(e.getValue() instanceof PermissionCollection)) {
                    continue;
                }
                list.add(new Object[] { directory(e.getKey().toString()), e.getValue() });
            }
        }
        // Longest first: with sandboxes /web/ and /web/app/, a class at /web/app/x.class matches
        // /web/app/ before /web/.
        Collections.sort(list, (a, b) -> ((String) ((Object[]) b)[0]).length() - ((String) ((Object[]) a)[0]).length());
        // The finished list replaces the old one whole, so lock-free readers see either the old
        // list or the new one, never a partial one.
        sandboxes = list;
        if (classCache != null) {
            classCache.clear();
        }
    }

    /**
     * The cache of compiled pages, cleared when the permissions change.
     */
    public synchronized void setClassCache(SoftCache cache)
    {
        this.classCache = cache;
    }

    public PermissionCollection getPermissions(CodeSource codesource)
    {
        PermissionCollection sandbox = sandboxPermissions(codesource);
        if (sandbox != null) {
            // Returns a copy, so permissions a caller adds never reach the sandbox's shared
            // collection.
            return copy(sandbox);
        }
        // Code whose location is not a file, or lies outside every sandbox, falls through to
        // all().
        if ((codesource == null || codesource.getLocation() == null) && parent != null) {
            return parent.getPermissions(codesource);
        }
        return all();
    }

    public PermissionCollection getPermissions(ProtectionDomain domain)
    {
        Permissions perms = new Permissions();
        // The policy's grant is merged with the permissions the class loader attached to the
        // domain.
        PermissionCollection granted = getPermissions(domain == null ? null : domain.getCodeSource());
        for (Enumeration e = granted.elements(); e.hasMoreElements();) {
            perms.add((Permission) e.nextElement());
        }
        if (domain != null && domain.getPermissions() != null) {
            for (Enumeration e = domain.getPermissions().elements(); e.hasMoreElements();) {
                perms.add((Permission) e.nextElement());
            }
        }
        return perms;
    }

    public boolean implies(ProtectionDomain domain, Permission permission)
    {
        CodeSource cs = domain == null ? null : domain.getCodeSource();
        PermissionCollection sandbox = sandboxPermissions(cs);
        if (sandbox == null) {
            if ((cs == null || cs.getLocation() == null) && parent != null) {
                return parent.implies(domain, permission);
            }
            return true;
        }
        // Reaching here means domain is non-null, because a sandbox match needs a code source.
        if (sandbox.implies(permission)) {
            return true;
        }
        // permissions the class loader gave the domain itself
        return domain.getPermissions() != null && domain.getPermissions().implies(permission);
    }

    public void refresh()
    {
        if (parent != null) {
            parent.refresh();
        }
    }

    private PermissionCollection sandboxPermissions(CodeSource cs)
    {
        if (cs == null || cs.getLocation() == null) {
            return null;
        }
        // Non-file URLs give null and are treated as outside every sandbox.
        String path = path(cs.getLocation());
        if (path == null) {
            return null;
        }
        // Reads the volatile list once so the loop works on a single snapshot.
        List list = sandboxes;
        for (int i = 0; i < list.size(); i++) {
            Object[] entry = (Object[]) list.get(i);
            String dir = (String) entry[0];
            // The trailing separator on dir stops /a/box/ from matching a path under /a/boxes.
            if (path.regionMatches(ignoreCase, 0, dir, 0, dir.length())) {
                return (PermissionCollection) entry[1];
            }
        }
        return null;
    }

    private static String path(URL url)
    {
        if (!"file".equalsIgnoreCase(url.getProtocol())) {
            return null;
        }
        File f;
        try {
            f = new File(new URI(url.toString()));
        } catch (Exception e) {
            // If the URL cannot become a URI or a File, its raw path is used undecoded.
            f = new File(url.getPath());
        }
        try {
            // Canonicalizing here matches what directory() does, so symlinks and ".." segments
            // cannot move the code outside its sandbox prefix.
            return f.getCanonicalPath();
        } catch (IOException e) {
            return f.getAbsolutePath();
        }
    }

    private static String directory(String dir)
    {
        File f = new File(dir.trim());
        String p;
        try {
            p = f.getCanonicalPath();
        } catch (IOException e) {
            p = f.getAbsolutePath();
        }
        if (!p.endsWith(File.separator)) {
            p += File.separator;
        }
        return p;
    }

    private static PermissionCollection copy(PermissionCollection pc)
    {
        Permissions perms = new Permissions();
        // Copies while holding the collection's lock, so code that also locks it cannot change it
        // mid-copy.
        synchronized (pc) {
            for (Enumeration e = pc.elements(); e.hasMoreElements();) {
                perms.add((Permission) e.nextElement());
            }
        }
        return perms;
    }

    private static PermissionCollection all()
    {
        Permissions perms = new Permissions();
        perms.add(new AllPermission());
        return perms;
    }
}
