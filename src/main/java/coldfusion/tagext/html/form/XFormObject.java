/*
 * Builds a namespace-aware DOM whose root xf:form binds the cf prefix, then fills it in one pass.
 * addForm copies the form's settings onto the root, creates the model with its instance data
 * element and submission, and then walks the form's children so that each XFormElement adds
 * itself. The public addField, addTree and addGrid methods each append one element to a given
 * parent and may add an initial value to the model's data. The data element is created only by
 * addForm, so values reach the model only after that call. compile applies the skin's style sheet
 * to the finished document.
 */
package coldfusion.tagext.html.form;

import coldfusion.filter.FusionContext;
import coldfusion.xml.XmlConfigurationException;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XForms document of an XML-format form: the form's data model (one field per control, with
 * its initial value) and one XForms control per field, with what an HTML rendering needs in cf:
 * attributes (type, name, id, value, checked, size, ...). Grids and trees are cf:grid and cf:tree
 * elements, applets cf:html with their markup as text. compile renders the document with the
 * form's skin, an XSL style sheet: skin "x" is xsl/x.xsl under the form's script source, a skin
 * ending in .xsl a style sheet relative to the page.
 */
public class XFormObject {

    public static final String XF_NAMESPACE = "http://www.w3.org/2002/xforms";
    public static final String CF_NAMESPACE = CFGridHelper.CF_NAMESPACE;

    /**
     * Shared by all instances and threads and guarded by synchronizing on the map itself. Each
     * entry is a two-element array: the style sheet's lastModified value and its compiled
     * Templates.
     */
    private static final Map templatesCache = new HashMap();

    private final Document doc;
    private final Element root;
    /**
     * Set by addForm. Until then addData ignores values, so a field added before addForm gets its
     * control but no model entry.
     */
    private Element data;

