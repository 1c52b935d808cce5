/*
 * Emits the script and stylesheet imports that named Ajax tags need into the page head. A static
 * registry maps each importable tag name to a helper whose generateImports adds that tag's files.
 * doStartTag applies optional script and CSS source overrides to the request's HtmlAssembler,
 * always imports CFAJAXPROXY, then imports each comma-separated name from the tags attribute and
 * writes the head. The static generateImports is shared with other tags such as AjaxProxyTag, and
 * it records each name on the assembler so that repeat requests do nothing.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.html.form.FormTag;
import coldfusion.tagext.io.ChartTag;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

public class AjaxImportTag extends GenericTag {
    private String tags;
    private String scriptSrc;
    private String cssSrc;
    /**
     * Comma-separated list of the registry's keys, built once in the static block and carried by
     * InvalidTagException; its order follows HashMap iteration and is not fixed.
     */
    private static String VALID_TAGS = "";
    /**
     * Keys are upper case to match the names setTags stores, and values are later cast to
     * AjaxImport; both layout keys share one LayoutTag instance.
     */
    private static HashMap ajaxTags = new HashMap();

    static {
        // register the tags that can be imported
        ajaxTags.put("CFGRID", new AjaxGridHelper());
        ajaxTags.put("CFAJAXPROXY", new AjaxProxyTag());
        ajaxTags.put("CFINPUT-AUTOSUGGEST", new AutosuggestHelper());
        ajaxTags.put("CFINPUT-DATEFIELD", new DateFieldHelper());
        LayoutTag t = new LayoutTag();
        ajaxTags.put("CFLAYOUT-BORDER", t);
        ajaxTags.put("CFLAYOUT-TAB", t);
        ajaxTags.put("CFMENU", new MenuTag());
        ajaxTags.put("CFPOD", new PodTag());
        ajaxTags.put("CFTEXTAREA", new RichTextEditorHelper());
        ajaxTags.put("CFSPRYDATASET-XML", new SpryDataSetTag());
        ajaxTags.put("CFSPRYDATASET-JSON", new SpryDataSetTag());
        ajaxTags.put("CFTOOLTIP", new TooltipTag());
        ajaxTags.put("CFWINDOW", new WindowTag());
        ajaxTags.put("CFFORM",   new FormTag());
        ajaxTags.put("CFCHART",  new ChartTag());
        ajaxTags.put("CFTREE", new AjaxTreeHelper());
        ajaxTags.put("CFDIV", new DivTag());
        ajaxTags.put("CFPROGRESSBAR", new ProgressBarTag());
        // first suppresses the separator before the first key, giving "CFMENU, CFPOD" rather than
        // a leading comma.
        boolean first = true;
        for (Iterator keys = ajaxTags.keySet().iterator(); keys.hasNext();) {
            if (!first) {
                VALID_TAGS += ", ";
            }
            VALID_TAGS += (String) keys.next();
            first = false;
        }
    }

    public AjaxImportTag() {
        super();
    }

    public String getTags() {
        return tags;
    }

    public void setCssSrc(String cssSrc) {
        this.cssSrc = cssSrc;
    }

    public String getCssSrc() {
        return cssSrc;
    }

    public void setScriptSrc(String scriptSrc) {
        this.scriptSrc = scriptSrc;
    }

    public String getScriptSrc() {
        return scriptSrc;
    }

    public void setTags(String tags) {
        // Upper-casing here makes the lookup against the upper-case registry keys case-insensitive
        // for page authors.
        this.tags = tags.toUpperCase().trim();
    }

    /**
     * Process the start tag of this custom tag.
     */
    public int doStartTag() throws JspException {
        onTagStart();
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext,
                false);
        // Imports are generated and the head written only when the assembler has no request
        // container id.
        if (htmlAssembler.getRequestContainerId() == null) {
            if (scriptSrc != null) {

                htmlAssembler.setScriptSrc(scriptSrc);
            }
            if (cssSrc != null) {
                htmlAssembler.setCssSrc(cssSrc);
            }
            // generate the imports no matter what
            generateImports(AjaxProxyTag.IMPORT_TAGNAME, htmlAssembler);
            if (tags != null) {
                StringTokenizer st = new StringTokenizer(tags, ",");
                // Zero tokens arise when the trimmed attribute is empty or only commas, as with ""
                // or ",,". A blank entry between commas, as in "CFGRID, ,CFMENU", instead becomes
                // an empty name, which the registry rejects on a top page.
                if (st.countTokens() == 0) {
                    throw new TagsEmptyException();
                }
                while (st.hasMoreTokens()) {
                    String tagName = st.nextToken().trim();
                    generateImports(tagName, htmlAssembler);
                }
            }
            htmlAssembler.writeHead(out);
        }
        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * Destroy instance data so that the tag can be reused by a pool.
     */
    public void release() {
        tags = null;
        scriptSrc = null;
        cssSrc = null;
        super.release();
    }

    public static void generateImports(String tagName,
            HtmlAssembler htmlAssembler) {
        // The script-source check runs before the imported test, so it happens even for names
        // already handled.
        htmlAssembler.checkIfScriptSrcModified(tagName);
        if (htmlAssembler.isTagImported(tagName)) {
            return;
        }
        // On the top page the helper adds its files and the client is told the tag is imported:
        // "CFGRID" yields ColdFusion.Ajax.importTag('CFGRID');. Elsewhere only a checkImportedTag
        // call is emitted, and unknown names are not rejected.
        if (htmlAssembler.isTopPage()) {
            AjaxImport tag = (AjaxImport) ajaxTags.get(tagName);
            if (tag == null) {
                throw new InvalidTagException(tagName, VALID_TAGS);
            }
            tag.generateImports(tagName, htmlAssembler);
            htmlAssembler.openScriptTag();
            htmlAssembler.appendContent(IMPORT_TAG_FN).appendContent(tagName)
                    .appendContent("'").appendContent(");");
            htmlAssembler.closeScriptTag();
        } else {
            generateCheckImportFn(tagName, htmlAssembler);
        }
        // Marking after either branch makes later calls for the same name on this assembler return
        // early.
        htmlAssembler.markTagImported(tagName);
    }

    public static class TagsEmptyException extends ApplicationException {
    }

    public static class InvalidTagException extends ApplicationException {
        public String tagName;
        public String validTags;

        public InvalidTagException(String tagName, String validTags) {
            this.tagName = tagName;
            this.validTags = validTags;
        }
    }
    private static final String IMPORT_TAG_FN = "ColdFusion.Ajax.importTag('";
    private static final String CHECK_IMPORT_FN = "ColdFusion.Ajax.checkImportedTag('";

    public static void generateCheckImportFn(String tagName,
            HtmlAssembler htmlAssembler) {
        htmlAssembler.openScriptTag();
        htmlAssembler.appendContent(CHECK_IMPORT_FN).appendContent(tagName)
                .appendContent("'").appendContent(");");
        htmlAssembler.closeScriptTag();
    }
}
