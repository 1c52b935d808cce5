package coldfusion.tagext.html.form;

import java.util.Vector;

/**
 * A tag that collects the form fields nested in it (cfform). The children are the field data
 * objects the nested input tags register, in page order.
 */
public interface FormParent {

    void addChild(Object child);

    Vector getChildren();

    /**
     * The object nested fields register with; usually the tag itself.
     */
    FormParent getThisParentObject();
}
