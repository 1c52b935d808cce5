package coldfusion.tagext.html.form;

/**
 * Copy of a cfinput, kept by its form. id is the element id the input was written with (the id
 * attribute, else the name); checked tells whether a checkbox or radio starts checked.
 */
public class InputTagData extends FormFieldData {

    public String id;
    public String mask;
    public boolean checked;
    public String autosuggest;
    public String tooltip;

    public InputTagData(InputTag tag) {
        super(tag);
        id = (tag.getTagId() != null) ? tag.getTagId() : tag.name;
        mask = tag.getMask();
        autosuggest = tag.getAutosuggest();
        tooltip = tag.tooltip;
        Object c = props.get("checked");
        if (c != null) {
            String s = c.toString().trim();
            checked = !(s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0"));
        }
    }

    public String getTag() {
        return "CFINPUT";
    }

    public String getId() {
        return id;
    }
}
