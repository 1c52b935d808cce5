package coldfusion.tagext.html.form;

import org.w3c.dom.Element;

/**
 * Field data that can add itself to the XForms document of an XML-format form.
 */
public interface XFormElement {

    void generateXForm(XFormObject xml, Element parent);
}
