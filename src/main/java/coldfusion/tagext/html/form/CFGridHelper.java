package coldfusion.tagext.html.form;

import coldfusion.runtime.CFPage;
import coldfusion.sql.QueryTable;
import coldfusion.xml.XmlConfigurationException;

import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The applet and XML forms of a cfgrid: the object (Internet Explorer) or embed markup of the grid
 * applet, with columns and rows passed as parameters, and the grid as an XML element for XML
 * format.
 */
public class CFGridHelper {

    /** Namespace of the cf: elements of the XML form of grids. */
    public static final String CF_NAMESPACE = "http://www.macromedia.com/2004/cfform";

    private static final String ATTRIBUTE_SEPARATOR = String.valueOf('\u0001');
    private static final String ITEM_SEPARATOR = String.valueOf('\u0002');
    private static final String APPLET_CODE = "coldfusion.applets.CFGridApplet.class";
    private static final String ENCODING = "UTF-8";

    private final QueryTable query;
    private final GridTag grid;

    public CFGridHelper(QueryTable query, GridTag grid) {
        this.query = query;
        this.grid = grid;
    }

    String getObjectTagString(GridTag tag) {
        StringBuffer sb = new StringBuffer();
        sb.append("<object \n");
        sb.append("    classid=\"clsid:8AD9C840-044E-11D1-B3E9-00805F499D93\"\n");
        sb.append("    codebase=\"").append(tag._parentFormTag.codebase).append("\"\n");
        attr(sb, "    width", tag.width, "\n");
        attr(sb, "    height", tag.height, "\n");
        attr(sb, "    align", tag.align, "\n");
        attr(sb, "    vspace", tag.vSpace, "\n");
        attr(sb, "    hspace", tag.hSpace, "\n");
        sb.append(">\n");
        param(sb, "code", APPLET_CODE);
        param(sb, "archive", tag._parentFormTag.archive);
        param(sb, "mayscript", "true");
        String[][] params = appletParams(tag);
        for (int i = 0; i < params.length; i++) {
            if (params[i][1] != null) {
                param(sb, params[i][0], params[i][1]);
            }
        }
        sb.append("    ").append(tag.notSupported).append("\n");
        sb.append("</object>\n");
        return "<noscript>\n" + sb.toString() + "\n</noscript>\n"
                + JavascriptHelper.wrapActiveContent(sb.toString(), tag._parentFormTag.scriptSrc);
    }

    String getEmbedTagString(GridTag tag) {
        StringBuffer sb = new StringBuffer();
        sb.append("<embed \n");
        sb.append("    type=\"application/x-java-applet;version=1.3\"\n");
        sb.append("    pluginspage=\"http://java.sun.com/j2se/1.3/jre/index.html\"\n");
        sb.append("    code=\"").append(APPLET_CODE).append("\"\n");
        sb.append("    archive=\"").append(tag._parentFormTag.archive).append("\"\n");
        sb.append("    mayscript=\"true\"\n");
        attr(sb, "    width", tag.width, "\n");
        attr(sb, "    height", tag.height, "\n");
        attr(sb, "    align", tag.align, "\n");
        attr(sb, "    vspace", tag.vSpace, "\n");
        attr(sb, "    hspace", tag.hSpace, "\n");
        String[][] params = appletParams(tag);
        for (int i = 0; i < params.length; i++) {
            attr(sb, "    " + params[i][0], params[i][1], "\n");
        }
        sb.setLength(sb.length() - 1);
        sb.append(">\n");
        sb.append("    <noembed>").append(tag.notSupported).append("</noembed>\n");
        sb.append("</embed>\n");
        return sb.toString();
    }

