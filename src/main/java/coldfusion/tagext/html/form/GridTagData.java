package coldfusion.tagext.html.form;

import coldfusion.sql.QueryTable;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Copy of a cfgrid, kept by its form. It is taken when the grid starts, so it shares the column
 * and row lists the body fills in; the query is the one named by the query attribute, or null
 * when the grid is built from cfgridrow tags (the grid then builds one at its end).
 */
public class GridTagData extends FormFieldData {

    public String body;
    String format;
    String selectMode;
    String queryName;
    QueryTable query;
    List columns;
    List rows;
    boolean insert;
    boolean delete;
    boolean sort;
    boolean autoWidth;
    boolean appendKey;
    boolean rowHeaders;
    boolean colHeaders;
    boolean gridLines;
    boolean italic;
    boolean bold;
    String font;
    String fontSize;
    String textColor;
    String bgColor;
    String selectColor;
    String href;
    String hrefKey;
    String target;
    String onChange;
    int maxRows;
    String gridDataAlign;
    String colHeaderAlign;
    String rowHeaderAlign;
    String insertButton;
    String deleteButton;

    public GridTagData(GridTag tag) {
        super(tag);
        format = tag.format;
        selectMode = tag.selectMode;
        queryName = tag.queryName;
        query = tag.query;
        columns = tag.columns;
        rows = tag.rows;
        insert = tag.insert;
        delete = tag.delete;
        sort = tag.sort;
        autoWidth = tag.autoWidth;
        appendKey = tag.appendKey;
        rowHeaders = tag.rowHeaders;
        colHeaders = tag.colHeaders;
        gridLines = tag.gridLines;
        italic = tag.italic;
        bold = tag.bold;
        font = tag.font;
        fontSize = tag.fontSize;
        textColor = tag.textColor;
        bgColor = tag.bgColor;
        selectColor = tag.selectColor;
        href = tag.href;
        hrefKey = tag.hrefKey;
        target = tag.target;
        onChange = tag.onChange;
        maxRows = tag.maxRows;
        gridDataAlign = tag.gridDataAlign;
        colHeaderAlign = tag.colHeaderAlign;
        rowHeaderAlign = tag.rowHeaderAlign;
        insertButton = tag.insertButton;
        deleteButton = tag.deleteButton;
    }

    public String getTag() {
        return "CFGRID";
    }

    /** Same form as GridTag.getName, e.g. "__CFGRID__f__g". */
    public String getName() {
        return "__CFGRID__" + _parentFormTag.name + "__" + name;
    }

    public String getGridName() {
        return name;
    }

    public String getFormat() {
        return format;
    }

    public String getSelectMode() {
        return selectMode;
    }

    public QueryTable getQuery() {
        return query;
    }

    public List getColumns() {
        return columns;
    }

    public List getRows() {
        return rows;
    }

    public void generateMxml(MxmlObject xml, Element parent) {
        xml.addGrid(this, parent);
    }

    public void generateXForm(XFormObject xml, Element parent) {
        xml.addGrid(this, parent);
    }
}
