/*
 * Handles cfreportparam inside a ReportTag: setters collect the attributes, then doStartTag picks
 * one form by precedence (chart, then subreport, then name) and hands it to the enclosing report.
 * Query attributes pass through resultSet, which resolves a variable name and checks for a
 * ResultSet. release restores every field to its default so the instance can be reused.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.NeoException;
import coldfusion.tagext.ChildTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;
import java.sql.ResultSet;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfreportparam, inside cfreport: hands the report a parameter (name and value), a query for a
 * subreport (subreport and query), a style for a subreport (subreport and style) or a query for
 * a series of a chart (chart, series and query).
 */
public class ReportParamTag extends ChildTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfreportparam");

    /**
     * Set by setAncestor before doStartTag runs, which relies on it being non-null.
     */
    private ReportTag report;
    private String name;
    private Object value;
    private Object query;
    private String subreport;
    private String style;
    private String chart;
    /**
     * Defaults to 1, and release restores 1, so a chart param without a series attribute targets
     * series 1.
     */
    private int series = 1;

    public ReportParamTag() {
        super(ReportTag.class);
    }

    protected Permission getPermission() {
        return tp;
    }

    protected void setAncestor(Tag ancestor) {
        // The cast expects the ReportTag class that the constructor passes to ChildTag.
        report = (ReportTag) ancestor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** A query, or the name of a query variable. */
    public void setQuery(Object query) {
        this.query = query;
    }

    public void setSubreport(String subreport) {
        this.subreport = subreport;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setChart(String chart) {
        this.chart = chart;
    }

    public void setSeries(int series) {
        this.series = series;
    }

    public int doStartTag() throws JspException {
        onTagStart();
        // Chart wins over the other forms: a tag giving chart and name sets only the chart param,
        // and a chart without query fails in resultSet.
        if (chart != null) {
            report.setChartParam(chart, series, resultSet("query"));
        } else if (subreport != null) {
            // At least one of query or style is required; when both are given, both params are set
            // for the same subreport.
            if (query == null && style == null) {
                throw new ReportParamAttributeException("subreport", "query or style");
            }
            if (query != null) {
                report.setQueryParam(subreport, resultSet("query"));
            }
            if (style != null) {
                report.setStyleParam(subreport, style);
            }
        } else if (name != null) {
            if (value == null && query == null) {
                throw new ReportParamAttributeException("name", "value");
            }
            // A value takes precedence, so the query is resolved only when value is null.
            report.setReportParam(name, value != null ? value : resultSet("query"));
        } else {
            throw new ReportParamAttributeException("cfreportparam", "name, subreport or chart");
        }
        return SKIP_BODY;
    }

    public int doEndTag() throws JspException {
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * A String query is looked up with findAttribute. For example, query="sales" with no such
     * variable throws naming "sales", and a null query throws naming the attribute argument.
     */
    private ResultSet resultSet(String attribute) {
        Object q = query;
        if (q instanceof String) {
            Object found = pageContext.findAttribute((String) q);
            if (found == null) {
                throw new ReportTag.ReportNotValidQueryException((String) q);
            }
            q = found;
        }
        if (!(q instanceof ResultSet)) {
            throw new ReportTag.ReportNotValidQueryException(q == null ? attribute : q.getClass().getName());
        }
        return (ResultSet) q;
    }

    public void release() {
        // Cleared before super.release so a reused instance keeps no attribute from an earlier
        // use.
        report = null;
        name = null;
        value = null;
        query = null;
        subreport = null;
        style = null;
        chart = null;
        series = 1;
        super.release();
    }

    /**
     * An attribute of cfreportparam needs others that were not given.
     */
    public static class ReportParamAttributeException extends NeoException {
        public String attribute;
        public String required;

        public ReportParamAttributeException(String attribute, String required) {
            this.attribute = attribute;
            this.required = required;
        }
    }
}
