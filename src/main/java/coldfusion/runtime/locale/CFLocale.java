package coldfusion.runtime.locale;

import java.util.Locale;

/**
 * One locale as the LS functions see it: a java.util.Locale with its CFML name, such as
 * "English (US)" or "German (Standard)". Locales without such a name go by their Java name
 * ("pt_PT").
 */
public class CFLocale extends CFLocaleBase {

    private final String name;

    CFLocale(String name, Locale locale) {
        super(locale);
        this.name = name;
    }

    public Locale GetJavaLocaleObj() {
        return locale;
    }

    public String GetCFLocaleString() {
        return name;
    }

    public String toString() {
        return name;
    }
}
