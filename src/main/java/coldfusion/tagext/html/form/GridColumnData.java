/*
 * Holds the settings of one grid column as plain values. GridColumnTag fills one through its
 * setters, trims the name and hands it to the grid, and MxmlObject reads it back when it writes a
 * DataGridColumn. Nothing is checked or parsed here: sizes, colours, formats and value lists stay
 * as the text they were given, and any String left unset stays null.
 */
package coldfusion.tagext.html.form;

/**
 * One grid column: from a cfgridcolumn tag, or made from a query column when the grid has none.
 * Unset values (null) fall back to the grid's own settings where the grid has one.
 */
public class GridColumnData {
    /**
     * GridColumnTag rejects a null or blank name and stores it trimmed; MxmlObject writes it as
     * the column's dataField, and also as its header text when header is null.
     */
    private String name;
    /**
     * Null means MxmlObject shows the name instead, e.g. name "price" with no header gets
     * headerText "price".
     */
    private String header;
    /**
     * Kept as text and written unchanged as the MXML width attribute; null leaves that attribute
     * out.
     */
    private String width;
    private String type;
    private String font;
    private String fontSize;
    /**
     * The cell style flags start false, so a column whose tag never sets them gets plain text.
     */
    private boolean italic = false;
    private boolean bold = false;
    private String textColor;
    private String bgColor;
    /**
     * Stored only; the MXML column output does not read href, hrefKey or target.
     */
    private String href;
    private String hrefKey;
    private String target;
    /**
     * Starts true; MxmlObject writes it as the column's editable attribute, so a column is
     * editable unless this is set false.
     */
    private boolean select = true;
    /**
     * Starts true; written as the column's visible attribute, so false hides the column while it
     * stays in the grid's column list.
     */
    private boolean display = true;
    private String headerFont;
    private String headerFontSize;
    /**
     * The header flags also start false and are separate from the cell flags italic and bold.
     */
    private boolean headerItalic = false;
    private boolean headerBold = false;
    private String headerTextColor;
    private String headerAlign;
    private String dataAlign;
    /**
     * values, valuesDisplay and valuesDelimiter are kept as one string each, with no splitting on
     * the delimiter here.
     */
    private String values;
    private String valuesDisplay;
    private String valuesDelimiter;
    private String numberFormat;
    private String mask;

    /**
     * Every field starts at its declared default, so the tag can set attributes one at a time in
     * any order.
     */
    public GridColumnData() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public void setBgColor(String bgColor) {
        this.bgColor = bgColor;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }

    public String getHrefKey() {
        return hrefKey;
    }

    public void setHrefKey(String hrefKey) {
        this.hrefKey = hrefKey;
    }

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public String getHeaderFont() {
        return headerFont;
    }

    public void setHeaderFont(String headerFont) {
        this.headerFont = headerFont;
    }

    public String getHeaderFontSize() {
        return headerFontSize;
    }

    public void setHeaderFontSize(String headerFontSize) {
        this.headerFontSize = headerFontSize;
    }

    public boolean isHeaderItalic() {
        return headerItalic;
    }

    public void setHeaderItalic(boolean headerItalic) {
        this.headerItalic = headerItalic;
    }

    public boolean isHeaderBold() {
        return headerBold;
    }

    public void setHeaderBold(boolean headerBold) {
        this.headerBold = headerBold;
    }

    public String getHeaderTextColor() {
        return headerTextColor;
    }

    public void setHeaderTextColor(String headerTextColor) {
        this.headerTextColor = headerTextColor;
    }

    public String getHeaderAlign() {
        return headerAlign;
    }

    public void setHeaderAlign(String headerAlign) {
        this.headerAlign = headerAlign;
    }

    public String getDataAlign() {
        return dataAlign;
    }

    public void setDataAlign(String dataAlign) {
        this.dataAlign = dataAlign;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }

    public String getValuesDisplay() {
        return valuesDisplay;
    }

    public void setValuesDisplay(String valuesDisplay) {
        this.valuesDisplay = valuesDisplay;
    }

    public String getValuesDelimiter() {
        return valuesDelimiter;
    }

    public void setValuesDelimiter(String valuesDelimiter) {
        this.valuesDelimiter = valuesDelimiter;
    }

    public String getNumberFormat() {
        return numberFormat;
    }

    public void setNumberFormat(String numberFormat) {
        this.numberFormat = numberFormat;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }
}
