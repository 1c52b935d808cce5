// Stand-in for the ZingChart server-side chart renderer (not available from a registry): draws a
// plain chart (bars, lines, areas, points or a pie) from the chart JSON with java.awt, and gives
// the image map and node data of what it drew.
package com.zingchart;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A detached chart component: render draws the chart the attributes describe ("data": the chart
 * JSON, "width", "height", "id"), after which getImage, getHtmlArea and getNodeInfo give the
 * result. The JSON is either one chart or {"graphset": [chart, ...]}, of which the first chart is
 * drawn. A chart has "type" (bar, hbar, line, area, scatter, pie and their 3d/v variants),
 * "title" ({"text": ...} or text), "scale-x" ({"labels": [...]} or {"values": [...]}),
 * "background-color" and "series": [{"values": [...], "text": name, "background-color" or
 * "line-color"}, ...]. A value is a number, a numeric string, null, or an [x, y] pair.
 */
public class ZingChartComponentD
{
    private static final Color[] PALETTE = {
        new Color(0x1f77b4), new Color(0xff7f0e), new Color(0x2ca02c), new Color(0xd62728),
        new Color(0x9467bd), new Color(0x8c564b), new Color(0xe377c2), new Color(0x7f7f7f),
        new Color(0xbcbd22), new Color(0x17becf) };

    private static final ObjectMapper JSON = new ObjectMapper();

    private BufferedImage image;
    private String htmlArea = "";
    private String nodeInfo = "";

    // what render works on
    private String id;
    private int width;
    private int height;
    private String type;
    private String title;
    private List labels;
    private List series;
    private Color background;
    private StringBuffer areas;
    private StringBuffer nodes;

    private static class Series
    {
        String name;
        double[] values;
        Color color;
    }

    public ZingChartComponentD()
    {
    }

