package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.form.FormTag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * This class handles the CFPOD tag. It generates script and style dependencies using the HtmlAssembler.
 */
public class PodTag extends GenericTag implements BodyTag, AjaxContainer, AjaxImport {

    public static final String IMPORT_TAGNAME = "CFPOD";

    private String name;

    private int height = DEFAULT_HEIGHT;

    private int width = DEFAULT_WIDTH;

    private String source;

    private String title;

    private String bodystyle;

    private String headerstyle;

    private String onBindError;

    private String overflow = "auto";

    HtmlAssembler htmlAssembler;

    private String bodyName;

    private static final String PODNAME_PREFIX = "cf_pod";

    private static final String BODY_SUFFIX = "_body";

    private static final String TITLE_SUFFIX = "_title";

    private static final String POD = "pod";

    private static final String WIDTH = "width";

    private static final String HEIGHT = "height";

    private static final String PIXEL = "px";

    private static final String BACKGROUND_COLOR = "background-color";

    private static final String OPEN_BTAG = "<B ";

    private static final String CLOSE_BTAG = "</B>";

    private static final String SET_INNERHTML_INIT = "document.getElementById(";

    private static final String SET_INNERHTML_END = ").innerHTML = \"\";";

    private static final String INIT_PODFUNCTION = "ColdFusion.Pod.init(";

    private static final int DEFAULT_HEIGHT = 100;

    private static final int DEFAULT_WIDTH = 500;

    /**
     * Set the name of the POD
     * 
     * @param name
     *            POD name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Set the height of the POD
     * 
     * @param height
     *            POD height
     */
    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Set the source of the POD
     * 
     * @param source
     *            POD Source
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Set the title for the POD
     * 
     * @param title
     *            title for the POD
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set the width of the POD
     * 
     * @param width
     *            width of the POD
     */
    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Set the bodystyle for the POD
     * 
     * @param bodystyle
     *            bodystyle for the POD
     */
    public void setBodystyle(String bodystyle) {
        this.bodystyle = bodystyle;
    }

    /**
     * Set the headerstyle for the POD
     * 
     * @param headerstyle
     *            headerstyle for the POD
     */
    public void setHeaderstyle(String headerstyle) {
        this.headerstyle = headerstyle;
    }

    /**
     * Set the overflow of the POD
     * 
     * @param overflow
     *            overflow for the POD
     */
    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    /**
     * Set the onbinderror of the POD
     * 
     * @param onBindError
     *            onbinderror for the POD
     */
    public void setOnBindError(String onBindError) {
        this.onBindError = onBindError;
    }

    private void checkIfChild() {
        Tag t = this.getParent();
        // Any CFFORM ancestor rejects the pod, not only a direct parent.
        while (t != null) {
            if (t instanceof FormTag)
                throw new LayoutTag.InvalidParentTagException(IMPORT_TAGNAME, "CFFORM");
            t = t.getParent();
        }
    }

