/*
 * Collects a series' points in two parallel lists, items and values, which addData keeps in step
 * at the same index. doStartTag clears both lists. doEndTag passes copies of them, with the
 * normalized type and the label, to the enclosing cfchart, and release resets everything to
 * defaults.
 */
package coldfusion.tagext.io;

import coldfusion.tagext.ChildTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfchartseries, inside cfchart: a series of the chart type (bar, line, area, scatter, pie,
 * horizontalbar; curve and step draw as lines, cone, cylinder and pyramid as bars), whose points
 * its cfchartdata children give.
 */
public class ChartSeriesTag extends ChildTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfchartseries");

    private ChartTag chart;
    private String type = "bar";
    private String seriesLabel;
    private final List items = new ArrayList();
    private final List values = new ArrayList();

    public ChartSeriesTag() {
        super(ChartTag.class);
    }

    protected Permission getPermission() {
        return tp;
    }

    protected void setAncestor(Tag ancestor) {
        chart = (ChartTag) ancestor;
    }

    public void setType(String type) {
        // The type is trimmed and lower-cased before mapping, e.g. " Cylinder " becomes "bar" and
        // "HorizontalBar" becomes "hbar". Any other value is kept lower-cased and is not checked
        // here.
        String t = type.trim().toLowerCase();
        if (t.equals("horizontalbar")) {
            t = "hbar";
        } else if (t.equals("curve") || t.equals("step")) {
            t = "line";
        } else if (t.equals("cone") || t.equals("cylinder") || t.equals("pyramid")) {
            t = "bar";
        }
        this.type = t;
    }

    public void setSeriesLabel(String seriesLabel) {
        this.seriesLabel = seriesLabel;
    }

    /** Called by cfchartdata. */
    void addData(String item, double value) {
        items.add(item);
        values.add(Double.valueOf(value));
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Clearing at start drops points left over from an earlier use of the same instance.
        items.clear();
        values.clear();
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        // Copies are passed so that clearing the lists in a later doStartTag or release does not
        // empty the series the chart already holds.
        chart.addSeries(type, seriesLabel, new ArrayList(items), new ArrayList(values));
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        super.release();
        type = "bar";
        seriesLabel = null;
        items.clear();
        values.clear();
    }
}
