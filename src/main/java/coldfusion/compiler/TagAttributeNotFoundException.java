/*
 * Carries the tag and attribute names of an undeclared attribute. The TagInfo forms read the tag
 * name from the descriptor and leave it null when there is none; only the Token form records an
 * error position.
 */
package coldfusion.compiler;

import javax.servlet.jsp.tagext.TagInfo;

/**
 * An attribute that the tag's descriptor does not declare.
 */
public class TagAttributeNotFoundException extends ParseException {
    public String tagName;
    public String attrName;

    public TagAttributeNotFoundException(TagInfo tagInfo, String attrName) {
        this(tagInfo == null ? null : tagInfo.getTagName(), attrName);
    }

    public TagAttributeNotFoundException(String tagName, String attrName) {
        this.tagName = tagName;
        this.attrName = attrName;
    }

    public TagAttributeNotFoundException(TagInfo tagInfo, String attrName, Token t) {
        super(t);
        this.tagName = tagInfo == null ? null : tagInfo.getTagName();
        this.attrName = attrName;
    }
}
