/*
 * Maps locale names to shared CFLocale objects through one instance built when the class loads.
 * The constructor fixes which locales count as known, using the JVM's installed locales and the
 * ISO language and country lists. It also indexes the CFML name table both ways, and afterwards
 * only the CFLocale cache changes. Lookups resolve a name or Locale, check it with isKnown, and
 * return the cached CFLocale from forLocale. The page locale comes from the response once a
 * Content-Language header is present.
 */
package coldfusion.runtime.locale;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

/**
 * Hands out CFLocale objects by CFML locale name ("English (US)"), by Java locale name ("en_US",
 * "en-US") or by java.util.Locale, and finds the locale of the current page: the response's
 * locale once SetLocale set it, otherwise the server default.
 */
public class CFLocaleMgr {

    /** CFML locale names and their Java locales; the first name of a locale is its own name. */
    private static final String[][] NAMES = {
            { "Chinese (China)", "zh", "CN" },
            { "Chinese (Hong Kong)", "zh", "HK" },
            { "Chinese (Taiwan)", "zh", "TW" },
            { "Dutch (Belgian)", "nl", "BE" },
            { "Dutch (Standard)", "nl", "NL" },
            { "English (Australian)", "en", "AU" },
            { "English (Canadian)", "en", "CA" },
            { "English (New Zealand)", "en", "NZ" },
            { "English (UK)", "en", "GB" },
            { "English (US)", "en", "US" },
            { "French (Belgian)", "fr", "BE" },
            { "French (Canadian)", "fr", "CA" },
            { "French (Standard)", "fr", "FR" },
            { "French (Swiss)", "fr", "CH" },
            { "German (Austrian)", "de", "AT" },
            { "German (Standard)", "de", "DE" },
            { "German (Swiss)", "de", "CH" },
            { "Italian (Standard)", "it", "IT" },
            { "Italian (Swiss)", "it", "CH" },
            { "Japanese", "ja", "JP" },
            { "Korean", "ko", "KR" },
            { "Norwegian (Bokmal)", "no", "NO" },
            { "Norwegian (Nynorsk)", "nn", "NO" },
            { "Portuguese (Brazilian)", "pt", "BR" },
            { "Portuguese (Standard)", "pt", "PT" },
            { "Spanish (Standard)", "es", "ES" },
            { "Spanish (Modern)", "es", "ES" },
            { "Spanish (Mexican)", "es", "MX" },
            { "Swedish", "sv", "SE" },
            { "Chinese (Singapore)", "zh", "SG" },
            { "English (Ireland)", "en", "IE" },
            { "English (India)", "en", "IN" },
            { "English (South Africa)", "en", "ZA" },
    };

    /**
     * Built once when the class loads, and the constructor reads the JVM's locale lists at that
     * point.
     */
    private static final CFLocaleMgr mgr = new CFLocaleMgr();


    /**
     * byName keys are lower-cased English names, so "english (us)" finds English (US).
     * nameOfLocale keeps the first name listed for each locale, so es_ES is named Spanish
     * (Standard), not Spanish (Modern).
     */
    private final Map byName = new LinkedHashMap();
    private final Map nameOfLocale = new LinkedHashMap();
    private final Set available = new HashSet();
    private final Set languages = new HashSet(java.util.Arrays.asList(Locale.getISOLanguages()));
    private final Set countries = new HashSet(java.util.Arrays.asList(Locale.getISOCountries()));
    /**
     * This is the only map written after construction, hence a ConcurrentHashMap; the others are
     * only read once built.
     */
    private final Map cache = new ConcurrentHashMap();

    public static CFLocaleMgr getMgr() {
        return mgr;
    }

    private CFLocaleMgr() {
        Locale[] all = Locale.getAvailableLocales();
        for (int i = 0; i < all.length; i++) {
            available.add(all[i]);
        }
        for (int i = 0; i < NAMES.length; i++) {
            Locale l = new Locale(NAMES[i][1], NAMES[i][2]);
            byName.put(NAMES[i][0].toLowerCase(Locale.ENGLISH), l);
            if (!nameOfLocale.containsKey(l)) {
                nameOfLocale.put(l, NAMES[i][0]);
            }
        }
    }