    private void validateAttributes() {
        if ((null != name) && name.trim().equals("")) {
            throw new PodTagAttributeEmptyException(this, "NAME");
        }

        AjaxUtils.validateOverFlowValues(overflow, "cfpod");
    }

    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.setAjaxComponent(true);
        // import cf.css resources file
        htmlAssembler.importStylesheet("/resources/cf/cf.css");
        // import CF javascript ajax package
        htmlAssembler.importJS("/package/cfajax.js");
    }

    public int doStartTag() throws JspException {

        onTagStart();

        // Get an html assembler
        htmlAssembler = HtmlAssembler.getInstance(pageContext, true);

        validateAttributes();

        // Import all scripts and styles needed by POD
        AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);

        // If no name is specified for POD, set the name as cf_podID
        if (null == name) {
            // The default name is generated only after validation, which skips a null name; a
            // blank given name fails validation instead.
            name = (new StringBuffer()).append(PODNAME_PREFIX).append(htmlAssembler.getId()).toString();
        }
        // Set the body id as the container id
        htmlAssembler.setContainerId((new StringBuffer()).append(name).append(BODY_SUFFIX).toString());

        checkIfChild();

        // Start writing the POD html content
        StringBuffer style = new StringBuffer();
        // Generate width of POD
        style.append(WIDTH).append(':').append(" ").append((new Integer(width)).toString()).append(PIXEL)
                .append(';');
        // Set the overflow of the POD as visible
        style.append("overflow:").append(" ").append("visible");

        // Generate the main container as div element start tag
        // with the width and a visible overflow
        String classname = "ypod";
        // With the default width, the outer style is "width: 500px;overflow: visible". The outer
        // div always stays visible, and the overflow attribute applies to the body div instead.
        htmlAssembler.openDivTag(name, classname, style.toString());
        htmlAssembler.newLine();
        boolean backgroundColorPresent = false;
        if (null != headerstyle) {
            String tempheaderstyle = headerstyle.toLowerCase();
            // Detection ignores case and matches background-color anywhere in headerstyle, so
            // "Background-Color:#ccc" counts.
            int indexofBgColor = tempheaderstyle.indexOf(BACKGROUND_COLOR);
            if (indexofBgColor >= 0) {
                backgroundColorPresent = true;
            }
        }
        /*
         * Retrieve the header style value and if it contains background color, then open up the b element and write
         * four b elements to set the background color
         */
        if (backgroundColorPresent) {
            // A colored header is drawn with an outer corner element holding four filler elements.
            // Each filler carries headerstyle, so it takes the header background.
            openBTag("corner", null);
            for (int i = 1; i <= 4; i++) {
                openBTag("filler" + i, headerstyle);
                closeBTag();
            }
            closeBTag();
            classname = "ypod-bgcolor-hd";
            // Write title elements
            htmlAssembler.openDivTag((new StringBuffer()).append(name).append(TITLE_SUFFIX).toString(), classname,
                    headerstyle);
        } else {
            // Header
            classname = "ypod-hd-left";
            // Without a background color, the title sits inside left and right wrapper divs. Those
            // wrappers are closed after the title under the same flag.
            htmlAssembler.openDivTag(null, classname, null);
            classname = "ypod-hd-right";
            htmlAssembler.openDivTag(null, classname, null);
            classname = "ypod-hd";
            // Write title elements and apply header style to it.
            htmlAssembler.openDivTag((new StringBuffer()).append(name).append(TITLE_SUFFIX).toString(), classname,
                    headerstyle);
        }
        if (null != title) {
            htmlAssembler.appendContent(title);
        } else {
            // The title div is never left empty; a given title is appended as is.
            htmlAssembler.appendContent("&nbsp;");
        }
        // Close the title tag
        htmlAssembler.closeDivTag();
        // if the headerstyle does not contain background-color, close the left and right header div's
        if (!backgroundColorPresent) {
            // Header left
            htmlAssembler.closeDivTag();
            // Header right
            htmlAssembler.closeDivTag();
        }
        htmlAssembler.newLine();

        // Start writing the body of the POD
        // Set the id for the body
        bodyName = (new StringBuffer()).append(name).append(BODY_SUFFIX).toString();
        classname = "ypod-dlg-body";
        style = new StringBuffer();
        // Assemble the height and overflow attributes
        style.append(HEIGHT).append(':').append(" ").append((new Integer(height)).toString()).append(PIXEL)
                .append(';').append("overflow:").append(overflow).append(';');
        if (null != bodystyle) {
            style.append(bodystyle);
        }
        // With the defaults, the body style is "height: 100px;overflow:auto;". Any bodystyle is
        // appended right after the final semicolon.
        htmlAssembler.openDivTag(bodyName, classname, style.toString());
        htmlAssembler.newLine();

        /*
         * Write all the contents till now to the out stream
         */
        JspWriter out = pageContext.getOut();
        // Everything assembled so far is flushed before the body runs, because EVAL_BODY_INCLUDE
        // writes the tag body straight to the page output. The body content therefore lands inside
        // the open body div, which doEndTag closes.
        try {
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        }

        // Continue to get the contents within the POD tag to be written within the POD
        return EVAL_BODY_INCLUDE;
    }

    private void openBTag(String classname, String style) {
        htmlAssembler.appendContent(OPEN_BTAG).appendContent(" ");
        if (null != classname) {
            htmlAssembler.appendContent(" class=\"").appendContent(classname).appendContent("\"");
        }
        if (null != style) {
            htmlAssembler.appendContent(" style=\"").appendContent(style).appendContent("\"");
        }
        htmlAssembler.appendContent('>');
    }

    private void closeBTag() {
        htmlAssembler.appendContent(CLOSE_BTAG);
    }

    public int doAfterBody() throws JspException {
        // The body is evaluated only once.
        return SKIP_BODY;
    }

    /**
     * Only the body div and the outer div are still open here; the header divs were closed in
     * doStartTag.
     */
    public int doEndTag() throws JspException {
        // Close the body of the POD
        htmlAssembler.closeDivTag();

        // Close the main container of the POD
        htmlAssembler.closeDivTag();

        // Generate the javascript command needed to render the POD
        htmlAssembler.openScriptTag();
        // Write a function call to init the POD
        htmlAssembler.appendContent("var ");
        String functionName = htmlAssembler.openFunction(POD, "init", true, true, null);
        htmlAssembler.newLine();
        // This emits ColdFusion.Pod.init with the name passed through HtmlAssembler.singleQuote.
        htmlAssembler.appendContent(INIT_PODFUNCTION).appendContent(HtmlAssembler.singleQuote(name)).appendContent(
                ");");
        htmlAssembler.newLine();

        // With a source, the body element's innerHTML is emptied at init, and the source is bound
        // to the body id.
        if (null != source) {
            // Reset the innerHTML of the POD if source is specified
            htmlAssembler.appendContent(SET_INNERHTML_INIT).appendContent(HtmlAssembler.singleQuote(bodyName))
                    .appendContent(SET_INNERHTML_END);

            // Process the bind variables if any
            BindProcessor bp = new BindProcessor();
            bp.setErrorHandler(onBindError);
            bp.processBind(bodyName, null, null, source, true, htmlAssembler, BindProcessor.TYPE_URL, pageContext);
        }

        htmlAssembler.newLine();
        htmlAssembler.closeFunction();
        // set the above init function as function for page load
        if (null != functionName) {
            htmlAssembler.setEventOnLoad(functionName);
        }
        htmlAssembler.closeScriptTag();

        // Write the content to the output file/stream
        JspWriter out = pageContext.getOut();
        try {
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        } catch (IOException e) {
            throw new OutputException(e);
        } finally {
            // The container id set in doStartTag is reset, and the handler released, even when
            // writing fails.
            htmlAssembler.resetContainerId();
            this.release();

        }

        onTagEnd();
        return EVAL_PAGE;
    }

    /**
     * This restores the declared defaults, so a reused handler starts like a new one.
     */
    public void release() {
        name = null;
        height = DEFAULT_HEIGHT;
        width = DEFAULT_WIDTH;
        source = null;
        title = null;
        bodystyle = null;
        headerstyle = null;
        onBindError = null;
        overflow = "auto";
        htmlAssembler = null;
        bodyName = null;

        super.release();
    }

    /**
     * Return ID of the body element of CFPOD.
     */
    public String getBodyId() {
        // The body id is null before doStartTag and again after release.
        return bodyName;
    }

    public static class PodTagAttributeEmptyException extends TagValidationException {
        public String attribute;

        private final PodTag podTag;

        PodTagAttributeEmptyException(PodTag podTag, String attribute) {
            this.podTag = podTag;
            this.attribute = attribute;
        }
    }

}