    private String[][] appletParams(GridTag tag) {
        return new String[][] {
            { "cf_form_name", tag._parentFormTag.name },
            { "cf_param_name", "__CFGRID__" + tag._parentFormTag.name + "__" + tag.name },
            { "selectmode", tag.selectMode },
            { "insert", String.valueOf(tag.insert) },
            { "delete", String.valueOf(tag.delete) },
            { "sort", String.valueOf(tag.sort) },
            { "insertbutton", tag.insertButton },
            { "deletebutton", tag.deleteButton },
            { "sortascendingbutton", tag.sortAscendingButton },
            { "sortdescendingbutton", tag.sortDescendingButton },
            { "autowidth", String.valueOf(tag.autoWidth) },
            { "font", tag.font },
            { "fontsize", tag.fontSize },
            { "italic", String.valueOf(tag.italic) },
            { "bold", String.valueOf(tag.bold) },
            { "textcolor", tag.textColor },
            { "bgcolor", tag.bgColor },
            { "selectcolor", tag.selectColor },
            { "griddataalign", tag.gridDataAlign },
            { "gridlines", String.valueOf(tag.gridLines) },
            { "rowheight", tag.rowHeight },
            { "rowheaders", String.valueOf(tag.rowHeaders) },
            { "rowheaderalign", tag.rowHeaderAlign },
            { "colheaders", String.valueOf(tag.colHeaders) },
            { "colheaderalign", tag.colHeaderAlign },
            { "picturebar", String.valueOf(tag.pictureBar) },
            { "href", tag.href },
            { "hrefkey", tag.hrefKey },
            { "target", tag.target },
            { "appendkey", String.valueOf(tag.appendKey) },
            { "highlighthref", String.valueOf(tag.highlightHref) },
            { "onchange", tag.onChange },
            { "columns", CFPage.URLEncodedFormat(columnString(), ENCODING) },
            { "rows", CFPage.URLEncodedFormat(rowString(tag.maxRows), ENCODING) },
        };
    }

    /**
     * The columns for the applet: per column name, header, width, type, select, display, separated
     * by \u0001, columns separated by \u0002.
     */
    String columnString() {
        StringBuffer sb = new StringBuffer();
        List columns = grid.getColumns();
        for (int i = 0; i < columns.size(); i++) {
            GridColumnData c = (GridColumnData) columns.get(i);
            sb.append(ITEM_SEPARATOR);
            sb.append(c.getName());
            sb.append(ATTRIBUTE_SEPARATOR).append(c.getHeader() == null ? c.getName() : c.getHeader());
            sb.append(ATTRIBUTE_SEPARATOR).append(c.getWidth() == null ? "" : c.getWidth());
            sb.append(ATTRIBUTE_SEPARATOR).append(c.getType() == null ? "" : c.getType());
            sb.append(ATTRIBUTE_SEPARATOR).append(c.isSelect());
            sb.append(ATTRIBUTE_SEPARATOR).append(c.isDisplay());
        }
        return sb.toString();
    }

    /** The rows for the applet: cell values in column order, separated like the columns. */
    String rowString(int maxRows) {
        StringBuffer sb = new StringBuffer();
        if (query == null) {
            return "";
        }
        List columns = grid.getColumns();
        int count = query.getRowCount();
        if (maxRows > 0 && maxRows < count) {
            count = maxRows;
        }
        query.beforeFirst();
        for (int r = 0; r < count && query.next(); r++) {
            sb.append(ITEM_SEPARATOR);
            for (int c = 0; c < columns.size(); c++) {
                if (c > 0) {
                    sb.append(ATTRIBUTE_SEPARATOR);
                }
                Object v = query.getObject(((GridColumnData) columns.get(c)).getName());
                sb.append(v == null ? "" : v.toString());
            }
        }
        query.beforeFirst();
        return sb.toString();
    }

