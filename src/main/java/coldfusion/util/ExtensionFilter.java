package coldfusion.util;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Accepts files whose names match a wildcard pattern such as "*.txt" or "report?.cfm": "*" stands
 * for any run of characters and "?" for one. Several patterns may be given separated by "|".
 * Matching ignores case; an empty pattern, like "*.*", accepts everything.
 */
public class ExtensionFilter implements FileFilter {

    private final String filter;
    private final List<String> patterns = new ArrayList<String>();

    public ExtensionFilter(String filter) {
        this.filter = filter;
        if (filter != null) {
            String[] parts = filter.split("\\|");
            for (int i = 0; i < parts.length; i++) {
                String p = parts[i].trim();
                if (p.equals("*.*")) {
                    p = "*";
                }
                if (p.length() > 0) {
                    patterns.add(p.toLowerCase(Locale.ENGLISH));
                }
            }
        }
    }

    public boolean accept(File file) {
        return accept(file.getName());
    }

    public boolean accept(String name) {
        if (patterns.isEmpty()) {
            return true;
        }
        String n = name.toLowerCase(Locale.ENGLISH);
        for (int i = 0; i < patterns.size(); i++) {
            if (matches(patterns.get(i), n)) {
                return true;
            }
        }
        return false;
    }

    // Wildcard match with backtracking over the last "*".
    private static boolean matches(String pattern, String name) {
        int p = 0;
        int n = 0;
        int star = -1;
        int mark = 0;
        while (n < name.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == name.charAt(n))) {
                p++;
                n++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                mark = n;
            } else if (star >= 0) {
                p = star + 1;
                n = ++mark;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    public String toString() {
        return filter;
    }
}