    /**
     * Draws the chart; fails with an exception when the JSON cannot be read.
     */
    public synchronized void render(Map attributes) throws Exception
    {
        id = str(attributes.get("id"), "chart");
        width = size(attributes.get("width"), 400);
        height = size(attributes.get("height"), 300);
        String data = str(attributes.get("data"), "{}");
        JsonNode root = JSON.readTree(data);
        if (root == null || !root.isObject()) {
            throw new IllegalArgumentException("The chart data is not a JSON object");
        }
        JsonNode chart = root;
        if (root.has("graphset") && root.get("graphset").isArray() && root.get("graphset").size() > 0) {
            // Only the first chart of a graphset is drawn in this stub, while ZingChart lays out
            // and draws every chart that a graphset holds.
            chart = root.get("graphset").get(0);
        }
        read(chart);

        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        areas = new StringBuffer();
        nodes = new StringBuffer();
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(background);
            g.fillRect(0, 0, width, height);
            int top = 8;
            if (title.length() > 0) {
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
                FontMetrics fm = g.getFontMetrics();
                g.setColor(Color.BLACK);
                g.drawString(title, Math.max(4, (width - fm.stringWidth(title)) / 2), top + fm.getAscent());
                top += fm.getHeight() + 6;
            }
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
            boolean legend = series.size() > 1 || type.equals("pie");
            int legendWidth = legend ? legendWidth(g) : 0;
            int right = width - 10 - legendWidth;
            if (type.equals("pie")) {
                drawPie(g, top, right);
            } else {
                drawXY(g, top, right);
            }
            if (legend) {
                drawLegend(g, width - legendWidth, top);
            }
        } finally {
            g.dispose();
        }
        htmlArea = areas.toString();
        nodeInfo = "<script type=\"application/json\" id=\"" + id + "-nodeinfo\">[" + nodes + "]</script>";
    }

    /** The chart drawn last, a java.awt.image.BufferedImage. */
    public Object getImage()
    {
        return image;
    }

    /** The area elements of the image map: one per bar, point or slice. */
    public String getHtmlArea()
    {
        return htmlArea;
    }

    /** The values drawn, as JSON in a script element, for scripts of the page. */
    public String getNodeInfo()
    {
        return nodeInfo;
    }

    // ---- reading the chart

    private void read(JsonNode chart)
    {
        String t = text(chart.get("type"), "bar").toLowerCase().trim();
        // The chart types collapse to six flat kinds in this stub, so 3D charts are drawn flat and
        // ring and nested pie charts are drawn as one full pie, while ZingChart gives each of
        // these types its own look.
        if (t.startsWith("hbar")) {
            type = "hbar";
        } else if (t.startsWith("line") || t.startsWith("spline")) {
            type = "line";
        } else if (t.startsWith("area")) {
            type = "area";
        } else if (t.startsWith("scatter")) {
            type = "scatter";
        } else if (t.startsWith("pie") || t.startsWith("ring") || t.startsWith("nestedpie")) {
            type = "pie";
        } else {
            type = "bar";
        }
        JsonNode tn = chart.get("title");
        title = tn == null ? "" : (tn.isObject() ? text(tn.get("text"), "") : text(tn, ""));
        background = color(text(chart.get("background-color"), null), Color.WHITE);

        labels = new ArrayList();
        JsonNode sx = chart.get("scale-x");
        if (sx != null) {
            JsonNode l = sx.has("labels") ? sx.get("labels") : sx.get("values");
            if (l != null && l.isArray()) {
                for (Iterator i = l.elements(); i.hasNext();) {
                    labels.add(text((JsonNode) i.next(), ""));
                }
            }
        }

        series = new ArrayList();
        JsonNode sn = chart.get("series");
        if (sn != null && sn.isArray()) {
            for (int i = 0; i < sn.size(); i++) {
                JsonNode s = sn.get(i);
                Series se = new Series();
                se.name = text(s.get("text"), "Series " + (i + 1));
                JsonNode v = s.get("values");
                int n = v != null && v.isArray() ? v.size() : 0;
                se.values = new double[n];
                for (int j = 0; j < n; j++) {
                    se.values[j] = number(v.get(j));
                }
                String c = text(s.get("background-color"), null);
                if (c == null) {
                    c = text(s.get("line-color"), null);
                }
                se.color = color(c, PALETTE[i % PALETTE.length]);
                series.add(se);
            }
        }
    }

    private static String text(JsonNode n, String dflt)
    {
        if (n == null || n.isNull()) {
            return dflt;
        }
        return n.isValueNode() ? n.asText() : n.toString();
    }

    private static double number(JsonNode n)
    {
        if (n == null || n.isNull()) {
            return Double.NaN;
        }
        if (n.isArray()) {
            return n.size() > 1 ? number(n.get(1)) : Double.NaN;
        }
        if (n.isNumber()) {
            return n.asDouble();
        }
        try {
            return Double.parseDouble(n.asText().trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static Color color(String s, Color dflt)
    {
        if (s == null) {
            return dflt;
        }
        String c = s.trim();
        // a gradient gives two colors; the first one is used
        int space = c.indexOf(' ');
        if (space > 0) {
            // Only the first color is used in this stub, so a two-color background gives one solid
            // fill, while ZingChart fills a gradient between the two colors.
            c = c.substring(0, space);
        }
        try {
            if (c.startsWith("#")) {
                c = c.substring(1);
                if (c.length() == 3) {
                    c = "" + c.charAt(0) + c.charAt(0) + c.charAt(1) + c.charAt(1) + c.charAt(2) + c.charAt(2);
                }
                return new Color(Integer.parseInt(c, 16));
            }
            java.lang.reflect.Field f = Color.class.getField(c.toLowerCase());
            return (Color) f.get(null);
        } catch (Exception e) {
            return dflt;
        }
    }

    private static String str(Object o, String dflt)
    {
        return o == null || o.toString().trim().length() == 0 ? dflt : o.toString();
    }

    private static int size(Object o, int dflt)
    {
        if (o == null) {
            return dflt;
        }
        String s = o.toString().trim().toLowerCase();
        if (s.endsWith("px")) {
            s = s.substring(0, s.length() - 2).trim();
        }
        try {
            int v = (int) Double.parseDouble(s);
            return v > 0 ? Math.min(v, 4000) : dflt;
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // ---- drawing

    private int categories()
    {
        int n = labels.size();
        for (int i = 0; i < series.size(); i++) {
            n = Math.max(n, ((Series) series.get(i)).values.length);
        }
        return n;
    }

    private String label(int i)
    {
        return i < labels.size() ? (String) labels.get(i) : String.valueOf(i + 1);
    }

    private void drawXY(Graphics2D g, int top, int right)
    {
        int n = categories();
        double min = 0;
        double max = 0;
        for (int i = 0; i < series.size(); i++) {
            double[] v = ((Series) series.get(i)).values;
            for (int j = 0; j < v.length; j++) {
                if (!Double.isNaN(v[j])) {
                    min = Math.min(min, v[j]);
                    max = Math.max(max, v[j]);
                }
            }
        }
        if (max == min) {
            max = min + 1;
        }
        double step = niceStep((max - min) / 5);
        min = Math.floor(min / step) * step;
        max = Math.ceil(max / step) * step;

        FontMetrics fm = g.getFontMetrics();
        boolean horizontal = type.equals("hbar");
        int valueLabelWidth = Math.max(fm.stringWidth(format(min)), fm.stringWidth(format(max))) + 8;
        int catLabelWidth = 0;
        for (int i = 0; i < n; i++) {
            catLabelWidth = Math.max(catLabelWidth, fm.stringWidth(label(i)));
        }
        int left = 10 + (horizontal ? Math.min(catLabelWidth + 8, width / 3) : valueLabelWidth);
        int bottom = height - 10 - fm.getHeight() - 4;
        if (right - left < 20 || bottom - top < 20 || n == 0) {
            return;
        }

        // grid and value axis
        g.setColor(new Color(0xdddddd));
        for (double v = min; v <= max + step / 2; v += step) {
            g.setColor(new Color(0xdddddd));
            if (horizontal) {
                int x = left + (int) Math.round((v - min) / (max - min) * (right - left));
                g.drawLine(x, top, x, bottom);
                g.setColor(Color.DARK_GRAY);
                String s = format(v);
                g.drawString(s, x - fm.stringWidth(s) / 2, bottom + fm.getAscent() + 2);
            } else {
                int y = bottom - (int) Math.round((v - min) / (max - min) * (bottom - top));
                g.drawLine(left, y, right, y);
                g.setColor(Color.DARK_GRAY);
                String s = format(v);
                g.drawString(s, left - 4 - fm.stringWidth(s), y + fm.getAscent() / 2);
            }
        }
        g.setColor(Color.BLACK);
        g.drawLine(left, top, left, bottom);
        g.drawLine(left, bottom, right, bottom);

        // category labels
        double band = (double) ((horizontal ? bottom - top : right - left)) / n;
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < n; i++) {
            String s = label(i);
            if (horizontal) {
                int y = top + (int) (band * i + band / 2);
                g.drawString(s, Math.max(2, left - 4 - fm.stringWidth(s)), y + fm.getAscent() / 2);
            } else if (fm.stringWidth(s) < band || i % Math.max(1, (int) Math.ceil(fm.stringWidth(s) / band)) == 0) {
                int x = left + (int) (band * i + band / 2);
                g.drawString(s, x - fm.stringWidth(s) / 2, bottom + fm.getAscent() + 2);
            }
        }

        int zero = horizontal ? left + (int) Math.round((0 - min) / (max - min) * (right - left))
                : bottom - (int) Math.round((0 - min) / (max - min) * (bottom - top));
        int count = series.size();
        for (int s = 0; s < count; s++) {
            Series se = (Series) series.get(s);
            Polygon area = new Polygon();
            int lastX = -1;
            int lastY = -1;
            for (int i = 0; i < se.values.length; i++) {
                double v = se.values[i];
                if (Double.isNaN(v)) {
                    lastX = -1;
                    continue;
                }
                String tip = se.name + ": " + label(i) + " = " + format(v);
                if (type.equals("bar") || horizontal) {
                    double slot = band * 0.8 / count;
                    int start = (int) (band * i + band * 0.1 + slot * s);
                    int thick = Math.max(1, (int) slot - 1);
                    int pos = horizontal ? left + (int) Math.round((v - min) / (max - min) * (right - left))
                            : bottom - (int) Math.round((v - min) / (max - min) * (bottom - top));
                    int x, y, w, h;
                    if (horizontal) {
                        x = Math.min(zero, pos);
                        w = Math.abs(pos - zero);
                        y = top + start;
                        h = thick;
                    } else {
                        x = left + start;
                        w = thick;
                        y = Math.min(zero, pos);
                        h = Math.abs(pos - zero);
                    }
                    g.setColor(se.color);
                    g.fillRect(x, y, w, Math.max(h, 1));
                    addArea("rect", x + "," + y + "," + (x + w) + "," + (y + Math.max(h, 1)), tip, s, i, v);
                } else {
                    int x = left + (int) (band * i + band / 2);
                    int y = bottom - (int) Math.round((v - min) / (max - min) * (bottom - top));
                    g.setColor(se.color);
                    if (type.equals("line") || type.equals("area")) {
                        g.setStroke(new BasicStroke(2f));
                        if (lastX >= 0) {
                            g.drawLine(lastX, lastY, x, y);
                        }
                        g.setStroke(new BasicStroke(1f));
                        if (area.npoints == 0) {
                            area.addPoint(x, zero);
                        }
                        area.addPoint(x, y);
                    }
                    g.fillOval(x - 3, y - 3, 7, 7);
                    lastX = x;
                    lastY = y;
                    addArea("circle", x + "," + y + ",5", tip, s, i, v);
                }
            }
            if (type.equals("area") && area.npoints > 1) {
                area.addPoint(area.xpoints[area.npoints - 1], zero);
                Color c = se.color;
                g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), 90));
                g.fillPolygon(area);
            }
        }
    }

    private void drawPie(Graphics2D g, int top, int right)
    {
        // a pie shows one value per series (the first), or the values of a single series
        List names = new ArrayList();
        List values = new ArrayList();
        List colors = new ArrayList();
        if (series.size() == 1) {
            Series se = (Series) series.get(0);
            for (int i = 0; i < se.values.length; i++) {
                names.add(label(i));
                values.add(new Double(se.values[i]));
                colors.add(PALETTE[i % PALETTE.length]);
            }
        } else {
            for (int i = 0; i < series.size(); i++) {
                Series se = (Series) series.get(i);
                names.add(se.name);
                values.add(new Double(se.values.length > 0 ? se.values[0] : Double.NaN));
                colors.add(se.color);
            }
        }
        double total = 0;
        for (int i = 0; i < values.size(); i++) {
            double v = ((Double) values.get(i)).doubleValue();
            if (!Double.isNaN(v) && v > 0) {
                total += v;
            }
        }
        int d = Math.min(right - 20, height - top - 20);
        if (d < 10 || total <= 0) {
            return;
        }
        int x0 = 10 + (right - 10 - d) / 2;
        int y0 = top + (height - top - d) / 2;
        int cx = x0 + d / 2;
        int cy = y0 + d / 2;
        double angle = 90;
        for (int i = 0; i < values.size(); i++) {
            double v = ((Double) values.get(i)).doubleValue();
            if (Double.isNaN(v) || v <= 0) {
                continue;
            }
            double extent = -360.0 * v / total;
            g.setColor((Color) colors.get(i));
            g.fill(new Arc2D.Double(x0, y0, d, d, angle, extent, Arc2D.PIE));
            // the slice as a polygon for the image map
            StringBuffer coords = new StringBuffer(cx + "," + cy);
            int steps = Math.max(2, (int) Math.ceil(-extent / 10));
            for (int k = 0; k <= steps; k++) {
                double a = Math.toRadians(angle + extent * k / steps);
                coords.append(',').append(cx + (int) Math.round(Math.cos(a) * d / 2));
                coords.append(',').append(cy - (int) Math.round(Math.sin(a) * d / 2));
            }
            String tip = names.get(i) + " = " + format(v) + " (" + format(Math.round(1000 * v / total) / 10.0) + "%)";
            addArea("poly", coords.toString(), tip, series.size() == 1 ? 0 : i, series.size() == 1 ? i : 0, v);
            angle += extent;
        }
        g.setColor(Color.WHITE);
        g.drawOval(x0, y0, d, d);
        // the legend draws these names
        labels = names;
        legendColors = colors;
    }

    private List legendColors;

    private int legendWidth(Graphics2D g)
    {
        FontMetrics fm = g.getFontMetrics();
        int w = 0;
        if (type.equals("pie") && series.size() == 1) {
            Series se = (Series) series.get(0);
            for (int i = 0; i < se.values.length; i++) {
                w = Math.max(w, fm.stringWidth(label(i)));
            }
        } else {
            for (int i = 0; i < series.size(); i++) {
                w = Math.max(w, fm.stringWidth(((Series) series.get(i)).name));
            }
        }
        return Math.min(w + 30, width / 3);
    }

    private void drawLegend(Graphics2D g, int x, int top)
    {
        FontMetrics fm = g.getFontMetrics();
        int y = top + 4;
        boolean pieOfOne = type.equals("pie") && series.size() == 1;
        int n = pieOfOne ? labels.size() : series.size();
        for (int i = 0; i < n && y < height - fm.getHeight(); i++) {
            Color c = pieOfOne ? (Color) legendColors.get(i) : ((Series) series.get(i)).color;
            String name = pieOfOne ? (String) labels.get(i) : ((Series) series.get(i)).name;
            g.setColor(c);
            g.fillRect(x, y + 2, 10, 10);
            g.setColor(Color.BLACK);
            g.drawString(name, x + 14, y + fm.getAscent());
            y += fm.getHeight() + 4;
        }
    }

    private void addArea(String shape, String coords, String tip, int s, int i, double v)
    {
        String t = escape(tip);
        areas.append("<area shape=\"").append(shape).append("\" coords=\"").append(coords)
                .append("\" title=\"").append(t).append("\" alt=\"").append(t)
                .append("\" id=\"").append(id).append("-node-").append(s).append('-').append(i).append("\"/>\n");
        if (nodes.length() > 0) {
            nodes.append(',');
        }
        nodes.append("{\"plotindex\":").append(s).append(",\"nodeindex\":").append(i)
                .append(",\"value\":").append(format(v)).append(",\"text\":")
                .append(JSON.valueToTree(tip).toString()).append('}');
    }

    private static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static double niceStep(double raw)
    {
        if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) {
            return 1;
        }
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double r = raw / mag;
        double nice = r <= 1 ? 1 : r <= 2 ? 2 : r <= 5 ? 5 : 10;
        return nice * mag;
    }

    private static String format(double v)
    {
        if (v == Math.rint(v) && Math.abs(v) < 1e15) {
            return String.valueOf((long) v);
        }
        return String.valueOf(Math.round(v * 1000) / 1000.0);
    }
}
