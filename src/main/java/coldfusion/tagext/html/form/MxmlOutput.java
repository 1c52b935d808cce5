package coldfusion.tagext.html.form;

import coldfusion.tagext.html.ajax.AjaxUtils;

import java.io.IOException;

import javax.servlet.jsp.PageContext;

/**
 * Writes a Flash-format form, grid or tree into the page: a container of the requested size that
 * carries the MXML text of the controls (in a script element of type text/xml, id
 * "&lt;id&gt;_mxml") and the flash variables (data-flashvars), for a Flash runtime or a script on
 * the page to build the controls from.
 */
public class MxmlOutput {

    public MxmlOutput() {
    }

    public String compile(PageContext pageContext, MxmlObject mxml) throws IOException {
        String id = mxml.getId() == null ? "cfflash" : mxml.getId();
        StringBuffer sb = new StringBuffer();
        sb.append("<div id=\"").append(encode(id)).append("_flash\" class=\"cfflashform\"");
        String style = size("width", mxml.getWidth()) + size("height", mxml.getHeight());
        if (style.length() > 0) {
            sb.append(" style=\"").append(style).append('"');
        }
        sb.append(" data-flashvars=\"").append(encode(mxml.getFlashVars())).append("\">\n");
        sb.append("<script type=\"text/xml\" id=\"").append(encode(id)).append("_mxml\">\n");
        // the text must not end the script element early
        sb.append(mxml.toString().replaceAll("(?i)</script", "<\\\\/script"));
        sb.append("\n</script>\n</div>\n");
        return sb.toString();
    }

    private static String size(String property, String value) {
        if (value == null || value.trim().length() == 0) {
            return "";
        }
        String v = AjaxUtils.checkValidCSSUnits(value);
        return property + ":" + (v != null ? v : value.trim()) + ";";
    }

    private static String encode(String s) {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
