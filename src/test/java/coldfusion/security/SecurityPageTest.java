package coldfusion.security;

import static org.junit.Assert.assertTrue;

import coldfusion.filter.WebApp;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

/** Logins, roles, function access and the sandbox, from pages. */
public class SecurityPageTest {

    @Test
    public void loginRolesAndLogout() throws Exception {
        String[] x = WebApp.request("/pages/security/login.cfm", "j_username=ann&j_password=pw");
        String r = x[1].replaceAll("\\s+", " ");
        assertTrue(r, r.contains("ann|YES|NO|YES|admins ok"));
    }

    /** An unlicensed server runs as an unexpired evaluation, with the enterprise features; no made-up key passes. */
    @Test
    public void evaluationEdition() throws Exception {
        String r = WebApp.get("/pages/security/edition.cfm")[1].trim();
        assertTrue(r, r.equals("NO|enterprise|NO|YES|NO|YES"));
    }

    /** A key that does not decode gives the developer licence: one address besides this machine's. */
    @Test
    public void developerEditionAllowsOneOtherAddress() throws Exception {
        String r = WebApp.get("/pages/security/developer.cfm")[1].trim();
        assertTrue(r, r.equals("YES|NO|YES|YES|YES|YES|NO"));
    }

    /** Admin passwords, roles and authorized users: refused without an administrator's login, kept with one. */
    @Test
    public void adminPasswordsAndAuthorizedUsers() throws Exception {
        String[] anonymous = WebApp.get("/pages/security/admin.cfm");
        assertTrue(anonymous[1], anonymous[1].contains("YES|NO|YES|NO|NO|NO|NO|UnauthenticatedCredentialsException"));
        HttpURLConnection login = post("j_username=admin&j_password=admin", null);
        String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
        String admin = new String(post("", cookie).getInputStream().readAllBytes(), "UTF-8");
        assertTrue(admin, admin.contains("YES|NO|YES|NO|YES|YES|YES|YES|NO|YES|gone"));
    }

    /** The stored hash of the admin password is not itself a password. */
    @Test
    public void storedHashIsNoPassword() throws Exception {
        String r = WebApp.get("/pages/security/hash.cfm")[1].trim();
        assertTrue(r, r.equals("YES|NO"));
    }

    /** A login left idle past its timeout is forgotten when the next user logs in. */
    @Test
    public void idleLoginsAreForgotten() throws Exception {
        String first = WebApp.request("/pages/security/idle.cfm", "j_username=ann&j_password=pw")[1].trim();
        Thread.sleep(1500);
        String second = WebApp.request("/pages/security/idle.cfm", "j_username=bob&j_password=pw")[1].trim();
        assertTrue(first + " " + second, first.equals(second));
    }

    private static HttpURLConnection post(String form, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + WebApp.port() + "/pages/security/admin.cfm").openConnection();
        c.setDoOutput(true);
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        c.getOutputStream().write(form.getBytes("UTF-8"));
        c.getResponseCode();
        return c;
    }
}
