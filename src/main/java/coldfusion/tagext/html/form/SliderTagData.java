package coldfusion.tagext.html.form;

/**
 * Copy of a cfslider, kept by its form. body holds the applet markup for XML-format forms.
 */
public class SliderTagData extends FormFieldData {

    public String body;
    public Double scale;
    public boolean vertical;
    public String lookAndFeel;
    public String labelPrefix;
    public String labelSuffix;
    public boolean tickMarkMajor;
    public boolean tickMarkMinor;

    public SliderTagData(SliderTag tag) {
        super(tag);
        scale = tag.scale;
        vertical = tag.vertical;
        lookAndFeel = tag.lookAndFeel;
        labelPrefix = tag.labelPrefix;
        labelSuffix = tag.labelSuffix;
        tickMarkMajor = tag.tickMarkMajor;
        tickMarkMinor = tag.tickMarkMinor;
        body = tag.body;
    }

    public String getTag() {
        return "CFSLIDER";
    }

    /** Same form as SliderTag.getName, e.g. "__CFSLIDER__f__s". */
    public String getName() {
        return "__CFSLIDER__" + _parentFormTag.name + "__" + name;
    }
}
