/*
 * Records one chart point. doStartTag hands the item and value to the enclosing cfchartseries and
 * skips the body. release restores the empty item and zero value, so a reused tag starts from
 * defaults.
 */
package coldfusion.tagext.io;

import coldfusion.tagext.ChildTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfchartdata, inside cfchartseries: one point of the series, its item (the x label) and value.
 */
public class ChartDataTag extends ChildTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfchartdata");

    private ChartSeriesTag series;
    private String item = "";
    private double value;

    public ChartDataTag() {
        super(ChartSeriesTag.class);
    }

    protected Permission getPermission() {
        return tp;
    }

    protected void setAncestor(Tag ancestor) {
        series = (ChartSeriesTag) ancestor;
    }

    public void setItem(String item) {
        this.item = item;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Uses the series stored by setAncestor. Each point is added at start, so the order of
        // cfchartdata tags is the order of the points.
        series.addData(item, value);
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        super.release();
        item = "";
        value = 0;
    }
}
