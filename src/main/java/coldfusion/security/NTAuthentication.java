/*
 * Authenticates Windows domain users against the domain's LDAP directory and reads their groups.
 * AuthenticateUser binds as the user and keeps the bound context in the context and boundUser
 * fields. GetUserGroups needs that binding, searches with it, then releases it, so each
 * authentication serves one groups call. IsUserInDirectory reuses a held binding when there is
 * one; otherwise it opens and closes an anonymous one. The find, environment and name helpers
 * build the search base, the filter and the bind principal from the domain string.
 */
package coldfusion.security;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

/**
 * Checks users of a Windows domain against the domain's directory over LDAP: the domain name
 * ("corp.example.com", or "host:port") is the directory server, a user binds as
 * user@domain, and the groups are the user's memberOf entries.
 */
public class NTAuthentication
{
    /**
     * Trimmed and never null. It may hold "host:port": the provider URL uses it whole, while
     * host() strips the port for principals and the search base.
     */
    private final String domain;
    private DirContext context;
    /**
     * GetUserGroups only checks that this is set; it then searches for the user named in its own
     * argument.
     */
    private String boundUser;

    public NTAuthentication(String domain)
    {
        this.domain = domain == null ? "" : domain.trim();
    }

    /**
     * False for a blank name. When the directory answers an anonymous search, a user it does not
     * hold raises UserNotInDirException; a directory that refuses anonymous searches leaves the
     * check to AuthenticateUser.
     */
    public boolean IsUserInDirectory(String user)
    {
        if (user == null || user.trim().length() == 0) {
            return false;
        }
        if (domain.length() == 0) {
            return false;
        }
        DirContext ctx = null;
        try {
            ctx = (context != null) ? context : new InitialDirContext(environment(null, null));
            if (find(ctx, accountName(user)) == null) {
                throw new UserNotInDirException(user, domain);
            }
            return true;
        } catch (NamingException e) {
            return true;
        } finally {
            // Only a context opened here is closed; the held binding stays for GetUserGroups.
            if (ctx != null && ctx != context) {
                close(ctx);
            }
        }
    }

    /**
     * Binds to the directory as the user. False for a wrong password; UserNotInDirException when
     * the directory reports no such user; AuthenticationFailureException when the directory
     * cannot be reached.
     */
    public boolean AuthenticateUser(String user, String password)
    {
        if (user == null || user.trim().length() == 0 || password == null || password.length() == 0) {
            return false;
        }
        // Any earlier binding is dropped first, so a failed attempt leaves context null rather
        // than another user's binding.
        release();
        try {
            context = new InitialDirContext(environment(principal(user), password));
            boundUser = user;
            return true;
        } catch (AuthenticationException e) {
            String msg = String.valueOf(e.getMessage());
            // the directory's sub-code for an unknown user
            if (msg.indexOf("data 525") >= 0) {
                throw new UserNotInDirException(user, domain, e);
            }
            // Other bind refusals, such as a wrong password, return false with no context held.
            return false;
        } catch (NamingException e) {
            throw new AuthenticationFailureException(user, domain, e);
        }
    }

    /**
     * The names of the groups the user is a member of. The user must have been authenticated
     * by this object first.
     */
    public List GetUserGroups(String user)
    {
        List groups = new ArrayList();
        // It throws here when no successful AuthenticateUser preceded the call, or when an earlier
        // GetUserGroups already released the binding.
        if (context == null || boundUser == null) {
            throw new AuthenticationFailureException(user, domain);
        }
        try {
            SearchResult r = find(context, accountName(user));
            if (r == null) {
                throw new UserNotInDirException(user, domain);
            }
            Attribute memberOf = r.getAttributes().get("memberOf");
            if (memberOf != null) {
                NamingEnumeration e = memberOf.getAll();
                while (e.hasMore()) {
                    // Each memberOf DN is reduced to its CN, so "CN=Staff,OU=Groups,DC=corp" adds
                    // "Staff".
                    groups.add(commonName(String.valueOf(e.next())));
                }
            }
            Attribute primary = r.getAttributes().get("primaryGroupID");
            // The name "Domain Users" is added at most once.
            if (primary != null && "513".equals(String.valueOf(primary.get())) && !groups.contains("Domain Users")) {
                groups.add("Domain Users");
            }
        } catch (NamingException e) {
            throw new AuthenticationFailureException(user, domain, e);
        } finally {
            // The binding is released even when the search throws, so the next groups call needs a
            // new AuthenticateUser.
            release();
        }
        return groups;
    }

