package coldfusion.tagext.html.ajax;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.SessionScope;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

/**
 * Checks shared by the ajax tags, and the client id that ties ajax calls to the page's session
 * (VerifyClient and the verifyclient attribute of cffunction).
 */
public final class AjaxUtils
{
    private static final Pattern HEX_COLOR = Pattern.compile("[0-9a-fA-F]{3}|[0-9a-fA-F]{6}");

    private static final Pattern CSS_SIZE = Pattern.compile(
            "(\\d+(\\.\\d+)?|\\.\\d+)\\s*(px|%|em|ex|pt|pc|in|cm|mm)?", Pattern.CASE_INSENSITIVE);

    private static final String[] OVERFLOW_VALUES = { "auto", "hidden", "scroll", "visible" };

    // mixed into every client id, so an id cannot be worked out from the session id alone
    private static final String SECRET;

    static {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        SECRET = hex(b);
    }

    private AjaxUtils()
    {
    }

    /**
     * True when the value is a color of 3 or 6 hex digits written without '#'.
     */
    public static boolean checkHexaColorFormat(String color)
    {
        return color != null && HEX_COLOR.matcher(color.trim()).matches();
    }

    /**
     * The size with its CSS unit: a bare number gets "px" ("150" gives "150px"), a number with a
     * unit (px, %, em, ex, pt, pc, in, cm, mm) is kept, "auto" is kept. Null for anything else.
     */
    public static String checkValidCSSUnits(String size)
    {
        if (size == null) {
            return null;
        }
        String s = size.trim();
        if (s.equalsIgnoreCase("auto")) {
            return "auto";
        }
        java.util.regex.Matcher m = CSS_SIZE.matcher(s);
        if (!m.matches()) {
            return null;
        }
        String unit = m.group(3);
        String number = m.group(1);
        return number + (unit == null ? "px" : unit.toLowerCase(Locale.ENGLISH));
    }

    /**
     * An overflow attribute must be auto, hidden, scroll or visible (any case); null passes.
     */
    public static void validateOverFlowValues(String overflow, String tagName)
    {
        if (overflow == null) {
            return;
        }
        String v = overflow.trim();
        for (int i = 0; i < OVERFLOW_VALUES.length; i++) {
            if (OVERFLOW_VALUES[i].equalsIgnoreCase(v)) {
                return;
            }
        }
        throw new InvalidOverflowValueException(tagName, overflow);
    }

    /**
     * The client id of the request's session: derived from the CF session id, else the client
     * CFID and CFTOKEN, else the servlet session id. Null when the request has none of them.
     */
    public static String constructClientId(FusionContext fc)
    {
        String key = sessionKey(fc);
        if (key == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] d = md.digest((SECRET + ":" + key).getBytes(StandardCharsets.UTF_8));
            return hex(d).substring(0, 32).toUpperCase(Locale.ENGLISH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Refuses the request unless it carries the client id of its session in _cf_clientid (URL
     * or form), as the ajax calls of a page built by this server do.
     */
    public static void verifyClient()
    {
        FusionContext fc = FusionContext.getCurrent();
        String expected = (fc == null) ? null : constructClientId(fc);
        if (expected == null) {
            throw new VerifyClientSessionException();
        }
        String sent = field(fc, "URL", HtmlAssembler.CFCLIENTID);
        if (sent == null) {
            sent = field(fc, "FORM", HtmlAssembler.CFCLIENTID);
        }
        if (sent == null && fc.getRequest() != null) {
            sent = fc.getRequest().getParameter(HtmlAssembler.CFCLIENTID);
        }
        if (sent == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                sent.trim().getBytes(StandardCharsets.UTF_8))) {
            throw new InvalidClientException();
        }
    }

    private static String sessionKey(FusionContext fc)
    {
        if (fc == null) {
            return null;
        }
        if (fc.hiddenScope != null) {
            Object session = fc.hiddenScope.get("SESSION");
            if (session instanceof SessionScope && ((SessionScope) session).getSessionId() != null) {
                return "S:" + ((SessionScope) session).getSessionId();
            }
            Object client = fc.hiddenScope.get("CLIENT");
            if (client instanceof Map) {
                Object cfid = ((Map) client).get("CFID");
                Object cftoken = ((Map) client).get("CFTOKEN");
                if (cfid != null && cftoken != null) {
                    return "C:" + cfid + ":" + cftoken;
                }
            }
        }
        if (fc.request != null) {
            HttpSession s = fc.getSession();
            if (s != null) {
                return "J:" + s.getId();
            }
        }
        return null;
    }

    private static String field(FusionContext fc, String scope, String name)
    {
        if (fc.hiddenScope == null) {
            return null;
        }
        Object m = fc.hiddenScope.get(scope);
        if (m instanceof Map) {
            Object v = ((Map) m).get(name);
            return v == null ? null : v.toString();
        }
        return null;
    }

    private static String hex(byte[] b)
    {
        StringBuffer sb = new StringBuffer(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            sb.append(Character.forDigit((b[i] >> 4) & 0xf, 16)).append(Character.forDigit(b[i] & 0xf, 16));
        }
        return sb.toString();
    }

    public static class InvalidOverflowValueException extends ApplicationException
    {
        public String tagName;
        public String value;
        public String validValues = "auto, hidden, scroll, visible";

        public InvalidOverflowValueException(String tagName, String value)
        {
            this.tagName = tagName;
            this.value = value;
        }
    }

    /** VerifyClient needs session or client management. */
    public static class VerifyClientSessionException extends ApplicationException
    {
    }

    /** The request did not carry the client id of its session. */
    public static class InvalidClientException extends ApplicationException
    {
    }
}
