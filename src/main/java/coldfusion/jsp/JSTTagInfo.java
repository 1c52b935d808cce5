package coldfusion.jsp;

import java.io.File;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

/**
 * A tag implemented by a CFML template (a cf_ custom tag, or a .cfm file of an imported tag
 * directory) rather than by a handler class. It knows the template's location; the compiler runs
 * such tags through the cfmodule machinery.
 */
public class JSTTagInfo extends TagInfo {

    private final File location;

    public JSTTagInfo(File location, String tagName, String tagClassName, String bodyContent, String infoString,
                      TagLibraryInfo taglib, TagExtraInfo tagExtraInfo, TagAttributeInfo[] attributeInfo) {
        super(tagName, tagClassName, bodyContent, infoString, taglib, tagExtraInfo,
              attributeInfo == null ? new TagAttributeInfo[0] : attributeInfo);
        this.location = location;
    }

    /** The template file; it need not exist. */
    public File getLocation() {
        return location;
    }

    /** The template's path. */
    public String getTemplatePath() {
        return location == null ? null : location.getPath();
    }

    /** Whether the template file is there. */
    public boolean exists() {
        return location != null && location.isFile();
    }

    public String toString() {
        return "JSTTagInfo[" + getTagName() + " -> " + location + "]";
    }
}
