/*
 * Builds an MXML document as a DOM tree rooted at a vertical mx:Application and serializes it
 * through toString. A caller picks one entry point: addForm for a whole form, or addGrid(GridTag)
 * or addTree(TreeTag) for a lone control; each records the id, width and height and appends its
 * elements to the root. addForm walks the form's children, and each MxmlElement child calls back
 * into addField, addGrid or addTree with the element to append to. flashVarProps is a map the
 * callers fill, and getFlashVars encodes it in the order of insertion.
 */
package coldfusion.tagext.html.form;

import coldfusion.xml.XmlConfigurationException;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The MXML document of a Flash-format form, or of a Flash-format grid or tree in another form:
 * an mx:Application holding the controls. The data of grids, trees and selects is not in the
 * document; it stays in the form cache, whose ids the page hands over as flash variables
 * (getFlashVarProps).
 */
public class MxmlObject {

    /** Namespace of the mx: elements. */
    public static final String MX_NAMESPACE = "urn:cfml:mxml";

    /**
     * Namespace-aware document, made once per object; every element below belongs to it.
     */
    private final Document doc;
    private final Element application;
    /**
     * LinkedHashMap keeps insertion order, so getFlashVars writes the pairs in the order callers
     * put them.
     */
    private final Map flashVarProps = new LinkedHashMap();
    /**
     * id, width and height stay null until addForm, addGrid(GridTag) or addTree(TreeTag) sets
     * them.
     */
    private String id;
    private String width;
    private String height;