    public XFormObject() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The factory must be namespace-aware so that the createElementNS and setAttributeNS
            // calls below keep their namespaces and prefixes.
            doc = factory.newDocumentBuilder().getDOMImplementation().createDocument(XF_NAMESPACE, "xf:form", null);
        } catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("Parser", e.getMessage());
        }
        root = doc.getDocumentElement();
        // Binds the cf prefix on the root, so every cf: element and attribute below it falls under
        // that declaration.
        root.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:cf", CF_NAMESPACE);
    }

    private Element xf(String name) {
        return doc.createElementNS(XF_NAMESPACE, "xf:" + name);
    }

    private Element cf(String name) {
        return doc.createElementNS(CF_NAMESPACE, "cf:" + name);
    }

    /**
     * A null value leaves the attribute out entirely, so unset form and field settings add
     * nothing.
     */
    private static void cfAttr(Element e, String name, String value) {
        if (value != null) {
            e.setAttributeNS(CF_NAMESPACE, "cf:" + name, value);
        }
    }

    /** The form: its model and a control for each registered field. */
    public void addForm(FormTag form) {
        // The plain id is the form name, and the model id is built from it, e.g. "order" gives
        // "order_model".
        root.setAttribute("id", form.name);
        cfAttr(root, "name", form.name);
        cfAttr(root, "action", form.action);
        cfAttr(root, "method", form.method);
        cfAttr(root, "skin", form.skin);
        cfAttr(root, "width", form.width);
        cfAttr(root, "height", form.height);
        cfAttr(root, "style", form.style);
        cfAttr(root, "onsubmit", form.onSubmit);
        cfAttr(root, "passthrough", form.passthrough);
        cfAttr(root, "scriptsrc", form.scriptSrc);
        // Each extra property becomes a cf:attribute child with a lower-cased name. String.valueOf
        // turns a null value into the text "null".
        for (Iterator it = form.getProps().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Element a = cf("attribute");
            a.setAttribute("name", String.valueOf(e.getKey()).toLowerCase());
            a.appendChild(doc.createTextNode(String.valueOf(e.getValue())));
            root.appendChild(a);
        }

        Element model = xf("model");
        model.setAttribute("id", form.name + "_model");
        root.appendChild(model);
        Element instance = xf("instance");
        model.appendChild(instance);
        data = cf("data");
        instance.appendChild(data);
        Element submission = xf("submission");
        submission.setAttribute("action", form.action);
        submission.setAttribute("method", form.method);
        model.appendChild(submission);

        addChildren(form, root);
    }

    /**
     * Children implementing XFormElement render themselves. Nested FormParent containers are
     * flattened into the same element, so their fields sit beside the form's own. A child that is
     * both is only rendered, not descended. The child != parent check stops a container that lists
     * itself from recursing forever.
     */
    private void addChildren(FormParent parent, Element element) {
        Vector children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            if (child instanceof XFormElement) {
                ((XFormElement) child).generateXForm(this, element);
            } else if (child instanceof FormParent && child != parent) {
                addChildren((FormParent) child, element);
            }
        }
    }

    /**
     * Each call appends a new cf:field, so two calls with the same name give two fields. A null
     * value is stored as empty text.
     */
    private void addData(String name, String value) {
        if (data == null || name == null) {
            return;
        }
        Element field = doc.createElementNS(CF_NAMESPACE, "cf:field");
        field.setAttribute("name", name);
        field.appendChild(doc.createTextNode(value == null ? "" : value));
        data.appendChild(field);
    }

    /** One field as its XForms control. */
    public void addField(FormFieldData field, Element parent) {
        // A null type counts as TEXT, which falls through to xf:input.
        String type = field.getType() == null ? "TEXT" : field.getType();
        Element control;
        // Only SliderTagData carries markup, so a CFTEXTINPUT field gets an empty cf:html.
        if (type.equals("CFSLIDER") || type.equals("CFTEXTINPUT")) {
            String markup = (field instanceof SliderTagData) ? ((SliderTagData) field).body : null;
            control = cf("html");
            control.appendChild(doc.createTextNode(markup == null ? "" : markup));
        } else if (type.equals("SELECT")) {
            SelectTagData select = (field instanceof SelectTagData) ? (SelectTagData) field : null;
            // A select allowing several choices becomes xf:select, otherwise xf:select1. A SELECT
            // field that is not SelectTagData gets no options.
            control = xf(select != null && select.multiple ? "select" : "select1");
            if (select != null) {
                addOptions(control, select.getMergedOptions());
            }
        } else if (type.equals("TEXTAREA") || type.equals("RICHTEXT")) {
            control = xf("textarea");
        } else if (type.equals("PASSWORD")) {
            control = xf("secret");
        } else if (type.equals("SUBMIT") || type.equals("IMAGE")) {
            control = xf("submit");
        } else if (type.equals("BUTTON") || type.equals("RESET")) {
            control = xf("trigger");
        } else {
            control = xf("input");
        }
        control.setAttribute("id", field.getId());
        control.setAttribute("ref", field.getName());
        // The type is written lower-cased, e.g. "PASSWORD" becomes "password".
        cfAttr(control, "type", type.toLowerCase());
        cfAttr(control, "name", field.getName());
        cfAttr(control, "value", field.getValue());
        cfAttr(control, "width", field.getWidth());
        cfAttr(control, "height", field.getHeight());
        if (field.getRequired()) {
            cfAttr(control, "required", "true");
        }
        // Only a positive length is written, so a maximum length of 0 adds no attribute.
        if (field.getMaxLength() > 0) {
            cfAttr(control, "maxlength", String.valueOf(field.getMaxLength()));
        }
        if (field instanceof InputTagData && ((InputTagData) field).checked) {
            cfAttr(control, "checked", "true");
        }
        if (field instanceof SelectTagData && ((SelectTagData) field).multiple) {
            cfAttr(control, "multiple", "true");
        }
        for (Iterator it = field.getProps().entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String key = String.valueOf(e.getKey()).toLowerCase();
            // id and checked are skipped because they were already written above as the id
            // attribute and cf:checked.
            if (key.equals("id") || key.equals("checked")) {
                continue;
            }
            Element a = cf("attribute");
            a.setAttribute("name", key);
            a.appendChild(doc.createTextNode(String.valueOf(e.getValue())));
            control.appendChild(a);
        }
        if (field.getLabel() != null) {
            Element label = xf("label");
            label.appendChild(doc.createTextNode(field.getLabel()));
            // The label goes before the first child, so it precedes options, cf:attribute children
            // and cf:html text. With no children, insertBefore with a null reference appends it.
            control.insertBefore(label, control.getFirstChild());
        }
        if (field.getMessage() != null) {
            Element alert = xf("alert");
            alert.appendChild(doc.createTextNode(field.getMessage()));
            control.appendChild(alert);
        }
        // Buttons add no model data. Checkboxes and radios add data only when checked: three
        // radios named r with the second checked yield one cf:field r carrying the second radio's
        // value.
        if (!type.equals("SUBMIT") && !type.equals("IMAGE") && !type.equals("BUTTON") && !type.equals("RESET")) {
            if (!(type.equals("CHECKBOX") || type.equals("RADIO")) || (field instanceof InputTagData && ((InputTagData) field).checked)) {
                addData(field.getName(), field.getValue());
            }
        }
        parent.appendChild(control);
    }

    /**
     * Each option is a Map. A "data" value that is a Vector marks a group, which becomes
     * xf:choices holding its label followed by its own options, built recursively. Any other
     * "data" becomes the item's value, with null giving empty text.
     */
    private void addOptions(Element control, Vector options) {
        for (int i = 0; i < options.size(); i++) {
            Map option = (Map) options.get(i);
            Object nested = option.get("data");
            if (nested instanceof Vector) {
                Element choices = xf("choices");
                Element label = xf("label");
                label.appendChild(doc.createTextNode(String.valueOf(option.get("label"))));
                choices.appendChild(label);
                addOptions(choices, (Vector) nested);
                control.appendChild(choices);
                continue;
            }
            Element item = xf("item");
            Element label = xf("label");
            label.appendChild(doc.createTextNode(option.get("label") == null ? "" : String.valueOf(option.get("label"))));
            Element value = xf("value");
            value.appendChild(doc.createTextNode(nested == null ? "" : String.valueOf(nested)));
            item.appendChild(label);
            item.appendChild(value);
            // selected is compared as text, so Boolean.TRUE and the string "true" both mark the
            // item, but "TRUE" or "yes" do not.
            if ("true".equals(String.valueOf(option.get("selected")))) {
                cfAttr(item, "selected", "true");
            }
            control.appendChild(item);
        }
    }

    /** A tree of the form: its items, or its applet markup. */
    public void addTree(TreeTagData tree, Element parent) {
        Element e = cf("tree");
        e.setAttribute("id", tree.name);
        cfAttr(e, "name", tree.getName());
        // Items from tree.object and the body markup are independent, so a tree with both gets
        // both.
        if (tree.object != null) {
            new CFTreeHelper().getXML(doc, e, tree.object);
        }
        if (tree.body != null) {
            Element html = cf("html");
            html.appendChild(doc.createTextNode(tree.body));
            e.appendChild(html);
        }
        // The tree's value enters the model under getName(). addGrid adds no model data.
        addData(tree.getName(), tree.value);
        parent.appendChild(e);
    }

    /** A grid of the form: its columns and rows, or its applet markup. */
    public void addGrid(GridTagData grid, Element parent) {
        Element e = cf("grid");
        e.setAttribute("id", grid.getGridName());
        cfAttr(e, "name", grid.getName());
        // With body markup the grid holds only that markup; otherwise CFGridHelper fills it from
        // the grid's query.
        if (grid.body != null) {
            Element html = cf("html");
            html.appendChild(doc.createTextNode(grid.body));
            e.appendChild(html);
        } else {
            CFGridHelper.fillGrid(doc, e, grid, grid.getQuery());
        }
        parent.appendChild(e);
    }

    /**
     * The form rendered with its skin. IOException when the style sheet cannot be found or
     * applied.
     */
    public String compile(FormTag form) throws IOException {
        File xsl = skinFile(form);
        // A missing page context or skin, or a path that cannot be mapped to a real file, all end
        // in the same not-found IOException naming the skin.
        if (xsl == null || !xsl.isFile()) {
            throw new IOException("The XSL skin " + form.skin + " was not found.");
        }
        try {
            // A new Transformer is made per call from the shared, cached Templates.
            Transformer t = templates(xsl).newTransformer();
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(doc), new StreamResult(sw));
            return sw.toString();
        } catch (TransformerException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Keyed by absolute path. A cached entry is reused only while its stored lastModified equals
     * the file's current one; otherwise the sheet is recompiled and the entry replaced. Lookup and
     * compilation both run under the lock, so concurrent compiles wait for each other.
     */
    private static Templates templates(File xsl) throws TransformerException {
        String key = xsl.getAbsolutePath();
        synchronized (templatesCache) {
            Object[] entry = (Object[]) templatesCache.get(key);
            if (entry != null && ((Long) entry[0]).longValue() == xsl.lastModified()) {
                return (Templates) entry[1];
            }
            Templates t = TransformerFactory.newInstance().newTemplates(new StreamSource(xsl));
            templatesCache.put(key, new Object[] { new Long(xsl.lastModified()), t });
            return t;
        }
    }

    private static File skinFile(FormTag form) {
        PageContext pc = form.pgcontxt;
        if (pc == null || form.skin == null) {
            return null;
        }
        HttpServletRequest request = (HttpServletRequest) pc.getRequest();
        String contextPath = request.getContextPath() == null ? "" : request.getContextPath();
        String skin = form.skin.trim();
        String path;
        // The .xsl test ignores case. A skin starting with "/" is used as it is; any other is
        // taken relative to the page's directory. E.g. servlet path "/forms/order.cfm" and skin
        // "my.xsl" give "/forms/my.xsl", and a path without a slash gives "/my.xsl".
        if (skin.toLowerCase().endsWith(".xsl")) {
            if (skin.startsWith("/")) {
                path = skin;
            } else {
                String page = request.getServletPath();
                int slash = page == null ? -1 : page.lastIndexOf('/');
                path = (slash == -1 ? "/" : page.substring(0, slash + 1)) + skin;
            }
        } else {
            // A named skin resolves under scriptSrc with the context path removed, e.g. context
            // "/ctx", scriptSrc "/ctx/scripts" and skin "blue" give "/scripts/xsl/blue.xsl".
            String src = form.scriptSrc;
            if (contextPath.length() > 0 && src.startsWith(contextPath)) {
                src = src.substring(contextPath.length());
            }
            path = src + "/xsl/" + skin + ".xsl";
        }
        String real = null;
        // The current FusionContext maps the path first. The servlet context is used when there is
        // no current context or when it returns null.
        FusionContext fc = FusionContext.getCurrent();
        if (fc != null) {
            real = fc.getRealPath(path);
        }
        if (real == null) {
            real = pc.getServletContext().getRealPath(path);
        }
        return real == null ? null : new File(real);
    }

    /** The XForms document as text. */
    public String toString() {
        // Serializes the untransformed document, so unlike compile it needs no skin.
        return CFGridHelper.serialize(root);
    }
}
