package coldfusion.tagext.io;

import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.HtmlAssembler;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * cfchart: its cfchartseries children give the series, and the chart is drawn by the graphing
 * service, which writes the image for CFFileServlet to serve; the page gets the image tag. As an
 * Ajax tag it also names the scripts a page needs before charts are loaded into it (cfajaximport
 * tags="cfchart").
 */
public class ChartTag extends GenericTag implements AjaxImport {

    private static final GenericTagPermission tp = new GenericTagPermission("cfchart");
    private static final ObjectMapper JSON = new ObjectMapper();

    private String format = "png";
    private int chartWidth = 320;
    private int chartHeight = 240;
    private String title;
    private final List series = new ArrayList();

    public ChartTag() {
    }

    protected Permission getPermission() {
        return tp;
    }

    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importJS(HtmlAssembler.CFAJAX_JS);
    }

    /** png or jpg, the image formats the graphing service draws. */
    public void setFormat(String format) {
        String f = format.trim().toLowerCase();
        if (!f.equals("png") && !f.equals("jpg")) {
            throw new InvalidChartFormatException(format);
        }
        this.format = f;
    }

    public void setChartWidth(int chartWidth) {
        this.chartWidth = chartWidth;
    }

    public void setChartHeight(int chartHeight) {
        this.chartHeight = chartHeight;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** Called by cfchartseries: a series of the type with its items and values. */
    void addSeries(String type, String label, List items, List values) {
        Map s = new HashMap();
        s.put("type", type);
        s.put("text", label);
        s.put("items", items);
        s.put("values", values);
        series.add(s);
    }

    public int doStartTag() throws JspException {
        onTagStart();
        series.clear();
        return EVAL_BODY_INCLUDE;
    }

    public int doEndTag() throws JspException {
        String html = ServiceFactory.getGraphingService().generateGraph(format, String.valueOf(chartHeight),
                String.valueOf(chartWidth), request.getContextPath(), request.getRequestURI(), null, chartJson(), true);
        try {
            pageContext.getOut().write(html);
        } catch (IOException e) {
            throw new JspException(e);
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * The chart as the chart component reads it: the type of the first series, the title, the
     * items of the first series as the x labels, and each series with its values and label.
     */
    private String chartJson() {
        Map chart = new HashMap();
        List all = new ArrayList();
        for (int i = 0; i < series.size(); i++) {
            Map s = (Map) series.get(i);
            if (i == 0) {
                chart.put("type", s.get("type"));
                Map labels = new HashMap();
                labels.put("labels", s.get("items"));
                chart.put("scale-x", labels);
            }
            Map out = new HashMap();
            out.put("values", s.get("values"));
            if (s.get("text") != null) {
                out.put("text", s.get("text"));
            }
            all.add(out);
        }
        if (!chart.containsKey("type")) {
            chart.put("type", "bar");
        }
        if (title != null) {
            Map t = new HashMap();
            t.put("text", title);
            chart.put("title", t);
        }
        chart.put("series", all);
        try {
            return JSON.writeValueAsString(chart);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void release() {
        super.release();
        format = "png";
        chartWidth = 320;
        chartHeight = 240;
        title = null;
        series.clear();
    }

    public static class InvalidChartFormatException extends NeoException {
        public String format;

        public InvalidChartFormatException(String format) {
            this.format = format;
        }
    }
}