    public MxmlObject() {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // The qualified name "mx:Application" binds the mx prefix to MX_NAMESPACE on the root
            // element.
            doc = factory.newDocumentBuilder().getDOMImplementation().createDocument(MX_NAMESPACE, "mx:Application", null);
        } catch (ParserConfigurationException e) {
            // A parser that cannot be configured is reported as XmlConfigurationException with the
            // original message.
            throw new XmlConfigurationException("Parser", e.getMessage());
        }
        application = doc.getDocumentElement();
        application.setAttribute("layout", "vertical");
    }

    /** Variables handed to the Flash side of the page, e.g. the form cache id. */
    public Map getFlashVarProps() {
        return flashVarProps;
    }

    public String getId() {
        return id;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    /**
     * Creates an element in MX_NAMESPACE with the mx prefix, e.g. "Form" gives mx:Form.
     */
    Element element(String name) {
        return doc.createElementNS(MX_NAMESPACE, "mx:" + name);
    }

    /** The form with every field registered in it. */
    public void addForm(FormTag form) {
        // Overwrites any id and size set before; a second entry call on the same object appends a
        // second control and the last call's values win.
        id = form.name;
        width = form.width;
        height = form.height;
        // The form's skin becomes the application's themeColor, and its style is copied unchanged;
        // both are left out when null.
        if (form.skin != null) {
            application.setAttribute("themeColor", form.skin);
        }
        if (form.style != null) {
            application.setAttribute("style", form.style);
        }
        Element f = element("Form");
        f.setAttribute("id", form.name);
        application.appendChild(f);
        addChildren(form, f);
    }

    /**
     * Walks depth first in registration order, and fields of a nested parent go into the same
     * element, so the output is flat. An MxmlElement is rendered by its own generateMxml even if
     * it is also a FormParent, and a child that is neither is skipped. The child != parent test
     * stops a parent that lists itself from recursing forever.
     */
    private void addChildren(FormParent parent, Element element) {
        Vector children = parent.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Object child = children.get(i);
            if (child instanceof MxmlElement) {
                ((MxmlElement) child).generateMxml(this, element);
            } else if (child instanceof FormParent && child != parent) {
                addChildren((FormParent) child, element);
            }
        }
    }

    /** A field of the form, as the control of its type inside a labelled form item. */
    public void addField(FormFieldData field, Element parent) {
        // A null type is handled as TEXT, which ends in the TextInput branch.
        String type = field.getType() == null ? "TEXT" : field.getType();
        Element control;
        // A hidden field becomes an mx:Model holding its value as text; the early return means it
        // gets no id attribute, size, required flag or form item.
        if (type.equals("HIDDEN")) {
            Element model = element("Model");
            model.setAttribute("id", field.getName());
            model.appendChild(doc.createTextNode(field.getValue() == null ? "" : field.getValue()));
            parent.appendChild(model);
            return;
        } else if (type.equals("SUBMIT") || type.equals("BUTTON") || type.equals("RESET") || type.equals("IMAGE")) {
            control = element("Button");
            // The label falls back to the lower-case type, e.g. a SUBMIT with no value gets label
            // "submit".
            control.setAttribute("label", field.getValue() == null ? type.toLowerCase() : field.getValue());
            control.setAttribute("type", type.toLowerCase());
        } else if (type.equals("CHECKBOX")) {
            control = element("CheckBox");
            control.setAttribute("label", field.getLabel() == null ? "" : field.getLabel());
            // The checkbox state is bound to the cache entry of the field name, e.g.
            // "{cfcache.agree}".
            control.setAttribute("selected", "{cfcache." + field.getName() + "}");
        } else if (type.equals("RADIO")) {
            control = element("RadioButton");
            control.setAttribute("groupName", field.getName());
            // With no label the button shows its value; groupName ties the radios of one field
            // name together.
            control.setAttribute("label", field.getLabel() == null ? field.getValue() : field.getLabel());
            control.setAttribute("value", field.getValue());
        } else if (type.equals("SELECT")) {
            // Only a SelectTagData with multiple set becomes a List; any other SELECT field
            // becomes a ComboBox.
            SelectTagData select = (field instanceof SelectTagData) ? (SelectTagData) field : null;
            control = element(select != null && select.multiple ? "List" : "ComboBox");
            control.setAttribute("dataProvider", "{cfcache." + field.getName() + "}");
            // The selected position comes from a separate cache entry, e.g.
            // "{cfcache.cfselectedindex_color}" for field "color".
            control.setAttribute("selectedIndex", "{cfcache.cfselectedindex_" + field.getName() + "}");
        } else if (type.equals("TEXTAREA") || type.equals("RICHTEXT")) {
            control = element(type.equals("RICHTEXT") ? "RichTextEditor" : "TextArea");
            control.setAttribute("text", "{cfcache." + field.getName() + "}");
        } else if (type.equals("DATEFIELD")) {
            control = element("DateField");
            control.setAttribute("text", field.getValue() == null ? "" : field.getValue());
        } else if (type.equals("CFSLIDER")) {
            // A field of type CFSLIDER must be a SliderTagData; any other class throws
            // ClassCastException here.
            SliderTagData slider = (SliderTagData) field;
            control = element(slider.vertical ? "VSlider" : "HSlider");
            // minimum and maximum are written only when set, so an unset bound is left to the
            // slider's own default.
            if (field.getMin() != null) {
                control.setAttribute("minimum", field.getMin().toString());
            }
            if (field.getMax() != null) {
                control.setAttribute("maximum", field.getMax().toString());
            }
            control.setAttribute("value", field.getValue() == null ? "" : field.getValue());
        } else {
            // TEXT, PASSWORD and any type not named above become a TextInput bound to the cache
            // entry of the field name.
            control = element("TextInput");
            control.setAttribute("text", "{cfcache." + field.getName() + "}");
            if (type.equals("PASSWORD")) {
                control.setAttribute("displayAsPassword", "true");
            }
            // maxChars is written only for a positive maxLength, so 0 leaves the input unlimited.
            if (field.getMaxLength() > 0) {
                control.setAttribute("maxChars", String.valueOf(field.getMaxLength()));
            }
        }
        // Runs for every branch except hidden, which has already returned.
        control.setAttribute("id", field.getName());
        size(control, field.getWidth(), field.getHeight());
        if (field.getRequired()) {
            control.setAttribute("required", "true");
        }
        // Checkboxes and radios carry their label on the control, so only other labelled fields
        // are wrapped in a FormItem, which repeats the required flag.
        if (field.getLabel() != null && !type.equals("CHECKBOX") && !type.equals("RADIO")) {
            Element item = element("FormItem");
            item.setAttribute("label", field.getLabel());
            if (field.getRequired()) {
                item.setAttribute("required", "true");
            }
            item.appendChild(control);
            parent.appendChild(item);
        } else {
            parent.appendChild(control);
        }
    }

    /** A tree of a Flash form. */
    public void addTree(TreeTagData tree, Element parent) {
        // Tree inside a form, appended to the element the form walk is filling.
        parent.appendChild(treeElement(tree.name, tree.width, tree.height, tree.children));
    }

    /** A Flash-format tree on its own. */
    public void addTree(TreeTag tree) {
        // Tree on its own, appended straight to the application root.
        id = tree.name;
        width = tree.width;
        height = tree.height;
        application.appendChild(treeElement(tree.name, tree.width, tree.height, tree.children));
    }

    private Element treeElement(String name, String w, String h, List items) {
        Element tree = element("Tree");
        tree.setAttribute("id", name);
        tree.setAttribute("labelField", "@display");
        tree.setAttribute("dataProvider", "{cfcache." + name + "}");
        size(tree, w, h);
        Element list = element("XMLList");
        tree.appendChild(list);
        addTreeItems(list, items);
        return tree;
    }

    /**
     * Recurses through item.children, so each item and its nested items must be in a List; entries
     * that are not TreeItemData are skipped with their subtrees.
     */
    private void addTreeItems(Element parent, List items) {
        for (int i = 0; i < items.size(); i++) {
            Object o = items.get(i);
            if (!(o instanceof TreeItemData)) {
                continue;
            }
            TreeItemData item = (TreeItemData) o;
            // Tree nodes are plain elements with no namespace, unlike the mx: controls.
            Element node = doc.createElement("node");
            node.setAttribute("value", item.value == null ? "" : item.value);
            // A null display falls back to the value, e.g. value "a" shows "a"; when both are null
            // this writes the text "null".
            node.setAttribute("display", item.display == null ? String.valueOf(item.value) : item.display);
            // An empty href is treated like a null one and left out.
            if (item.href != null && item.href.length() > 0) {
                node.setAttribute("href", item.href);
            }
            parent.appendChild(node);
            addTreeItems(node, item.children);
        }
    }

    /** A grid of a Flash form. */
    public void addGrid(GridTagData grid, Element parent) {
        // Grid inside a form, with the size the field data carries.
        parent.appendChild(gridElement(grid.getGridName(), grid.width, grid.height, grid.getColumns(), grid.selectMode,
                grid.sort));
    }

    /** A Flash-format grid on its own. */
    public void addGrid(GridTag grid) {
        // Grid on its own, appended straight to the application root.
        id = grid.name;
        width = grid.width;
        height = grid.height;
        application.appendChild(gridElement(grid.name, grid.width, grid.height, grid.getColumns(), grid.selectMode, grid.sort));
    }

    private Element gridElement(String name, String w, String h, List columns, String selectMode, boolean sort) {
        Element grid = element("DataGrid");
        grid.setAttribute("id", name);
        grid.setAttribute("dataProvider", "{cfcache." + name + "}");
        // editable is "true" only for selectMode EDIT in any letter case; any other mode, null
        // included, gives "false".
        grid.setAttribute("editable", String.valueOf("EDIT".equalsIgnoreCase(selectMode)));
        grid.setAttribute("sortableColumns", String.valueOf(sort));
        size(grid, w, h);
        Element cols = element("columns");
        grid.appendChild(cols);
        for (int i = 0; i < columns.size(); i++) {
            // Every entry of columns must be a GridColumnData, or this cast throws
            // ClassCastException.
            GridColumnData c = (GridColumnData) columns.get(i);
            Element col = element("DataGridColumn");
            col.setAttribute("dataField", c.getName());
            // A null header falls back to the column name.
            col.setAttribute("headerText", c.getHeader() == null ? c.getName() : c.getHeader());
            col.setAttribute("visible", String.valueOf(c.isDisplay()));
            col.setAttribute("editable", String.valueOf(c.isSelect()));
            // A null width leaves the attribute out, so the grid sizes that column itself.
            if (c.getWidth() != null) {
                col.setAttribute("width", c.getWidth());
            }
            cols.appendChild(col);
        }
        return grid;
    }

    /**
     * A null width or height leaves that attribute out; the values are copied as text, e.g.
     * "100%".
     */
    private static void size(Element e, String w, String h) {
        if (w != null) {
            e.setAttribute("width", w);
        }
        if (h != null) {
            e.setAttribute("height", h);
        }
    }

    /** The flash variables in query-string form, e.g. "__f_cacheid=12". */
    public String getFlashVars() {
        // Joins key=value pairs with '&', each part URL-encoded as UTF-8; an empty map gives an
        // empty string.
        StringBuffer sb = new StringBuffer();
        for (Iterator it = flashVarProps.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(coldfusion.runtime.CFPage.URLEncodedFormat(String.valueOf(e.getKey()), "UTF-8")).append('=')
                    .append(coldfusion.runtime.CFPage.URLEncodedFormat(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    /** The MXML text. */
    public String toString() {
        // Serializes from the application element, which is the root of the whole document.
        return CFGridHelper.serialize(application);
    }
}
