package coldfusion.tagext;

import java.security.BasicPermission;
import java.util.Locale;

/**
 * Sandbox permission to run a tag, named by the tag ("cfobject", "cfdirectory", ...). Names are
 * lowercased, so "CFOBJECT" and "cfobject" are the same permission; "*" grants every tag.
 */
public final class GenericTagPermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public GenericTagPermission(String tagName) {
        super(tagName.toLowerCase(Locale.ENGLISH));
    }

    /**
     * Tag permissions have no actions; the argument is ignored.
     */
    public GenericTagPermission(String tagName, String actions) {
        this(tagName);
    }
}
