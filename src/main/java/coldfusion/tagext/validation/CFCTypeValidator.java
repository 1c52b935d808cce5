package coldfusion.tagext.validation;

import coldfusion.runtime.TemplateProxy;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Checks that a value is an instance of a component or interface type, as named by a function's
 * argument or return type. A type ending in [] asks for an array of such instances.
 */
public final class CFCTypeValidator {

    private CFCTypeValidator() {
    }

    /**
     * @param type    the component or interface name, dotted or relative to refPath
     * @param value   the value to check
     * @param refPath the page the type was declared in, against which a relative name is read; may be null
     * @throws CFCTypeValidationException when value is not an instance of type
     */
    public static void validate(String type, Object value, String refPath) throws CFCTypeValidationException {
        String t = type == null ? "" : type.trim();
        if (t.endsWith("[]")) {
            String elementType = t.substring(0, t.length() - 2).trim();
            if (value instanceof List) {
                List list = (List) value;
                for (int i = 0; i < list.size(); i++) {
                    if (!isInstance(elementType, list.get(i), refPath)) {
                        throw new CFCTypeValidationException(t, value);
                    }
                }
                return;
            }
            if (value instanceof Object[]) {
                Object[] array = (Object[]) value;
                for (int i = 0; i < array.length; i++) {
                    if (!isInstance(elementType, array[i], refPath)) {
                        throw new CFCTypeValidationException(t, value);
                    }
                }
                return;
            }
            throw new CFCTypeValidationException(t, value);
        }
        if (!isInstance(t, value, refPath)) {
            throw new CFCTypeValidationException(t, value);
        }
    }

    /** Whether value is an instance of the component or interface type. */
    public static boolean isInstance(String type, Object value, String refPath) {
        if (!(value instanceof TemplateProxy) || type == null || type.length() == 0) {
            return false;
        }
        TemplateProxy proxy = (TemplateProxy) value;
        String name = null;
        try {
            name = proxy.getName();
        } catch (RuntimeException e) {
            name = null;
        }
        if (name != null && name.equalsIgnoreCase(type)) {
            return true;
        }
        if (sameFile(type, proxy, refPath)) {
            return true;
        }
        try {
            return proxy.isInstanceOf(type);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether the type, read as a path relative to the directory of refPath, is the file the
     * proxy's component was compiled from.
     */
    private static boolean sameFile(String type, TemplateProxy proxy, String refPath) {
        if (refPath == null || proxy.page == null) {
            return false;
        }
        try {
            String pagePath = proxy.page.getPagePath();
            if (pagePath == null) {
                return false;
            }
            File dir = new File(refPath).getParentFile();
            if (dir == null) {
                return false;
            }
            File candidate = new File(dir, type.replace('.', File.separatorChar) + ".cfc");
            return candidate.isFile()
                    && candidate.getCanonicalFile().equals(new File(pagePath).getCanonicalFile());
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
