/*
 * Body tag that wraps its content in a span with a generated id and attaches a tooltip to that
 * span. doStartTag builds the id, calls setUpTooltip when text or a source URL is given, then
 * opens and writes the span, and the body is included unbuffered. doEndTag closes the span, writes
 * it and releases state. setUpTooltip emits a script that registers a mouseover handler on the
 * span, calling ColdFusion.Tooltip.getToolTip with named parameters. The htmlAssembler field
 * carries the assembler from start tag to end tag, so doEndTag depends on doStartTag having run.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;

public class TooltipTag extends GenericTag implements BodyTag, AjaxImport {

    public static final String IMPORT_TAGNAME = "CFTOOLTIP";
    String tooltip;
    String sourcefortooltip;
    /**
     * These start at the defaults. setUpTooltip also treats -1 as a request for the default.
     */
    int autodismissdelay = DEFAULT_AUTODISMISSDELAY;
    int showdelay = DEFAULT_SHOWDELAY;
    int hidedelay = DEFAULT_HIDEDELAY;
    boolean preventoverlap = true;
    HtmlAssembler htmlAssembler = null;

    private static final int DEFAULT_SHOWDELAY = 200;
    private static final int DEFAULT_HIDEDELAY = 250;
    private static final int DEFAULT_AUTODISMISSDELAY = 5000; // 5sec

    // Prefix of the tooltip span id, followed by HtmlAssembler.getId()
    private static final String TOOLTIPNAME_PREFIX = "cf_tooltip_";
    
    /**
     * Default constructor
     */
    public TooltipTag() {
        super();
    }

    
    /**
     * @param tooltip
     *            The tooltip to set.
     */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    
    /**
     * @param tooltipsource
     *            The sourcefortooltip to set.
     */
    public void setSourcefortooltip(String tooltipsource) {
        sourcefortooltip = tooltipsource;
    }

    
    /**
     * @param autodismissdelay
     *            The autodismissdelay to set.
     */
    public void setAutodismissdelay(int autodismissdelay) {
        this.autodismissdelay = autodismissdelay;
    }

    
    /**
     * @param hidedelay
     *            The hidedelay to set.
     */
    public void setHidedelay(int hidedelay) {
        this.hidedelay = hidedelay;
    }

    
    /**
     * @param preventoverlap
     *            The preventoverlap to set.
     */
    public void setPreventoverlap(boolean preventoverlap) {
        this.preventoverlap = preventoverlap;
    }

    
    /**
     * @param showdelay
     *            The showdelay to set.
     */
    public void setShowdelay(int showdelay) {
        this.showdelay = showdelay;
    }

    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.setAjaxComponent(true);
        htmlAssembler.importStylesheet("/resources/yui/yui.css");
        htmlAssembler.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
        htmlAssembler.importJS("/yui/container/container-min.js");
        htmlAssembler.importJS("/yui/animation/animation-min.js");
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS("/package/cftooltip.js");
    }

    /**
     * @return Returns a int
     * 
     * @throws JspException
     */
    public int doStartTag() throws JspException {
        onTagStart();
        htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
        // If getId returns 3, the span id is "cf_tooltip_3", and the mouseover handler is attached
        // to that same id.
        String name = TOOLTIPNAME_PREFIX + htmlAssembler.getId();

        // With neither text nor source, only a plain span is written and no handler or imports are
        // added.
        if (tooltip != null || sourcefortooltip != null) {
            setUpTooltip( htmlAssembler, name, tooltip, sourcefortooltip, out, hidedelay, showdelay, autodismissdelay, preventoverlap );
        }
        htmlAssembler.openSpanTag( name, null, null );
        htmlAssembler.newLine();

        JspWriter out = pageContext.getOut();
        try {
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        }

        // The body goes straight into the open span. doAfterBody returning SKIP_BODY ends it after
        // a single pass.
        return EVAL_BODY_INCLUDE;
    }

    public static void setUpTooltip(HtmlAssembler htmlAssembler, String id, String tooltip, String tooltipsource,JspWriter out, int hidedelay, int showdelay, int autodismissdelay, boolean preventoverlap) {

        // generate import files for this widget
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);
        htmlAssembler.openScriptTag();

        htmlAssembler.newLine();
        int hidedelayvalue = DEFAULT_HIDEDELAY;
        int showdelayvalue = DEFAULT_SHOWDELAY;
        int autodismissdelayvalue = DEFAULT_AUTODISMISSDELAY;
        boolean preventoverlapvalue = true;

        // Only -1 selects a default: a hidedelay of -1 becomes 250, while 0 stays 0.
        if (hidedelay != -1)
            hidedelayvalue = hidedelay;
        if (showdelay != -1)
            showdelayvalue = showdelay;
        if (autodismissdelay != -1)
            autodismissdelayvalue = autodismissdelay;

        preventoverlapvalue = preventoverlap;

        ArrayList paramsList = new ArrayList();
        ArrayList paramsNamesList = new ArrayList();
        // When a source URL is given it is passed as _cf_url. The tooltip text is then left out,
        // so the source wins when both are set.
        if (tooltipsource != null) {
            paramsList.add(HtmlAssembler.doubleQuote(tooltipsource.toString()));
            paramsNamesList.add("_cf_url");
        }

        // _cf_query is always sent as an empty string.
        paramsList.add(HtmlAssembler.doubleQuote(""));
        paramsNamesList.add("_cf_query");
        paramsList.add(HtmlAssembler.doubleQuote(id));
        paramsNamesList.add("context");
        // The numbers are passed as double-quoted strings, so the default show delay is written as
        // "200".
        paramsList.add(HtmlAssembler.doubleQuote(new Integer(hidedelayvalue).toString()));
        paramsNamesList.add("hidedelay");
        paramsList.add(HtmlAssembler.doubleQuote(new Integer(showdelayvalue).toString()));
        paramsNamesList.add("showdelay");
        paramsList.add(HtmlAssembler.doubleQuote(new Integer(autodismissdelayvalue).toString()));
        paramsNamesList.add("autodismissdelay");
        paramsList.add(HtmlAssembler.doubleQuote(new Boolean(preventoverlapvalue).toString()));
        paramsNamesList.add("preventoverlap");
        if (tooltipsource == null && tooltip != null) {
            // The text is the only value quoted with single quotes.
            paramsList.add(HtmlAssembler.singleQuote(tooltip));
            paramsNamesList.add("text");
        }

        // Every add to one list is paired with an add to the other, so paramsNames[i] names
        // params[i].
        String[] params = (String[]) paramsList.toArray(new String[] {});
        String[] paramsNames = (String[]) paramsNamesList.toArray(new String[] {});

        htmlAssembler.setEvent(id, true, "mouseover", "ColdFusion.Tooltip.getToolTip", paramsNames, params);

        htmlAssembler.closeScriptTag();
        htmlAssembler.writeHead(out);

    }

    /**
     * 
     * @return Returns a int
     * 
     * @throws JspException
     */
    public int doAfterBody() throws JspException {
        return SKIP_BODY;
    }

    /**
     * @return Returns a int
     * 
     * @throws JspException
     */
    public int doEndTag() throws JspException {
        // This closes the span opened in doStartTag through the same assembler kept in the field.
        htmlAssembler.closeSpanTag();
        JspWriter out = pageContext.getOut();
        try {
        htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        }
        finally{
            // The finally block clears the fields even when writing fails. onTagEnd runs only if
            // the write succeeds.
            release();
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        tooltip = null;
        sourcefortooltip = null;
        autodismissdelay = DEFAULT_AUTODISMISSDELAY;
        showdelay = DEFAULT_SHOWDELAY;
        hidedelay = DEFAULT_HIDEDELAY;
        preventoverlap = true;
        htmlAssembler = null;

        super.release();
    }

}
