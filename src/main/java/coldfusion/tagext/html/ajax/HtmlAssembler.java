/*
 * Collects the HTML, inline JavaScript, inline CSS, script imports and stylesheet links that
 * Ajax-enabled tags generate during one request, and writes them out on demand. getInstance keeps
 * a single assembler per FusionContext. Tags append through appendContent, which writes into the
 * current buffer: page HTML by default, the script buffer between openScriptTag and
 * closeScriptTag, or the style buffer between openStyle and closeStyle. writeHtml flushes the page
 * HTML, while writeHead sends pending imports, stylesheet links, inline styles and script toward
 * the page head and moves imports into history so each is emitted once. Stacks of container ids
 * and script roots let nested content push and restore context, and indentation is a tab string
 * that newLine appends.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.HtmlheadTag;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

public class HtmlAssembler {
    /**
     * Public constants for markup, script, CSS and resource-path fragments. The methods below
     * spell equal string literals directly, so changing a value here does not change what this
     * class itself emits.
     */
    public static final char OPEN_TAG = '<';
    public static final char CLOSE_TAG = '>';
    public static final char SLASH = '/';
    public static final char OPEN_BRACE = '{';
    public static final char CLOSE_BRACE = '}';
    public static final char OPEN_SQUARE = '[';
    public static final char CLOSE_SQUARE = ']';
    public static final char OPEN_BRACKET = '(';
    public static final char CLOSE_BRACKET = ')';
    public static final String DOT = ".";
    public static final String HASH = "#";
    public static final String EMPTY_STRING = "";
    public static final String SHOWFUNC = ".show();";
    public static final String RENDERFUNC = ".render();";
    public static final String OPENCALL = "(";
    public static final String ENDCALL = ");";
    public static final String VAR = "var ";
    public static final String PROTOTYPE = ".prototype.";
    public static final String EQUALS = "=";
    public static final char COMMA = ',';
    public static final char COLON = ':';
    public static final String PLUS = " + ";
    public static final String UNDERSCORE = "_";
    public static final String SPACE = " ";
    public static final String HTML_SPACE = "&nbsp;";
    public static final String INIT = "init";
    public static final String NULL = "null";
    public static final String TRUE = "true";
    public static final String FALSE = "false";
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final String OPENSTYLE = "<style>";
    public static final String CLOSESTYLE = "</style>";
    public static final String CSS_COLOR = "color";
    public static final String CSS_BACKGROUND_COLOR = "background-color";
    public static final String CSS_IMPORTANT = "!important";
    public static final String CSS_OVERFLOW_HIDDEN = "overflow:hidden;";
    public static final String FONT_SIZE = "font-size";
    public static final String FONT_FAMILY = "font-family";
    public static final String FONT_WEIGHT = "font-weight";
    public static final String FONT_BOLD = "bold";
    public static final String FONT_STYLE = "font-style";
    public static final String FONT_ITALIC = "italic";
    public static final String TEXT_DECORATION = "text-decoration";
    public static final String UNDERLINE = "underline";
    public static final String CFCONTAINERID = "_cf_containerid";
    public static final String VISIBLE = "visible";
    public static final String HIDDEN = "hidden";
    public static final String AUTO = "auto";
    public static final String SCROLL = "scroll";
    public static final String OVERFLOWPROP = "overflow:";
    public static final String DIV_OPEN = "<div ";
    public static final String DIV_CLOSE = " </div>";
    public static final String SPAN_OPEN = "<span ";
    public static final String SPAN_CLOSE = " </span>";
    public static final String ID = " id=\"";
    public static final String CLASS = " class=\"";
    public static final String DOUBLEQUOTE = "\"";
    public static final String SINGLEQUOTE = "'";
    public static final String JS_ESCAPE = "\\";
    public static final String ANCHOROPEN = "<a ";
    public static final String ANCHORCLOSE = "</a>";
    public static final String HREFINIT = "href=\"";
    public static final String TARGET = "target=\"";
    public static final String IMGTAG = "<img src=\"";
    public static final String CF_PREFIX = "_cf_";
    public static final String GET_TOOLTIP = "ColdFusion.Tooltip.getToolTip";
    public static final String FUNC_REPLACEHTML = "ColdFusion.Ajax.replaceHTML(";
    public static final String IMPORTED_JS_PUSH = "ColdFusion.importedJSPaths.push(";
    public static final String JAVSCRIPTCOLON = "javascript:";
    public static final String CF_NAVIGATE_FUNC = "ColdFusion.navigate(";
    public static final String REQUEST_AJAXCALL = "_cf_ajaxcall";
    public static final String EVENT_MOUSEOVER = "mouseover";
    /**
     * Relative resource paths, each starting with a slash so it joins directly onto a root such as
     * importPath plus /ajax, the way importJS and writeHead join the paths they are given.
     */
    public static final String YAHOO_DOM_EVENT_MIN_JS = "/yui/yahoo-dom-event/yahoo-dom-event.js";
    public static final String CONTAINER_MIN_JS = "/yui/container/container-min.js";
    public static final String CONTAINER_MIN_CORE_JS = "/yui/container/container_core-min.js";
    public static final String ANIMATION_MIN_JS = "/yui/animation/animation-min.js";
    public static final String MENU_MIN_JS = "/yui/menu/menu-min.js";
    public static final String DRAGDROP_MIN_JS = "/yui/dragdrop/dragdrop-min.js";
    public static final String TREEVIEW_MIN_JS = "/yui/treeview/treeview-min.js";
    public static final String LOGGER_MIN_JS = "/yui/logger/logger-min.js";
    public static final String DUMP_JS = "/dump/dump.js";
    public static final String LOGGER_CSS = "/yui/logger/assets/logger.css";
    public static final String CF_CSS = "/resources/cf/cf.css";
    public static final String YUI_CSS = "/resources/yui/yui.css";
    public static final String EXT_ALL_CSS = "/resources/ext/css/ext-all.css";
    public static final String CFAJAX_JS = "/package/cfajax.js";
    public static final String CFTOOLTIP_JS = "/package/cftooltip.js";
    public static final String CFMENU_JS = "/package/cfmenu.js";
    public static final String CFLAYOUT_JS = "/package/cflayout.js";
    public static final String CFWINDOW_JS = "/package/cfwindow.js";
    public static final String CFTREE_JS = "/package/cftree.js";
    public static final String CFRICHTEXTEDITOR_JS = "/package/cfrichtexteditor.js";
    public static final String FCKEDITOR_JS = "/FCKeditor/fckeditor.js";
    public static final String EXT_YUI_ADAPTER_JS = "/ext/adapter/yui/ext-yui-adapter.js";
    public static final String EXT_CORE_JS = "/ext/ext-core.js";
    public static final String EXT_DATA_JS = "/ext/package/data/data.js";
    public static final String EXT_TAB_MIN_JS = "/ext/package/tabs/tabs.js";
    public static final String EXT_UTIL_MIN_JS = "/ext/package/util.js";
    public static final String EXT_DRAGDROP_MIN_JS = "/ext/package/dragdrop/dragdrop.js";
    public static final String EXT_RESIZABLE_MIN_JS = "/ext/package/resizable.js";
    public static final String EXT_STATE_MIN_JS = "/ext/build/state/State-min.js";
    public static final String EXT_WIDGETCORE_MIN_JS = "/ext/package/widget-core.js";
    public static final String EXT_DIALOGS_MIN_JS = "/ext/package/dialog/dialogs.js";
    public static final String EXT_SPLITBAR_MIN_JS = "/ext/package/splitbar.js";
    public static final String EXT_LAYOUT_MIN_JS = "/ext/package/layout/layout.js";
    public static final String EXT_FORM_MIN_JS = "/ext/package/form/form.js";
    public static final String EXT_BUTTON_MIN_JS = "/ext/package/button/button.js";
    public static final String EXT_TOOLBAR_MIN_JS = "/ext/package/toolbar/toolbar.js";
    public static final String EXT_DATE_MIN_JS = "/ext/package/date.js";
    public static final String EXT_DATEPICKER_MIN_JS = "/ext/package/datepicker/datepicker.js";
    public static final String EXT_MENU_BUTTON_JS = "/ext/source/widgets/MenuButton.js";
    public static final String EXT_VIEW_JS = "/ext/source/widgets/View.js";
    public static final String PIXEL = "px";
    public static final String CSS_HEIGHT = "height:";
    public static final String CSS_WIDTH = "width:";
    public static final String OPEN_CF_APPLY_STYLES = "ColdFusion.DOM.applyStyles(";
    private static final String IMPORTS_PREFIX = "<script type=\"text/javascript\" src=\"";
    private static final String IMPORTS_PATH = "/CFIDE/scripts";
    private static final String IMPORTS_AJAX_PATH = "/ajax";
    private static final String IMPORTS_SUFFIX = "\"></script>";
    public static final String FUNCTION_OPEN = "function(";
    private static final String FUNCTION = "function ";
    private static final String FUNCTION_CLOSE = "};";
    private static final String OPEN_SCRIPT = "<script type=\"text/javascript\">";
    private static final String CLOSE_SCRIPT = "</script>";
    private static final String LINK_STYLESHEET = "<link rel=\"stylesheet\" type=\"text/css\" href=\"";
    private static final String CLOSE_LINK_STYLESHEET = " />";
    public static final String STYLE = " style=\"";
    public static final char NEWLINE = '\n';
    private static final char TAB = '\t';
    public static final char SEMICOLON = ';';
    private static final String CF_REGISTER_ONLOAD = "ColdFusion.Event.registerOnLoad(";
    private static final String YAHOO_ADD_EVENT = "YAHOO.util.Event.addListener(";
    private static final String CONTAINERID = "_cf_containerId:";
    public static final String PATH_LOADING_GIF = "/resources/cf/images/loading.gif";
    /**
     * Static, so setWhiteSpaceEnabled affects every assembler in the JVM; when false, newLine
     * emits neither line breaks nor indentation.
     */
    private static boolean whiteSpaceEnabled = true;
    /**
     * Tab string appended after each line break; incrementIndent adds one tab and decrementIndent
     * removes one, never going below empty.
     */
    private StringBuffer currentIndentSpace;
    private StringBuffer htmlcontent = new StringBuffer();
    private StringBuffer jscontent = new StringBuffer();
    private StringBuffer styleBuffer = new StringBuffer();
    /**
     * Current append target: htmlcontent normally, jscontent while a script tag is open,
     * styleBuffer while a style block is open. Every appendContent overload writes here.
     */
    private StringBuffer outputBuffer;
    /**
     * Global configuration script, built on the first import of cfajax.js and written by
     * writeHead, which then sets it back to null and marks configScriptWritten.
     */
    private StringBuffer configContent = null;
    private String cssSrc = null;
    /**
     * Stylesheet paths waiting to be linked by the next writeHead; stylesheetsHistory holds those
     * already linked, and importStylesheet skips any path found in either list.
     */
    private ArrayList stylesheets = new ArrayList();
    private ArrayList stylesheetsHistory = new ArrayList();
    private boolean debugProcessed = false;
    private boolean messagesImported = false;
    /**
     * Full script URLs waiting to be written as script tags; importsHistory holds those already
     * written, and importJS checks both lists so it queues a URL at most once.
     */
    private ArrayList imports = new ArrayList();
    private ArrayList importsHistory = new ArrayList();
    /**
     * Current script root, such as the context path plus /CFIDE/scripts; setScriptSrc pushes the
     * previous value onto scriptSrcStack before replacing it.
     */
    private String importPath;
    private ArrayList importedTags = new ArrayList();
    private boolean isScriptSrcSet;
    private boolean configScriptWritten = false;
    /**
     * Nesting depth of openScriptTag calls; only the outermost open and close write the script
     * element tags themselves.
     */
    private int scriptCounter = 0;
    /**
     * Starting tab count for setIndentSpace; it is zero, so the indent string begins empty.
     */
    private int indent = 0;
    private boolean isSpryInitGenerated;
    public static final String PAGECONTEXT_HTML_ASSEMBLER = "_cf_htmlassembler";
    private static final String CFLOADING_TEXTHTML = "_cf_loadingtexthtml";
    private static final String CFCONTEXTPATH = "_cf_contextpath";
    private static final String CFAJAXSCRIPTSRC = "_cf_ajaxscriptsrc";
    private static final String CFJSONPREFIX = "_cf_jsonprefix";
    public static final String CFCLIENTID = "_cf_clientid";
    private static CFLocaleMgr cfLocaleMgr;
    private Locale locale;
    private static final String CFDEBUG = "cfdebug";
    private static final String LOGGER_DEBUG_STYLE = ".yui-log .debug {background-color:brown}";
    private static final String EXTDEFJS = "<script type=\"text/javascript\">if(!window.Ext){ Ext = {};}if(!Ext.util){Ext.util = {};}</script>";
    /**
     * Counter that getId increments; seeded with the construction time in milliseconds unless
     * setId replaces it.
     */
    private long randomId;
    private String contextPath;
    private PageContext pageContext;
    private String jsonPrefix;
    private String clientId;
    private boolean isAjaxComponent;
    /**
     * True unless the request carried a _cf_containerid in URL or FORM scope, meaning the output
     * is loaded into an existing container; importJS does nothing when this is false.
     */
    private boolean topPage;
    /**
     * Container ids, oldest first: the request's own id, if any, sits at the bottom and
     * setContainerId pushes nested ones on top.
     */
    private LinkedList containerIdStack;
    private LinkedList scriptSrcStack;
    /**
     * Script root used by the latest importJS call that did not ignore the script root;
     * checkIfScriptSrcModified compares it with importPath.
     */
    private String usedScriptSrc;
    
    /**
     * Points output at htmlcontent, then sets importPath twice: first to the context path plus
     * /CFIDE/scripts, then to the runtime's configured form script root. When that second value is
     * non-empty, the first root stays on scriptSrcStack, so a later resetScriptSrc can return to
     * it.
     */
    private HtmlAssembler(final PageContext ctx) {
        this.outputBuffer = this.htmlcontent;
        this.isAjaxComponent = false;
        this.isSpryInitGenerated = false;
        this.topPage = true;
        this.containerIdStack = new LinkedList();
        this.scriptSrcStack = new LinkedList();
        this.pageContext = ctx;
        this.contextPath = ((HttpServletRequest)ctx.getRequest()).getContextPath();
        String scriptSrc = this.contextPath + "/CFIDE/scripts";
        this.setScriptSrc(scriptSrc);
        scriptSrc = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
        this.setScriptSrc(scriptSrc);
        // Cleared after the two default calls above, so isScriptSrcSet reports true only after a
        // later setScriptSrc call.
        this.isScriptSrcSet = false;
        this.setIndentSpace();
        final FusionContext fc = ((NeoPageContext)ctx).getFusionContext();
        final Map urlScope = (Map)fc.hiddenScope.get("URL");
        final Map formScope = (Map)fc.hiddenScope.get("FORM");
        // The URL scope value wins; FORM scope is only consulted when the URL has no container id.
        String containerId = (String)urlScope.get("_cf_containerid");
        if (formScope != null && containerId == null) {
            containerId = (String)formScope.get("_cf_containerid");
        }
        this.jsonPrefix = ((fc.getSecureJSONPrefix() == null) ? "" : fc.getSecureJSONPrefix());
        this.clientId = AjaxUtils.constructClientId(fc);
        // A container id means the output goes into an existing container, so it becomes the
        // bottom of the stack and the page is no longer top level.
        if (containerId != null) {
            this.containerIdStack.add(containerId);
            this.topPage = false;
        }
        this.randomId = System.currentTimeMillis();
        // Locale for the message bundle: the response locale when one has been set for this page,
        // otherwise the request's preferred locale.
        final boolean isResponseLocaleSet = HtmlAssembler.cfLocaleMgr.isResponseLocaleSet(this.pageContext);
        if (isResponseLocaleSet) {
            final HttpServletResponse response = (HttpServletResponse)this.pageContext.getResponse();
            this.locale = response.getLocale();
        }
        else {
            final HttpServletRequest request = (HttpServletRequest)this.pageContext.getRequest();
            this.locale = request.getLocale();
        }
    }
    
    /**
     * Returns the assembler stored on the request's FusionContext, creating and storing it on
     * first use, so all tags in one request share buffers and import history. The static locale
     * manager is fetched before construction because the constructor uses it. The ajax flag can
     * only be switched from false to true here, never back.
     */
    public static HtmlAssembler getInstance(final PageContext ctx, boolean isAjaxComponent) {
        final FusionContext fusCtx = ((NeoPageContext)ctx).getFusionContext();
        HtmlAssembler instance = fusCtx.getHtmlAssembler();
        if (instance == null) {
            HtmlAssembler.cfLocaleMgr = CFLocaleMgr.getMgr();
            instance = new HtmlAssembler(ctx);
            fusCtx.setHtmlAssembler(instance);
        }
        if (isAjaxComponent && !instance.isAjaxComponent) {
            instance.setAjaxComponent(isAjaxComponent);
        }
        return instance;
    }
    
    /**
     * An empty string is ignored entirely, leaving importPath and the stack untouched; one
     * trailing slash is dropped, so '/app/scripts/' becomes '/app/scripts'. Each accepted call
     * pushes the old non-null importPath, so a matching resetScriptSrc is needed to restore it.
     */
    public void setScriptSrc(final String scriptSrc) {
        String tempScriptSrc = scriptSrc;
        if (tempScriptSrc != null) {
            if (tempScriptSrc.length() == 0) {
                return;
            }
            if (tempScriptSrc.endsWith("/")) {
                tempScriptSrc = tempScriptSrc.substring(0, tempScriptSrc.length() - 1);
            }
        }
        if (this.importPath != null) {
            this.scriptSrcStack.add(this.importPath);
        }
        this.importPath = tempScriptSrc;
        this.isScriptSrcSet = true;
    }
    
    /**
     * Pops the most recently saved root back into importPath; getLast throws
     * NoSuchElementException on an empty stack, so each call needs an earlier setScriptSrc that
     * saved a value. isScriptSrcSet stays true.
     */
    public void resetScriptSrc() {
        this.importPath = (String)this.scriptSrcStack.getLast();
        this.scriptSrcStack.removeLast();
    }
    
    public boolean isScriptSrcSet() {
        return this.isScriptSrcSet;
    }
    
    /**
     * Example: importPath '/app/CFIDE/scripts' gives '/app/CFIDE/scripts/ajax'.
     */
    public String getImportAjaxPath() {
        return this.importPath + "/ajax";
    }
    
    /**
     * Names are kept in a list, so marking a tag twice stores it twice; isTagImported only checks
     * membership.
     */
    public void markTagImported(final String tagName) {
        this.importedTags.add(tagName);
    }
    
    public boolean isTagImported(final String tagName) {
        return this.importedTags.contains(tagName);
    }
    
    /**
     * Trims the value and drops one trailing slash. Once set, writeHead links queued stylesheets
     * under this root instead of importPath plus /ajax, except the logger stylesheet. A null
     * argument throws NullPointerException on trim.
     */
    public void setCssSrc(String newCssSrc) {
        newCssSrc = newCssSrc.trim();
        if (newCssSrc.endsWith("/")) {
            newCssSrc = newCssSrc.substring(0, newCssSrc.length() - 1);
        }
        this.cssSrc = newCssSrc;
    }
    
    public void setAjaxComponent(final boolean isAjaxComponent) {
        this.isAjaxComponent = isAjaxComponent;
    }
    
    /**
     * Innermost container, taken from the top of the stack; null when no container is active.
     */
    public String getContainerId() {
        if (this.containerIdStack.isEmpty()) {
            return null;
        }
        return (String)this.containerIdStack.getLast();
    }
    
    /**
     * The container that the request itself targets, which is the bottom entry; null on a
     * top-level page even if setContainerId has pushed ids since.
     */
    public String getRequestContainerId() {
        if (this.topPage) {
            return null;
        }
        return (String)this.containerIdStack.getFirst();
    }
    
    public void setContainerId(final String containerId) {
        this.containerIdStack.addLast(containerId);
    }
    
    /**
     * Pops the innermost id; on an empty stack it does nothing.
     */
    public void resetContainerId() {
        if (!this.containerIdStack.isEmpty()) {
            this.containerIdStack.removeLast();
        }
    }
    
    public boolean isTopPage() {
        return this.topPage;
    }
    
    public String getContextPath() {
        return this.contextPath;
    }
    
    /**
     * Increments under the instance lock so concurrent callers get distinct values; with a seed of
     * 1000 the first two calls return '1001' and '1002'.
     */
    public String getId() {
        synchronized (this) {
            return new Long(++this.randomId).toString();
        }
    }
    
    public void setId(final long initVal) {
        this.randomId = initVal;
    }
    
    public static boolean isEnableWhiteSpace() {
        return HtmlAssembler.whiteSpaceEnabled;
    }
    
    public static void setWhiteSpaceEnabled(final boolean enableWhiteSpace) {
        HtmlAssembler.whiteSpaceEnabled = enableWhiteSpace;
    }
    
    public void incrementIndent() {
        this.currentIndentSpace.append('\t');
    }
    
    /**
     * The string holds only tabs, so deleting the first character removes one indent level.
     */
    public void decrementIndent() {
        if (this.currentIndentSpace.length() > 0) {
            this.currentIndentSpace.deleteCharAt(0);
        }
    }
    
    /**
     * Appends a line break and the current tab string to the active buffer, so an indent change
     * made by incrementIndent takes effect on the next line, not the current one.
     */
    public void newLine() {
        if (HtmlAssembler.whiteSpaceEnabled) {
            this.appendContent('\n');
            this.appendContent(this.currentIndentSpace);
        }
    }
    
    /**
     * Builds indent tabs onto currentIndentSpace, creating it when null; called from the
     * constructor, where indent is zero, so it only creates the empty buffer.
     */
    private void setIndentSpace() {
        int tempIndentCount = this.indent;
        final StringBuffer buf = new StringBuffer();
        while (tempIndentCount > 0) {
            --tempIndentCount;
            buf.append('\t');
        }
        if (this.currentIndentSpace == null) {
            this.currentIndentSpace = new StringBuffer();
        }
        this.currentIndentSpace.append(buf.toString());
    }
    
    public void openDivTag(final String id, final String classname, final String style) {
        this.openDivTag(id, classname, style, null);
    }
    
    /**
     * Writes '<div', then id, class and style attributes when non-null, then extra attributes and
     * '>', and indents what follows. A non-empty style lacking a final semicolon gets one, so
     * 'color:red' becomes 'color:red;'. Attribute values are inserted without escaping.
     */
    public void openDivTag(final String id, final String classname, String style, final Map additionalAttributes) {
        this.appendContent("<div ");
        if (id != null) {
            this.appendContent(" id=\"").appendContent(id).appendContent("\"");
        }
        if (classname != null) {
            this.appendContent(" class=\"").appendContent(classname).appendContent("\"");
        }
        if (style != null) {
            if (style.length() - 1 >= 0 && style.charAt(style.length() - 1) != ';') {
                style += ';';
            }
            this.appendContent(" style=\"").appendContent(style).appendContent("\"");
        }
        if (additionalAttributes != null) {
            final Iterator it = additionalAttributes.keySet().iterator();
            while (it.hasNext()) {
                final String key = (String)it.next();
                // Boolean values are written bare, as in disabled=true; any other value is cast to
                // String and double-quoted, so a value that is neither String nor Boolean throws
                // ClassCastException. Attribute order follows the map's key iteration.
                this.appendContent(" ").appendContent(key).appendContent("=");
                if (additionalAttributes.get(key) instanceof Boolean) {
                    this.appendContent(additionalAttributes.get(key).toString());
                }
                else {
                    this.appendContent(doubleQuote((String)additionalAttributes.get(key)));
                }
            }
        }
        this.appendContent('>');
        this.incrementIndent();
        this.newLine();
    }
    
    /**
     * Decrements before the line break so the closing tag lines up with its opening tag rather
     * than with the contents.
     */
    public void closeDivTag() {
        this.decrementIndent();
        this.newLine();
        this.appendContent(" </div>");
    }
    
    public void openSpanTag(final String id, final String classname, final String style) {
        this.openSpanTag(id, classname, style, null);
    }
    
    /**
     * Same attribute rules as openDivTag, producing a span element; closeSpanTag undoes the indent
     * added here.
     */
    public void openSpanTag(final String id, final String classname, String style, final Map additionalAttributes) {
        this.appendContent("<span ");
        if (id != null) {
            this.appendContent(" id=\"").appendContent(id).appendContent("\"");
        }
        if (classname != null) {
            this.appendContent(" class=\"").appendContent(classname).appendContent("\"");
        }
        if (style != null) {
            if (style.length() - 1 >= 0 && style.charAt(style.length() - 1) != ';') {
                style += ';';
            }
            this.appendContent(" style=\"").appendContent(style).appendContent("\"");
        }
        if (additionalAttributes != null) {
            final Iterator it = additionalAttributes.keySet().iterator();
            while (it.hasNext()) {
                final String key = (String)it.next();
                this.appendContent(" ").appendContent(key).appendContent("=");
                if (additionalAttributes.get(key) instanceof Boolean) {
                    this.appendContent(additionalAttributes.get(key).toString());
                }
                else {
                    this.appendContent(doubleQuote((String)additionalAttributes.get(key)));
                }
            }
        }
        this.appendContent('>');
        this.incrementIndent();
        this.newLine();
    }
    
    public void closeSpanTag() {
        this.decrementIndent();
        this.newLine();
        this.appendContent(" </span>");
    }
    
    public void importJS(final String src) {
        this.importJS(src, this.importPath, true);
    }
    
    /**
     * Stores only the relative path; writeHead later joins it to cssSrc or importPath plus /ajax.
     */
    public void importStylesheet(final String src) {
        if (!this.stylesheets.contains(src) && !this.stylesheetsHistory.contains(src)) {
            this.stylesheets.add(src);
        }
    }
    
    /**
     * Throws once an import has used a script root that differs, ignoring case, from the current
     * importPath, so Ajax tags on a page must share one root; tags named CFFORM are exempt.
     */
    public void checkIfScriptSrcModified(final String tagName) {
        if (this.usedScriptSrc != null && !this.usedScriptSrc.equalsIgnoreCase(this.importPath) && !tagName.equalsIgnoreCase("CFFORM")) {
            throw new InvalidAjaxTagUsageException(this);
        }
    }
    
    public void importJS(String src, final String scriptSrc, final boolean ajaxImport) {
        this.importJS(src, scriptSrc, ajaxImport, false);
    }
    
    /**
     * Resolves src into a full URL and queues it once. Example: with importPath
     * '/app/CFIDE/scripts', '/package/cfajax.js' becomes
     * '/app/CFIDE/scripts/ajax/package/cfajax.js' when ajaxImport is true,
     * '/app/CFIDE/scripts/package/cfajax.js' when it is false, and the context path plus src when
     * ignoreScriptSrc is also set.
     */
    public void importJS(String src, final String scriptSrc, final boolean ajaxImport, final boolean ignoreScriptSrc) {
        // Content loaded into an existing container imports nothing; only a top-level page queues
        // scripts.
        if (!this.isTopPage()) {
            return;
        }
        String scriptPath = scriptSrc;
        // A null scriptSrc falls back to the current importPath.
        if (scriptPath == null) {
            scriptPath = this.importPath;
        }
        if (ajaxImport) {
            src = scriptPath + "/ajax" + src;
        }
        else if (!ignoreScriptSrc) {
            src = scriptPath + src;
        }
        else {
            src = this.contextPath + src;
        }
        if (!this.imports.contains(src) && !this.importsHistory.contains(src)) {
            // Declares the JavaScript globals read by the Ajax runtime: loading image HTML,
            // context path, Ajax script root, JSON prefix and, when known, client id. The image
            // path uses importPath even if a different scriptSrc was passed. Values go through
            // doubleQuote or singleQuote, and only singleQuote escapes.
            if (!this.configScriptWritten && src.endsWith("/package/cfajax.js")) {
                this.configContent = new StringBuffer();
                this.configContent.append("<script type=\"text/javascript\">");
                final StringBuffer htmlText = new StringBuffer();
                htmlText.append("<img alt=' ' src=").append("'").append(this.importPath).append("/ajax").append("/resources/cf/images/loading.gif").append("'").append("/>");
                this.configContent.append("_cf_loadingtexthtml").append("=").append(doubleQuote(htmlText.toString())).append(';');
                this.configContent.append('\n');
                this.configContent.append("_cf_contextpath").append("=").append(doubleQuote(this.contextPath)).append(';');
                this.configContent.append('\n');
                this.configContent.append("_cf_ajaxscriptsrc").append("=").append(doubleQuote(this.importPath + "/ajax")).append(';');
                this.configContent.append('\n');
                this.configContent.append("_cf_jsonprefix").append("=");
                singleQuote(this.jsonPrefix, false, this.configContent);
                this.configContent.append(';');
                this.configContent.append('\n');
                if (this.clientId != null) {
                    this.configContent.append("_cf_clientid").append("=");
                    singleQuote(this.clientId, false, this.configContent);
                    this.configContent.append(';');
                }
                this.configContent.append("</script>");
            }
            // The message bundle script for the chosen locale is imported at most once per
            // assembler.
            if (!this.messagesImported && src.endsWith("/package/cfajax.js")) {
                AjaxRBFileMap.importResourceBundleJS(this.locale, this);
                this.messagesImported = true;
            }
            this.imports.add(src);
            // Imports rooted at the context path do not count toward the script-root consistency
            // check.
            if (!ignoreScriptSrc) {
                this.usedScriptSrc = scriptPath;
            }
        }
    }
    
    public String getClientId() {
        return this.clientId;
    }
    
    /**
     * Redirects output to jscontent; the opening script tag is written only when the depth goes
     * from 0 to 1, so nested callers share one script element.
     */
    public void openScriptTag() {
        ++this.scriptCounter;
        this.outputBuffer = this.jscontent;
        if (this.scriptCounter == 1) {
            this.newLine();
            this.appendContent("<script type=\"text/javascript\">");
            this.incrementIndent();
            this.newLine();
        }
    }
    
    /**
     * Writes the closing tag only at the outermost level; output returns to htmlcontent once the
     * depth drops to zero or below, so an extra close does not leave output stuck in jscontent.
     */
    public void closeScriptTag() {
        if (this.scriptCounter == 1) {
            this.decrementIndent();
            this.newLine();
            this.appendContent("</script>");
            this.newLine();
        }
        --this.scriptCounter;
        if (this.scriptCounter <= 0) {
            this.outputBuffer = this.htmlcontent;
        }
    }
    
    /**
     * Emits either 'name=function(' for object syntax or a declaration on a new line, then
     * parameters, the brace and an indent, and returns the name for later calls. The name is _cf_,
     * tagName, underscore and functionName, plus underscore and a fresh getId value when randomize
     * is set, such as _cf_tree_load_1001. Pair with closeFunction.
     */
    public String openFunction(final String tagName, final String functionName, final boolean randomize, final boolean objectSyntax, final String[] parameters) {
        final StringBuffer funcName = new StringBuffer();
        funcName.append("_cf_").append(tagName).append("_").append(functionName);
        if (randomize) {
            funcName.append("_").append(this.getId());
        }
        if (objectSyntax) {
            this.appendContent(funcName).appendContent("=").appendContent("function(");
        }
        else {
            this.newLine();
            this.appendContent("function ").appendContent(funcName).appendContent('(');
        }
        if (parameters != null) {
            // Every parameter but the last gets a leading space and trailing comma, so
            // ['a','b','c'] produces '( a, b,c)' while a single parameter produces '(a)'.
            for (int i = 0; i < parameters.length; ++i) {
                if (i < parameters.length - 1) {
                    this.appendContent(" ");
                }
                this.appendContent(parameters[i]);
                if (i < parameters.length - 1) {
                    this.appendContent(",");
                }
            }
        }
        this.appendContent(")");
        this.newLine();
        this.appendContent("{");
        this.incrementIndent();
        this.newLine();
        return funcName.toString();
    }
    
    /**
     * Same output as the other overload, but functionName is used as given, with no prefix or
     * random suffix.
     */
    public String openFunction(final String functionName, final boolean objectSyntax, final String[] parameters) {
        if (objectSyntax) {
            this.appendContent(functionName).appendContent("=").appendContent("function(");
        }
        else {
            this.newLine();
            this.appendContent("function ").appendContent(functionName).appendContent('(');
        }
        if (parameters != null) {
            for (int i = 0; i < parameters.length; ++i) {
                if (i < parameters.length - 1) {
                    this.appendContent(" ");
                }
                this.appendContent(parameters[i]);
                if (i < parameters.length - 1) {
                    this.appendContent(",");
                }
            }
        }
        this.appendContent(")");
        this.newLine();
        this.appendContent("{");
        this.incrementIndent();
        this.newLine();
        return functionName.toString();
    }
    
    /**
     * The '};' ending also terminates the assignment produced with object syntax.
     */
    public void closeFunction() {
        this.decrementIndent();
        this.newLine();
        this.appendContent("};");
    }
    
    public void setEventOnLoad(final String functionName) {
        this.setEventOnLoad(functionName, false);
    }
    
    /**
     * Emits a registerOnLoad call with no preceding line break. With request container 'c1' and
     * isUserFn true the result is
     * ColdFusion.Event.registerOnLoad(fn,{_cf_containerId:'c1'},false,true); with no container it
     * is registerOnLoad(fn,null,false,true); without isUserFn only the function and any container
     * argument appear.
     */
    public void setEventOnLoad(final String functionName, final boolean isUserFn) {
        this.appendContent("ColdFusion.Event.registerOnLoad(").appendContent(functionName);
        final String containerId = this.getRequestContainerId();
        if (containerId != null) {
            this.appendContent(',');
            this.appendContent('{').appendContent("_cf_containerId:");
            // the container id comes from the request, so quotes in it are escaped
            this.appendContent(containerId, true);
            this.appendContent('}');
        }
        if (isUserFn) {
            if (containerId == null) {
                this.appendContent(',').appendContent("null");
            }
            this.appendContent(',').appendContent("false");
            this.appendContent(',').appendContent("true");
        }
        this.appendContent(");");
    }
    
    /**
     * Emits a YAHOO.util.Event.addListener call; target is quoted only when isTargetId is true,
     * otherwise it is written as a JavaScript expression. functionName and params are inserted
     * raw.
     */
    public void setEvent(final String target, final boolean isTargetId, final String event, final String functionName, final String params) {
        this.newLine();
        this.appendContent("YAHOO.util.Event.addListener(");
        if (isTargetId) {
            this.appendContent("\"");
        }
        this.appendContent(target);
        if (isTargetId) {
            this.appendContent("\"");
        }
        this.appendContent(',').appendContent("\"").appendContent(event).appendContent("\"")
                .appendContent(',').appendContent(functionName);
        if (params != null) {
            this.appendContent(',').appendContent(params);
        }
        this.appendContent(");");
    }
    
    /**
     * Builds an object literal from parallel arrays, quoting names but not values, so names
     * ['id','n'] with values ['this.id','2'] give {"id":this.id,"n":2}. The loop runs over params,
     * so paramNames must be at least as long.
     */
    public void setEvent(final String target, final boolean isTargetId, final String event, final String functionName, final String[] paramNames, final String[] params) {
        final StringBuffer paramBuf = new StringBuffer();
        if (params != null && paramNames != null) {
            paramBuf.append('{');
            for (int i = 0; i < params.length; ++i) {
                if (i != 0) {
                    paramBuf.append(',');
                }
                paramBuf.append(doubleQuote(paramNames[i]));
                paramBuf.append(':');
                paramBuf.append(params[i]);
            }
            paramBuf.append('}');
        }
        this.setEvent(target, isTargetId, event, functionName, paramBuf.toString());
    }
    
    /**
     * name is double-quoted without escaping and functionName is inserted raw.
     */
    public void setEventOnAvailable(final String name, final String functionName) {
        this.newLine();
        this.appendContent("YAHOO.util.Event.onAvailable(\"").appendContent(name).appendContent("\",")
                .appendContent(functionName).appendContent(")").appendContent(";");
    }
    
    public void setAnchorTag(final String href, final String display, final String target, String style) {
        this.setAnchorTag(href, display, target, style, null);
    }
    
    /**
     * href, target and class are inserted without escaping; style is trimmed and gets a final
     * semicolon when non-empty and lacking one. display goes between the tags as raw HTML.
     */
    public void setAnchorTag(final String href, final String display, final String target, String style, final String cssclass) {
        this.appendContent("<a ");
        if (href != null) {
            this.appendContent("href=\"").appendContent(href).appendContent("\"");
        }
        if (target != null) {
            this.appendContent(" ").appendContent("target=\"").appendContent(target).appendContent("\"");
        }
        if (cssclass != null) {
            this.appendContent(" ").appendContent(" class=\"").appendContent(cssclass).appendContent("\"");
        }
        if (style != null) {
            style = style.trim();
            if (style.length() - 1 >= 0 && style.charAt(style.length() - 1) != ';') {
                style += ';';
            }
            this.appendContent(" ").appendContent(" style=\"").appendContent(style).appendContent("\"");
        }
        this.appendContent('>');
        this.appendContent(display).appendContent("</a>");
    }
    
    public HtmlAssembler appendContent(final StringBuffer buf) {
        this.outputBuffer.append(buf);
        return this;
    }
    
    public HtmlAssembler appendContent(final String buf) {
        this.outputBuffer.append(buf);
        return this;
    }
    
    /**
     * With singleQuote true the text is escaped and wrapped by singleQuote into a JavaScript
     * string literal; otherwise it is appended unchanged.
     */
    public HtmlAssembler appendContent(final String buf, final boolean singleQuote) {
        if (singleQuote) {
            singleQuote(buf, false, this.outputBuffer);
        }
        else {
            this.appendContent(buf);
        }
        return this;
    }
    
    public HtmlAssembler appendContent(final char buf) {
        this.outputBuffer.append(buf);
        return this;
    }
    
    public HtmlAssembler appendContent(final boolean b) {
        this.outputBuffer.append(b);
        return this;
    }
    
    public HtmlAssembler appendContent(final int i) {
        this.outputBuffer.append(i);
        return this;
    }
    
    /**
     * Writes a self-closing img tag with src unescaped into the active buffer.
     */
    public void imageTag(final String src) {
        final StringBuffer temp = new StringBuffer();
        temp.append("<img src=\"").append(src).append("\"").append("/").append('>');
        this.appendContent(temp);
    }
    
    public void openStyle() {
        this.openStyle(null);
    }
    
    /**
     * Switches output to styleBuffer before the line break, so the break and the opening style tag
     * both land in the style buffer; optional content follows on the same line.
     */
    public void openStyle(final String stylecontent) {
        this.outputBuffer = this.styleBuffer;
        this.newLine();
        this.outputBuffer.append("<style>");
        this.incrementIndent();
        if (stylecontent != null) {
            this.outputBuffer.append(stylecontent);
        }
    }
    
    /**
     * Returns output to htmlcontent, not to whichever buffer was active before openStyle.
     */
    public void closeStyle() {
        this.decrementIndent();
        this.newLine();
        this.outputBuffer.append("</style>");
        this.outputBuffer = this.htmlcontent;
    }
    
    /**
     * Writes and then empties the page HTML buffer, so each call emits only what was appended
     * since the previous one; script and style buffers are left for writeHead.
     */
    public void writeHtml(final JspWriter out) throws IOException {
        if (out instanceof CFOutput) {
            ((CFOutput)out).cfoutput(true);
        }
        out.write(this.htmlcontent.toString());
        if (out instanceof CFOutput) {
            ((CFOutput)out).cfoutput(false);
        }
        this.htmlcontent.setLength(0);
    }
    
    public void writeHead(final JspWriter out) {
        this.writeHead(out, false);
    }
    
    /**
     * Passes head content to HtmlheadTag.writeToHead in this order: the one-time config script,
     * script imports, stylesheet links with inline styles, then accumulated script. The first
     * three always pass true; only the accumulated script passes the prepend argument.
     */
    public void writeHead(final JspWriter out, final boolean prepend) {
        // initialize may queue debug scripts and styles, so it must run before the lists are
        // drained below.
        this.initialize();
        final StringBuffer jsImportBuffer = new StringBuffer();
        final StringBuffer allStylesBuffer = new StringBuffer();
        final String containerId = this.getRequestContainerId();
        // Stylesheet links are produced only on a top-level page; inside a container they stay
        // queued, while inline styles are still written.
        if (containerId == null) {
            // The logger stylesheet is always rooted at importPath plus /ajax, even when cssSrc is
            // set, and is removed so the loop below does not link it again.
            if (this.stylesheets.contains("/yui/logger/assets/logger.css")) {
                allStylesBuffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(this.importPath).append("/ajax").append("/yui/logger/assets/logger.css").append("\"").append(" />").append('\n');
                this.stylesheets.remove("/yui/logger/assets/logger.css");
            }
            final String cssImportPath = (this.cssSrc == null) ? (this.importPath + "/ajax") : this.cssSrc;
            for (int i = 0; i < this.stylesheets.size(); ++i) {
                allStylesBuffer.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(cssImportPath).append(this.stylesheets.get(i)).append("\"").append(" />").append('\n');
            }
            // Moving paths into history makes later importStylesheet calls for them no-ops.
            this.stylesheetsHistory.addAll(this.stylesheets);
            this.stylesheets.clear();
        }
        allStylesBuffer.append(this.styleBuffer);
        this.styleBuffer.setLength(0);
        final StringBuffer headBuffer = new StringBuffer();
        for (int i = 0; i < this.imports.size(); ++i) {
            final String importJS = (String)this.imports.get(i);
            jsImportBuffer.append("<script type=\"text/javascript\" src=\"").append(importJS).append("\"></script>").append('\n');
        }
        headBuffer.append(this.jscontent);
        // Moving URLs into history makes later importJS calls for them no-ops.
        this.importsHistory.addAll(this.imports);
        this.imports.clear();
        try {
            // The config script is written at most once per assembler; configContent is dropped
            // afterwards.
            if (!this.configScriptWritten && this.configContent != null) {
                HtmlheadTag.writeToHead(this.configContent.toString(), out, true);
                this.configScriptWritten = true;
                this.configContent = null;
            }
            HtmlheadTag.writeToHead(jsImportBuffer.toString(), out, true);
            HtmlheadTag.writeToHead(allStylesBuffer.toString(), out, true);
            HtmlheadTag.writeToHead(headBuffer.toString(), out, prepend);
        }
        catch (HtmlheadTag.InvalidHtmlHeadException ex) {
            try {
                if (out instanceof CFOutput) {
                    ((CFOutput)out).cfoutput(true);
                }
                if (!this.configScriptWritten && this.configContent != null) {
                    out.write(this.configContent.toString());
                    this.configScriptWritten = true;
                    this.configContent = null;
                }
                out.write(jsImportBuffer.toString());
                out.write(allStylesBuffer.toString());
                out.write(headBuffer.toString());
                if (out instanceof CFOutput) {
                    ((CFOutput)out).cfoutput(false);
                }
            }
            catch (IOException ioEx) {
                throw new OutputWriterException(this, ioEx);
            }
        }
        // Cleared on both paths so the same script is not sent again; htmlcontent is left for
        // writeHtml.
        this.jscontent.setLength(0);
    }
    
    /**
     * Runs only while Ajax debugging is enabled and the client address passes the debugging
     * service's IP check, and once that check passes it is not repeated. A cfdebug value in URL
     * scope, or failing that FORM scope, queues the logger and dump scripts with cfajax.js, the
     * logger stylesheet and an inline style for debug entries.
     */
    private void initialize() {
        final DebuggingService ds = ServiceFactory.getDebuggingService();
        if (!this.debugProcessed && ds.isAjaxDebugEnabled() && ds.isValidIP(this.pageContext.getRequest().getRemoteAddr())) {
            final FusionContext fc = ((NeoPageContext)this.pageContext).getFusionContext();
            final Map urlScope = (Map)fc.hiddenScope.get("URL");
            final Map formScope = (Map)fc.hiddenScope.get("FORM");
            String debug = (String)urlScope.get("cfdebug");
            if (formScope != null && debug == null) {
                debug = (String)formScope.get("cfdebug");
            }
            if (debug != null) {
                this.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
                this.importJS("/yui/dragdrop/dragdrop-min.js");
                this.importJS("/yui/logger/logger-min.js");
                this.importJS("/dump/dump.js");
                this.importJS("/package/cfajax.js");
                this.stylesheets.add("/yui/logger/assets/logger.css");
                this.openStyle(".yui-log .debug {background-color:brown}");
                this.closeStyle();
            }
            this.debugProcessed = true;
        }
    }
    
    /**
     * Wraps without escaping, so text must not contain a double quote; null yields the quoted word
     * null.
     */
    public static String doubleQuote(final String text) {
        return "\"" + text + "\"";
    }
    
    public static String singleQuote(final String text) {
        final StringBuffer buffer = new StringBuffer();
        singleQuote(text, false, buffer);
        return buffer.toString();
    }
    
    /**
     * Writes a single-quoted JavaScript literal into buffer: line breaks become spaces, backslash
     * and apostrophe are backslash-escaped, and angle brackets and the Unicode line and paragraph
     * separators become backslash-u escapes. Example: it's becomes 'it\'s'. Null gives an empty
     * literal, and comma adds a trailing comma.
     */
    public static void singleQuote(final String argument, final boolean comma, final StringBuffer buffer) {
        buffer.append("'");
        if (argument != null) {
            String newArgument = argument.replace('\n', ' ');
            newArgument = newArgument.replace('\r', ' ');
            for (int i = 0; i < newArgument.length(); ++i) {
                final char c = newArgument.charAt(i);
                switch (c) {
                    case '\\':
                        buffer.append("\\\\");
                        break;
                    case '\'':
                        buffer.append("\\").append("'");
                        break;
                    case '<':
                        buffer.append("\\u003c");
                        break;
                    case '>':
                        buffer.append("\\u003e");
                        break;
                    case '\u2028':
                        buffer.append("\\u2028");
                        break;
                    case '\u2029':
                        buffer.append("\\u2029");
                        break;
                    default:
                        buffer.append(c);
                }
            }
        }
        buffer.append("'");
        if (comma) {
            buffer.append(',');
        }
    }
    
    /**
     * Emits ColdFusion.Ajax.replaceHTML with all four arguments double-quoted and unescaped, such
     * as replaceHTML("d1","/a.cfm","GET","x=1");
     */
    public void replaceHTML(final String id, final String url, final String httpMethod, final String query) {
        this.newLine();
        this.appendContent("ColdFusion.Ajax.replaceHTML(").appendContent(doubleQuote(id)).appendContent(',').appendContent(doubleQuote(url)).appendContent(',').appendContent(doubleQuote(httpMethod)).appendContent(',').appendContent(doubleQuote(query)).appendContent(");");
    }
    
    /**
     * value is a raw JavaScript expression; no line break precedes it, unlike getFromObjectCache.
     */
    public void addToObjectCache(final String key, final String value) {
        this.appendContent("ColdFusion.objectCache[").appendContent(doubleQuote(key)).appendContent("] = ").appendContent(value).appendContent(';');
    }
    
    /**
     * Declares a local var named by value, read from the cache under key.
     */
    public void getFromObjectCache(final String key, final String value) {
        this.newLine();
        this.appendContent("var ").appendContent(value).appendContent(" = ColdFusion.objectCache[").appendContent(doubleQuote(key)).appendContent("]").appendContent(';');
    }
    
    public boolean isSpryInitGenerated() {
        return this.isSpryInitGenerated;
    }
    
    public void setSpryInitGenerated() {
        this.isSpryInitGenerated = true;
    }
    
    static {
        // getInstance assigns the locale manager just before the first assembler is built.
        HtmlAssembler.cfLocaleMgr = null;
    }
    
    /**
     * Wraps an IOException from the direct-write path in writeHead, keeping the assembler
     * involved.
     */
    public static class OutputWriterException extends ApplicationException
    {
        private final HtmlAssembler assembler;
        
        public OutputWriterException(final HtmlAssembler assembler, final Throwable e) {
            super(e);
            this.assembler = assembler;
        }
    }
    
    /**
     * Thrown by checkIfScriptSrcModified when script roots conflict; it carries the assembler.
     */
    public static class InvalidAjaxTagUsageException extends TagValidationException
    {
        private final HtmlAssembler assembler;
        
        public InvalidAjaxTagUsageException(final HtmlAssembler assembler) {
            this.assembler = assembler;
        }
    }
}
