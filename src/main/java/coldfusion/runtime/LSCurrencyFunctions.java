/*
 * Formats and parses locale-specific currency amounts through java.text and java.util.Currency,
 * using one shared instance that holds no state. LSCurrencyFormat picks a formatter by its type
 * argument; LSParseCurrency and IsCurrency both rest on parse, which peels signs, parentheses and
 * currency markers off the text and then reads the remaining digits into a BigDecimal. currencyOf
 * turns a locale into its Currency or null, and each caller handles that null: an empty ISO code,
 * two fraction digits, or no euro match.
 */
package coldfusion.runtime;

import coldfusion.runtime.locale.CFLocaleCurrencyFormatException;
import coldfusion.runtime.locale.CFLocaleParseCurrencyException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Currency formatting and parsing for LSCurrencyFormat, LSParseCurrency, LSIsCurrency and their
 * euro variants, from the locale data of java.text.
 */
public final class LSCurrencyFunctions {

    private static final LSCurrencyFunctions instance = new LSCurrencyFunctions();

    private LSCurrencyFunctions() {
    }

    public static LSCurrencyFunctions getCurrencyFuncInstance() {
        return instance;
    }

    /**
     * type "local" uses the currency symbol, "international" the ISO code and "none" no currency
     * sign at all.
     */
    public String LSCurrencyFormat(Locale locale, double number, String type) {
        // A null type means "local"; trimming and lowercasing under Locale.ENGLISH let " Local "
        // match and keep the comparison independent of the default locale.
        String t = type == null ? "local" : type.trim().toLowerCase(Locale.ENGLISH);
        Currency currency = currencyOf(locale);
        if (t.equals("local")) {
            NumberFormat f = NumberFormat.getCurrencyInstance(locale);
            // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 formats
            // as 0.1 rather than its binary expansion.
            return f.format(BigDecimal.valueOf(number));
        }
        DecimalFormat plain = numberFormat(locale, currency);
        if (t.equals("none")) {
            return plain.format(BigDecimal.valueOf(number));
        }
        if (t.equals("international")) {
            String code = currency == null ? "" : currency.getCurrencyCode();
            // The sign goes before the code: -1234.5 in en_US formats the absolute value as
            // "1,234.50" and returns "-USD 1,234.50".
            String body = plain.format(BigDecimal.valueOf(Math.abs(number)));
            return (number < 0 ? "-" : "") + code + " " + body;
        }
        // Any other type value ends here; the exception gets the type as passed, untrimmed.
        throw new CFLocaleParseCurrencyException(type);
    }

    /** The number in the currency string, as text, e.g. "$1,234.50" gives "1234.5". */
    public String LSParseCurrency(Locale locale, String currency) {
        BigDecimal value = parse(locale, currency);
        if (value == null) {
            throw new CFLocaleCurrencyFormatException(currency, locale.toString());
        }
        return Cast._String(value.doubleValue());
    }

    /**
     * Null is rejected here first because parse calls methods on its text straight away.
     */
    public boolean IsCurrency(Locale locale, String currency) {
        return currency != null && parse(locale, currency) != null;
    }

    /**
     * For "ll_CC", the locale of that country when its currency is the euro; otherwise null.
     */
    public Locale isEuroZoneCountry(String locString) {
        if (locString == null) {
            return null;
        }
        // Only the first two parts count: "de_DE" gives Germany, while "de" or "de_" splits to one
        // part and yields null.
        String[] parts = locString.split("_");
        if (parts.length < 2 || parts[1].length() == 0) {
            return null;
        }
        Locale l = new Locale(parts[0], parts[1]);
        Currency c = currencyOf(l);
        if (c != null && c.getCurrencyCode().equals("EUR")) {
            return l;
        }
        return null;
    }

    private static Currency currencyOf(Locale locale) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a locale without a
            // supported country, such as a language-only one; that becomes null.
            return Currency.getInstance(locale);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static DecimalFormat numberFormat(Locale locale, Currency currency) {
        DecimalFormat f = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        // Currencies with no fixed fraction digits report a negative count; those, and a missing
        // currency, fall back to 2.
        int digits = currency == null || currency.getDefaultFractionDigits() < 0 ? 2
                : currency.getDefaultFractionDigits();
        f.setMinimumFractionDigits(digits);
        f.setMaximumFractionDigits(digits);
        f.setGroupingUsed(true);
        // HALF_UP instead of DecimalFormat's default HALF_EVEN, so 2.345 in a two-digit currency
        // gives 2.35.
        f.setRoundingMode(RoundingMode.HALF_UP);
        return f;
    }

    /**
     * Reads an amount with or without the currency symbol or ISO code, with the locale's
     * grouping and decimal separators. A minus sign (before or after) or parentheses make it
     * negative. Null when the text is not such an amount.
     */
    static BigDecimal parse(Locale locale, String text) {
        // No-break spaces become plain spaces so that trim, which only strips characters up to
        // U+0020, removes them too.
        String s = text.replace('\u00a0', ' ').replace('\u202f', ' ').trim();
        if (s.length() == 0) {
            return null;
        }
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(locale);
        Currency currency = currencyOf(locale);
        boolean negative = false;
        if (s.startsWith("(") && s.endsWith(")")) {
            negative = true;
            s = s.substring(1, s.length() - 1).trim();
        }
        String[] signs = { currency == null ? null : currency.getCurrencyCode(), sym.getCurrencySymbol(),
                currency == null ? null : currency.getSymbol(locale), sym.getInternationalCurrencySymbol() };
        // Repeats until a pass strips nothing, so signs and markers may come in any order: "-$ 5"
        // loses the minus, then the dollar sign, then the space. A second minus, or one inside
        // parentheses, returns null.
        boolean removed = true;
        while (removed) {
            removed = false;
            s = s.trim();
            if (s.startsWith("-") || s.startsWith(String.valueOf(sym.getMinusSign()))) {
                if (negative) {
                    return null;
                }
                negative = true;
                s = s.substring(1);
                removed = true;
                continue;
            }
            if (s.endsWith("-") || s.endsWith(String.valueOf(sym.getMinusSign()))) {
                if (negative) {
                    return null;
                }
                negative = true;
                s = s.substring(0, s.length() - 1);
                removed = true;
                continue;
            }
            for (int i = 0; i < signs.length; i++) {
                String sign = signs[i];
                if (sign == null || sign.length() == 0) {
                    continue;
                }
                if (s.startsWith(sign)) {
                    s = s.substring(sign.length());
                    removed = true;
                    // One marker per pass; breaking restarts the pass so the trim and minus checks
                    // run again.
                    break;
                }
                if (s.endsWith(sign)) {
                    s = s.substring(0, s.length() - sign.length());
                    removed = true;
                    break;
                }
            }
        }
        char decimal = sym.getMonetaryDecimalSeparator();
        char grouping = sym.getGroupingSeparator();
        StringBuffer digits = new StringBuffer();
        boolean seenDecimal = false;
        int count = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
                count++;
            } else if (c == decimal && !seenDecimal) {
                digits.append('.');
                seenDecimal = true;
            } else if (!seenDecimal && (c == grouping || isSpace(c) && isSpace(grouping))) {
                if (count == 0) {
                    return null;
                }
            } else {
                // Letters, a second decimal separator or a grouping mark after the decimal all
                // reject the text.
                return null;
            }
        }
        // Text left with no digits, such as "." or an amount that was only a currency sign, is not
        // a number.
        if (count == 0) {
            return null;
        }
        BigDecimal value = new BigDecimal(digits.toString());
        return negative ? value.negate() : value;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\u00a0' || c == '\u202f' || c == '\u2009';
    }
}