    /**
     * The grid as a cf:grid element: its settings, its columns and its rows.
     */
    public Element getXML(GridTagData data) {
        Document doc;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            doc = factory.newDocumentBuilder().getDOMImplementation().createDocument(CF_NAMESPACE, "cf:grid", null);
        } catch (ParserConfigurationException e) {
            throw new XmlConfigurationException("Parser", e.getMessage());
        }
        Element root = doc.getDocumentElement();
        root.setAttribute("id", data.getGridName());
        fillGrid(doc, root, data, query);
        return root;
    }

    /** Adds metadata, columns and rows of a grid to the element. */
    static void fillGrid(Document doc, Element root, GridTagData data, QueryTable query) {
        Element metadata = doc.createElement("metadata");
        root.appendChild(metadata);
        meta(doc, metadata, "width", data.width);
        meta(doc, metadata, "height", data.height);
        meta(doc, metadata, "selectMode", data.selectMode);
        meta(doc, metadata, "insert", String.valueOf(data.insert));
        meta(doc, metadata, "delete", String.valueOf(data.delete));
        meta(doc, metadata, "sort", String.valueOf(data.sort));
        meta(doc, metadata, "font", data.font);
        meta(doc, metadata, "fontSize", data.fontSize);
        meta(doc, metadata, "italic", String.valueOf(data.italic));
        meta(doc, metadata, "bold", String.valueOf(data.bold));
        meta(doc, metadata, "textColor", data.textColor);
        meta(doc, metadata, "bgColor", data.bgColor);
        meta(doc, metadata, "href", data.href);
        meta(doc, metadata, "hrefKey", data.hrefKey);
        meta(doc, metadata, "target", data.target);
        meta(doc, metadata, "appendKey", String.valueOf(data.appendKey));
        meta(doc, metadata, "gridLines", String.valueOf(data.gridLines));
        meta(doc, metadata, "rowHeaders", String.valueOf(data.rowHeaders));
        meta(doc, metadata, "colHeaders", String.valueOf(data.colHeaders));

        List columns = data.getColumns();
        Element cols = doc.createElement("columns");
        root.appendChild(cols);
        for (int i = 0; i < columns.size(); i++) {
            GridColumnData c = (GridColumnData) columns.get(i);
            Element col = doc.createElement("column");
            col.setAttribute("name", c.getName());
            col.setAttribute("header", c.getHeader() == null ? c.getName() : c.getHeader());
            if (c.getWidth() != null) {
                col.setAttribute("width", c.getWidth());
            }
            if (c.getType() != null) {
                col.setAttribute("type", c.getType());
            }
            col.setAttribute("select", String.valueOf(c.isSelect()));
            col.setAttribute("display", String.valueOf(c.isDisplay()));
            if (c.getHref() != null) {
                col.setAttribute("href", c.getHref());
            }
            cols.appendChild(col);
        }

        Element rows = doc.createElement("rows");
        root.appendChild(rows);
        if (query != null) {
            int count = query.getRowCount();
            if (data.maxRows > 0 && data.maxRows < count) {
                count = data.maxRows;
            }
            query.beforeFirst();
            for (int r = 0; r < count && query.next(); r++) {
                Element row = doc.createElement("row");
                rows.appendChild(row);
                for (int i = 0; i < columns.size(); i++) {
                    String name = ((GridColumnData) columns.get(i)).getName();
                    Object v = query.getObject(name);
                    Element cell = doc.createElement("cell");
                    cell.setAttribute("column", name);
                    cell.appendChild(doc.createTextNode(v == null ? "" : v.toString()));
                    row.appendChild(cell);
                }
            }
            query.beforeFirst();
        } else {
            List gridRows = data.getRows();
            for (int r = 0; r < gridRows.size(); r++) {
                List values = CFPage.ListToArray(((GridRowData) gridRows.get(r)).data);
                Element row = doc.createElement("row");
                rows.appendChild(row);
                for (int i = 0; i < columns.size(); i++) {
                    Element cell = doc.createElement("cell");
                    cell.setAttribute("column", ((GridColumnData) columns.get(i)).getName());
                    cell.appendChild(doc.createTextNode(i < values.size() ? String.valueOf(values.get(i)) : ""));
                    row.appendChild(cell);
                }
            }
        }
    }

    private static void meta(Document doc, Element metadata, String name, String value) {
        if (value == null) {
            return;
        }
        Element e = doc.createElement(name);
        e.appendChild(doc.createTextNode(value));
        metadata.appendChild(e);
    }

    public String toString(Element node) {
        return serialize(node);
    }

    /** The element as indented XML text without declaration. */
    static String serialize(Element node) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(node), new StreamResult(sw));
            return sw.toString();
        } catch (TransformerException e) {
            throw new XmlConfigurationException("Transformer", e.getMessage());
        }
    }

    private static void attr(StringBuffer sb, String name, String value, String end) {
        if (value != null) {
            sb.append(name).append("=\"").append(value).append('"').append(end);
        }
    }

    private static void param(StringBuffer sb, String name, String value) {
        sb.append("    <param name=\"").append(name).append("\" value=\"").append(value).append("\" />\n");
    }
}
