package coldfusion.tagext;

import java.util.Locale;

import javax.servlet.jsp.tagext.Tag;

/**
 * Base of tags that must sit inside a given ancestor tag (cfzipparam in cfzip, cfpdfparam in
 * cfpdf, ...). When the parent is set, the nearest enclosing tag of the ancestor class is looked
 * up and handed to setAncestor; without one, ParentTagNotFoundException is thrown.
 */
public abstract class ChildTag extends GenericTag {

    private final Class ancestorClass;

    protected ChildTag(Class ancestorClass) {
        super();
        this.ancestorClass = ancestorClass;
    }

    public Class getAncestorClass() {
        return ancestorClass;
    }

    public void setParent(Tag parent) {
        super.setParent(parent);
        Tag ancestor = getAncestor();
        if (ancestor == null) {
            throw new ParentTagNotFoundException(
                    tagNameFromClass(ancestorClass).toUpperCase(Locale.ENGLISH),
                    getTagPublicName().toUpperCase(Locale.ENGLISH));
        }
        setAncestor(ancestor);
    }

    /**
     * The nearest enclosing tag of the ancestor class, or null.
     */
    protected Tag getAncestor() {
        return findAncestorWithClass(this, ancestorClass);
    }

    /**
     * Receives the enclosing ancestor tag each time the tag is placed in a page.
     */
    protected abstract void setAncestor(Tag ancestor);
}
