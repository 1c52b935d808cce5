package coldfusion.tagext.html.form;

import java.util.List;
import java.util.Vector;

/**
 * Copy of a cfselect, kept by its form. For Flash and XML forms the tag fills in the selected
 * values (lower-cased) and the merged options at its end: each option is a map with data, label,
 * icon and selected, or a group map with label and a data vector of options.
 */
public class SelectTagData extends FormFieldData {

    public List selected;
    public boolean multiple;
    Vector mergedOptions = new Vector();

    public SelectTagData(SelectTag tag) {
        super(tag);
        selected = tag.selected;
        multiple = tag.multiple;
    }

    public void setMergedOptions(Vector options) {
        mergedOptions = (options == null) ? new Vector() : options;
    }

    public Vector getMergedOptions() {
        return mergedOptions;
    }

    public String getTag() {
        return "CFSELECT";
    }
}
