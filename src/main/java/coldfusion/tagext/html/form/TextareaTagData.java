package coldfusion.tagext.html.form;

/**
 * Copy of a cftextarea, kept by its form. The value is filled in once the body is read.
 */
public class TextareaTagData extends FormFieldData {

    public boolean richtext;

    public TextareaTagData(TextareaTag tag) {
        super(tag);
        richtext = tag.isRichtext();
    }

    public String getTag() {
        return "CFTEXTAREA";
    }
}
