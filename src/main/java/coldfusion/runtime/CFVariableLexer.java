package coldfusion.runtime;

/**
 * Checks the syntax of variable names given as strings (IsDefined, SetVariable, the NAME
 * attributes of tags): one or more identifiers joined by dots, as in "form.field" or
 * "session.cart.items". The first identifier starts with a letter, "_" or "$"; later ones may
 * also start with a digit (struct keys such as "url.1a"). Identifiers hold letters, digits, "_"
 * and "$". Brackets, spaces and empty parts are not allowed.
 */
public final class CFVariableLexer {

    private CFVariableLexer() {
    }

    public static boolean isValidVariableName(String name) {
        if (name == null) {
            return false;
        }
        int n = name.length();
        if (n == 0) {
            return false;
        }
        boolean first = true;
        int i = 0;
        while (i < n) {
            int start = i;
            while (i < n && name.charAt(i) != '.') {
                char c = name.charAt(i);
                boolean ok;
                if (i == start && first) {
                    ok = Character.isLetter(c) || c == '_' || c == '$';
                } else {
                    ok = Character.isLetterOrDigit(c) || c == '_' || c == '$';
                }
                if (!ok) {
                    return false;
                }
                i++;
            }
            if (i == start) {
                // an empty part: leading, trailing or doubled dot
                return false;
            }
            first = false;
            if (i < n) {
                i++;
                if (i == n) {
                    return false;
                }
            }
        }
        return true;
    }
}