    private SearchResult find(DirContext ctx, String account) throws NamingException
    {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        sc.setReturningAttributes(new String[] { "sAMAccountName", "memberOf", "primaryGroupID" });
        // Only the first match is read, so one result is enough.
        sc.setCountLimit(1);
        // The account is passed as filter argument {0}, which JNDI escapes before inserting it
        // into the filter.
        NamingEnumeration e = ctx.search(baseDN(), "(&(objectClass=user)(sAMAccountName={0}))",
                new Object[] { account }, sc);
        try {
            return e.hasMore() ? (SearchResult) e.next() : null;
        } finally {
            // The enumeration is closed even after the result is taken.
            e.close();
        }
    }

    private Hashtable environment(String principal, String password)
    {
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, "ldap://" + domain + "/");
        env.put(Context.REFERRAL, "follow");
        // The connect timeout is in milliseconds, here ten seconds.
        env.put("com.sun.jndi.ldap.connect.timeout", "10000");
        if (principal == null) {
            // With no principal the bind is anonymous, which is how IsUserInDirectory connects.
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, principal);
            env.put(Context.SECURITY_CREDENTIALS, password);
        }
        return env;
    }

    private String principal(String user)
    {
        user = user.trim();
        if (user.indexOf('@') >= 0 || user.indexOf('\\') >= 0) {
            return user;
        }
        return user + "@" + host();
    }

    private static String accountName(String user)
    {
        user = user.trim();
        int i = user.lastIndexOf('\\');
        if (i >= 0) {
            return user.substring(i + 1);
        }
        i = user.indexOf('@');
        return i >= 0 ? user.substring(0, i) : user;
    }

    private String host()
    {
        int i = domain.indexOf(':');
        // "dc1.corp.local:636" gives "dc1.corp.local".
        return i >= 0 ? domain.substring(0, i) : domain;
    }

    /** "corp.example.com" gives "DC=corp,DC=example,DC=com". */
    private String baseDN()
    {
        StringBuffer sb = new StringBuffer();
        StringTokenizer st = new StringTokenizer(host(), ".");
        while (st.hasMoreTokens()) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append("DC=").append(st.nextToken());
        }
        return sb.toString();
    }

    /** "CN=Staff,OU=Groups,DC=corp" gives "Staff". */
    private static String commonName(String dn)
    {
        // The CN= prefix matches in any case. A DN without it is returned whole.
        if (dn.regionMatches(true, 0, "CN=", 0, 3)) {
            int end = 3;
            while (end < dn.length() && dn.charAt(end) != ',') {
                // An escaped character is skipped, so in "CN=Smith\, J,OU=x" the escaped comma
                // does not end the name and the result is "Smith, J".
                if (dn.charAt(end) == '\\') {
                    end++;
                }
                end++;
            }
            // Math.min covers a trailing backslash that pushes end past the string. The escape
            // backslashes are then removed.
            return dn.substring(3, Math.min(end, dn.length())).replace("\\", "");
        }
        return dn;
    }

    private void release()
    {
        if (context != null) {
            close(context);
        }
        context = null;
        // Both fields are cleared together, so GetUserGroups sees either a full binding or none.
        boundUser = null;
    }

    private static void close(DirContext ctx)
    {
        try {
            // Close failures are ignored, so releasing never throws.
            ctx.close();
        } catch (NamingException e) {
        }
    }
}
