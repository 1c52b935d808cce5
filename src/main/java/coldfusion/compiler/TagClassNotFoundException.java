/*
 * Records the tag name and handler class name of a handler that cannot be loaded. The TagInfo
 * forms read both from the descriptor, leaving them null when it is null, and the cause form also
 * attaches the loading error. No constructor records an error position.
 */
package coldfusion.compiler;

import javax.servlet.jsp.tagext.TagInfo;

/**
 * The handler class a tag library names for a tag cannot be loaded.
 */
public class TagClassNotFoundException extends ParseException {
    public String tagName;
    public String className;

    public TagClassNotFoundException(String tagName, String className) {
        this.tagName = tagName;
        this.className = className;
    }

    public TagClassNotFoundException(TagInfo tagInfo) {
        this(tagInfo == null ? null : tagInfo.getTagName(), tagInfo == null ? null : tagInfo.getTagClassName());
    }

    public TagClassNotFoundException(TagInfo tagInfo, Throwable cause) {
        this(tagInfo);
        if (cause != null) {
            initCause(cause);
        }
    }

    public TagClassNotFoundException(String className) {
        // Only the class name is known here, so tagName stays null.
        this(null, className);
    }
}