    /** The CFML names of the locales this server knows, as a list. */
    public String getCFLocaleNames() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < NAMES.length; i++) {
            Locale l = new Locale(NAMES[i][1], NAMES[i][2]);
            // Names whose locale is not known are left out; both Spanish names for es_ES are
            // listed.
            if (!isKnown(l)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(NAMES[i][0]);
        }
        return sb.toString();
    }

    public CFLocale getCFLocale(String name) throws CFLocaleMgrException {
        if (name == null || name.trim().length() == 0) {
            return getDefaultCFLocale();
        }
        String key = name.trim();
        // The text is tried as a CFML name first, and only when it is not one is it read as a Java
        // locale name.
        Locale l = (Locale) byName.get(key.toLowerCase(Locale.ENGLISH));
        if (l == null) {
            l = parseJavaName(key);
        }
        if (l == null || !isKnown(l)) {
            // The exception carries the name as given, untrimmed.
            throw new CFLocaleMgrException(name);
        }
        return forLocale(l);
    }

    public CFLocale getCFLocale(Locale locale) throws CFLocaleMgrException {
        if (locale == null) {
            return getDefaultCFLocale();
        }
        if (!isKnown(locale)) {
            throw new CFLocaleMgrException(locale.toString());
        }
        return forLocale(locale);
    }

    /**
     * The server default: the JVM's locale when known and of a country (a language alone has no
     * currency), else English (US).
     */
    public CFLocale getDefaultCFLocale() {
        Locale l = Locale.getDefault();
        if (!isKnown(l) || l.getCountry().length() == 0) {
            l = Locale.US;
        }
        return forLocale(l);
    }

    /** True once SetLocale (or the page) put a Content-Language on the response. */
    public boolean isResponseLocaleSet(PageContext pageContext) {
        // Without an HTTP response there is no header to check, so the page counts as unset.
        if (pageContext == null || !(pageContext.getResponse() instanceof HttpServletResponse)) {
            return false;
        }
        return ((HttpServletResponse) pageContext.getResponse()).containsHeader("Content-Language");
    }

    public Locale getLocaleObj(PageContext pageContext) {
        if (isResponseLocaleSet(pageContext)) {
            // A response that reports no locale also falls back to the server default.
            Locale l = pageContext.getResponse().getLocale();
            if (l != null) {
                return l;
            }
        }
        return getDefaultCFLocale().GetJavaLocaleObj();
    }

    private boolean isKnown(Locale l) {
        // Locales that are not installed pass when the language is an ISO code and the country is
        // empty or an ISO two-letter code, so a numeric region such as "419" passes only when
        // installed.
        if (available.contains(l)) {
            return true;
        }
        // A known language with any valid country is accepted too.
        return languages.contains(l.getLanguage())
                && (l.getCountry().length() == 0 || countries.contains(l.getCountry()));
    }

    private CFLocale forLocale(Locale l) {
        CFLocale c = (CFLocale) cache.get(l);
        if (c == null) {
            String name = (String) nameOfLocale.get(l);
            // A locale without a CFML name, such as "de" with no country, is named by its Java
            // form, "de".
            if (name == null) {
                name = l.toString();
            }
            c = new CFLocale(name, l);
            cache.put(l, c);
        }
        return c;
    }

    /** "en_US", "en-US", "en_US_variant" or "de". */
    private static Locale parseJavaName(String s) {
        // CFML names contain a space or a parenthesis, so such text is never a Java name.
        if (s.indexOf(' ') != -1 || s.indexOf('(') != -1) {
            return null;
        }
        List parts = new ArrayList();
        String[] split = s.split("[_-]");
        for (int i = 0; i < split.length; i++) {
            parts.add(split[i]);
        }
        // The language part must be two or three characters long, so "e" or "engl" is rejected.
        if (parts.isEmpty() || ((String) parts.get(0)).length() < 2 || ((String) parts.get(0)).length() > 3) {
            return null;
        }
        String lang = ((String) parts.get(0)).toLowerCase(Locale.ENGLISH);
        // Case is fixed per part, so "EN-us" becomes en_US. The variant keeps its case, and any
        // parts after the third are ignored.
        String country = parts.size() > 1 ? ((String) parts.get(1)).toUpperCase(Locale.ENGLISH) : "";
        String variant = parts.size() > 2 ? (String) parts.get(2) : "";
        // The country must be two letters or three digits after upper-casing, such as "US" or
        // "419".
        if (!lang.matches("[a-z]+") || (country.length() > 0 && !country.matches("[A-Z]{2}|[0-9]{3}"))) {
            return null;
        }
        return new Locale(lang, country, variant);
    }
}
