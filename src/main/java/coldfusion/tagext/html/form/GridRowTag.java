package coldfusion.tagext.html.form;

import coldfusion.tagext.ChildTag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfgridrow: one row of a grid that has no query. Its data is a comma list of cell values in
 * column order; the grid builds a query from its columns and rows at its end.
 */
public class GridRowTag extends ChildTag {

    private GridTag grid;
    private String data = "";

    static Class gridTagClass;

    public GridRowTag() {
        super(gridTagClass == null ? (gridTagClass = GridColumnTag.classForName("coldfusion.tagext.html.form.GridTag")) : gridTagClass);
    }

    protected void setAncestor(Tag ancestor) {
        grid = (GridTag) ancestor;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        grid.addRow(new GridRowData(data));
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        data = "";
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        data = "";
        grid = null;
        super.release();
    }
}
