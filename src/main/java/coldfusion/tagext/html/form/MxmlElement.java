package coldfusion.tagext.html.form;

import org.w3c.dom.Element;

/**
 * Field data that can add itself to the MXML document of a Flash-format form.
 */
public interface MxmlElement {

    void generateMxml(MxmlObject xml, Element parent);
}
