/*
 * Turns the attributes of one cfgridcolumn into a GridColumnData and hands it to the enclosing
 * GridTag. Each setter forwards straight to the column object, and doStartTag checks and trims the
 * name and registers the column, so all attributes must be set before the tag starts. Because the
 * grid keeps that object itself, the tag lets go of it after registering and builds a fresh one on
 * end and on release.
 */
package coldfusion.tagext.html.form;

import coldfusion.tagext.ChildTag;
import coldfusion.tagext.validation.RequiredAttributesException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfgridcolumn: one column of the enclosing cfgrid. The attributes go into a GridColumnData that
 * the grid keeps; a grid with a query checks that the column exists in it.
 */
public class GridColumnTag extends ChildTag {

    /**
     * Set by setAncestor with the ancestor cast to GridTag; null until then and again after
     * release.
     */
    private GridTag grid;
    /**
     * The object the grid ends up holding; it is replaced rather than cleared so the registered
     * column keeps its values.
     */
    private GridColumnData column = new GridColumnData();

    /**
     * GridTag class, looked up by name the first time a tag is built and reused after that.
     */
    static Class gridTagClass;

    public GridColumnTag() {
        // The GridTag class goes to ChildTag, and setAncestor casts the ancestor it receives to
        // GridTag, so the two must stay the same class.
        super(gridTagClass == null ? (gridTagClass = classForName("coldfusion.tagext.html.form.GridTag")) : gridTagClass);
    }

    protected void setAncestor(Tag ancestor) {
        grid = (GridTag) ancestor;
    }

    public void setName(String name) {
        column.setName(name);
    }

    public void setHeader(String header) {
        column.setHeader(header);
    }

    public void setWidth(String width) {
        column.setWidth(width);
    }

    public void setType(String type) {
        column.setType(type);
    }

    public void setFont(String font) {
        column.setFont(font);
    }

    public void setFontSize(String fontSize) {
        column.setFontSize(fontSize);
    }

    public void setItalic(boolean italic) {
        column.setItalic(italic);
    }

    public void setBold(boolean bold) {
        column.setBold(bold);
    }

    public void setTextColor(String textColor) {
        column.setTextColor(textColor);
    }

    public void setBgColor(String bgColor) {
        column.setBgColor(bgColor);
    }

    public void setHref(String href) {
        column.setHref(href);
    }

    public void setHrefKey(String hrefKey) {
        column.setHrefKey(hrefKey);
    }

    public void setTarget(String target) {
        column.setTarget(target);
    }

    public void setSelect(boolean select) {
        column.setSelect(select);
    }

    public void setDisplay(boolean display) {
        column.setDisplay(display);
    }

    public void setHeaderFont(String headerFont) {
        column.setHeaderFont(headerFont);
    }

    public void setHeaderFontSize(String headerFontSize) {
        column.setHeaderFontSize(headerFontSize);
    }

    public void setHeaderItalic(boolean headerItalic) {
        column.setHeaderItalic(headerItalic);
    }

    public void setHeaderBold(boolean headerBold) {
        column.setHeaderBold(headerBold);
    }

    public void setHeaderTextColor(String headerTextColor) {
        column.setHeaderTextColor(headerTextColor);
    }

    public void setHeaderAlign(String headerAlign) {
        column.setHeaderAlign(headerAlign);
    }

    public void setDataAlign(String dataAlign) {
        column.setDataAlign(dataAlign);
    }

    public void setValues(String values) {
        column.setValues(values);
    }

    public void setValuesDisplay(String valuesDisplay) {
        column.setValuesDisplay(valuesDisplay);
    }

    public void setValuesDelimiter(String valuesDelimiter) {
        column.setValuesDelimiter(valuesDelimiter);
    }

    public void setNumberFormat(String numberFormat) {
        column.setNumberFormat(numberFormat);
    }

    public void setMask(String mask) {
        column.setMask(mask);
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // A missing or blank name, e.g. "   ", is rejected before anything reaches the grid.
        if (column.getName() == null || column.getName().trim().length() == 0) {
            throw new RequiredAttributesException("CFGRIDCOLUMN", "NAME");
        }
        // The grid receives the trimmed name, e.g. "  price " becomes "price".
        column.setName(column.getName().trim());
        // The same object is registered, not a copy, so any later setter call on it would change
        // the grid's column.
        grid.addColumn(column);
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        // the grid keeps the data object, so a reused handler starts on a new one
        column = new GridColumnData();
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * Drops both the column and the grid link, so a reused handler holds no reference to the last
     * grid.
     */
    public void release() {
        column = new GridColumnData();
        grid = null;
        super.release();
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can run
     * inside the constructor's super call, where nothing can be caught; GridRowTag uses it too.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
