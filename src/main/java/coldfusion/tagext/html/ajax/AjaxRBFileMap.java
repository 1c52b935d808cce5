/*
 * Picks the localized message script for a locale and imports it through HtmlAssembler.
 * importResourceBundleJS finds or creates a cache for the current script source. getRBFileName
 * then returns the cached file name, or probes from the most specific to the least specific locale
 * name and falls back to the plain base file.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.filter.FusionContext;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AjaxRBFileMap {

    private static HashMap scriptSrcMap = new HashMap();
    private static final String BASEPATH = "/messages/";
    private static final String BASENAME = "cfmessage";
    private static final String EXTENSION = ".js";

    /**
     * Translates the given locale into a resource bundle file name and adds the
     * file to the given htmlAssembler.
     */
    public static void importResourceBundleJS(Locale locale, HtmlAssembler htmlAssembler) {
        String ajaxScriptSrc = htmlAssembler.getImportAjaxPath();
        Map rbFileMap;
        // Locking the outer map makes get-or-create atomic, so concurrent requests for one script
        // source share a single cache map.
        synchronized(scriptSrcMap) {
            rbFileMap = (Map)scriptSrcMap.get(ajaxScriptSrc);

            if(rbFileMap == null) {
                rbFileMap = Collections.synchronizedMap(new HashMap());
                scriptSrcMap.put(ajaxScriptSrc, rbFileMap);
            }
        }

        // Existence is checked under the script source's messages directory, while importJS
        // receives only the path beneath the script source.
        String rbFileName = getRBFileName(locale, rbFileMap, ajaxScriptSrc + BASEPATH);
        htmlAssembler.importJS(BASEPATH + rbFileName);
    }

    public static String getRBFileName(Locale locale, Map rbFileMap, String basePath) {
        String rbFileName = (String)rbFileMap.get(locale);

        if(rbFileName == null) {
            String language = locale.getLanguage();
            String country = locale.getCountry();
            String variant = locale.getVariant();
            FusionContext fc = FusionContext.getCurrent();

            // For de_DE, if only cfmessage_de.js exists, the country-specific names miss and that
            // file is chosen; if none exists, cfmessage.js is used without a check.
            if(language != null) {
                if(country != null) {
                    if(variant != null) {
                        String fileName = BASENAME + "_" + language + "_" + country + "_" +
                                variant + EXTENSION;
                        rbFileName = fileExists(fileName, basePath, fc) ? fileName : null;
                    }
                    if(rbFileName == null) {
                        String fileName = BASENAME + "_" + language + "_" + country + EXTENSION;
                        rbFileName = fileExists(fileName, basePath, fc) ? fileName : null;
                    }
                }
                if(rbFileName == null) {
                    String fileName = BASENAME + "_" + language + EXTENSION;
                    rbFileName = fileExists(fileName, basePath, fc) ? fileName : null;
                }
            }

            if(rbFileName == null) {
                rbFileName = BASENAME + EXTENSION;
            }

            // The fallback is cached too, so files added later are not seen for that locale while
            // the map lives.
            rbFileMap.put(locale, rbFileName);
        }

        return rbFileName;
    }

    private static boolean fileExists(String fileName, String basePath, FusionContext fc) {
        String realPath = fc.getRealPath(basePath + fileName);
        File f = new File(realPath);
        return f.exists();
    }
}
