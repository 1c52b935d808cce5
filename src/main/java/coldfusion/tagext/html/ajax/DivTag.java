package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;

/**
 * Implementation of CFDIV tag.
 */
public class DivTag extends GenericTag implements BodyTag, AjaxContainer, AjaxImport {
    public static final String IMPORT_TAGNAME = "CFDIV";

    private static final String DEFAULT_TAGNAME = "div";

    /**
     * The prefix which is added for the id of div tag if id is null.
     */
    private static final String IDPREFIX = "cf_div";

    private static final String INNERHTML = "innerHTML";

    private String id;

    private String bind;

    private boolean bindOnLoad = true;
    private String onBindError;
    private String tagName = DEFAULT_TAGNAME;

    //For storing all the tag props other than the declared attributes
    private Map props = new HashMap();

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public void setBindOnLoad(boolean bindOnLoad) {
        this.bindOnLoad = bindOnLoad;
    }

    public boolean getBindOnLoad() {
        return bindOnLoad;
    }

    public String getOnBindError() {
        return onBindError;
    }

    public void setOnBindError(String onBindError) {
        this.onBindError = onBindError;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    /**
     * The attributecollection map for tag.
     * removes the ID attribute from attributecollection also.
     */
    public void setAttributecollection(Map attributes) {
        // Only the key "ID" is removed, because the id attribute is written separately when the
        // element is opened. This changes the caller's map, and the map replaces any earlier
        // props.
        attributes.remove("ID");
        this.props = attributes;
    }

    /**
     * For getting the map containing extra props besides the
     * regular atributes.
     */
    public Map getProps() {
        return props;
    }

    /**
     * Div has a dependency on the cfajax.js file.
     * Includes that file.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS("/package/cfajax.js");
    }

    //able to pass a body id for the AjaxContainer interface
    public String getBodyId() {
        return this.id;
    }

    //validates attributes passed in.
    private void validate() {
        // A null attribute means it was not given and is allowed. A value that is present but
        // blank or only whitespace is rejected.
        if (id != null
                && id.trim().length() == 0) {
            throw new EmptyAttributeException(this, "ID");
        }

        if (tagName != null
                && tagName.trim().length() == 0) {
            throw new EmptyAttributeException(this, "TAGNAME");
        }

        if (onBindError != null
                && onBindError.trim().length() == 0) {
            throw new EmptyAttributeException(this, "ONBINDERROR");
        }
    }

    public int doStartTag()
            throws JspException {
        onTagStart();

        validate();
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);

        AjaxImportTag.generateImports(DivTag.IMPORT_TAGNAME, htmlAssembler);

        //if the id has not been set, use an internal one
        if (id == null) {
            // The id has to be set before setContainerId and the bind below, since both use it.
            // For example, a counter of 3 gives "cf_div3".
            id = new StringBuffer().append(IDPREFIX).append(htmlAssembler.getId()).toString();
        }

        //sets the id for body content, if available. this allows
        //things under this div to modify the code
        htmlAssembler.setContainerId(id);

        if (bind != null) {
            htmlAssembler.openScriptTag();
            String bindAttr = null;
            //bind type 3 gets no target attribute; all others fill innerHTML
            if (BindProcessor.getBindType(bind) != BindProcessor.TYPE_URL) {
                bindAttr = INNERHTML;
            }

            BindProcessor bp = new BindProcessor();
            bp.setErrorHandler(this.onBindError);
            // The div binds to itself, so no source id is passed.
            bp.processBind(this.id, bindAttr, null, this.bind, this.bindOnLoad, htmlAssembler, -1, pageContext);

            htmlAssembler.closeScriptTag();
        }

        //open the element with its tag name and id
        htmlAssembler.appendContent('<').appendContent(tagName);

        htmlAssembler.appendContent(" id=\"").appendContent(id).appendContent("\"");

        //append the rest of the properties using the tagname & id from above
        for (Iterator keys = props.keySet().iterator();keys.hasNext();) {
            String thisKey = String.valueOf(keys.next()).toLowerCase();
            String thisValue = String.valueOf(props.get(thisKey));

            // Attributes with an empty value are left out.
            if (thisValue.length() > 0) {
                htmlAssembler.appendContent(" ").
                        appendContent(thisKey.toLowerCase()).appendContent("=").appendContent("\"").appendContent(thisValue).appendContent("\"");
            }
        }

        htmlAssembler.appendContent('>');

        JspWriter out = pageContext.getOut();
        try {
            // Pending head and html output is written before returning EVAL_BODY_INCLUDE. The body
            // goes straight to out, so the opening tag has to be written first.
            htmlAssembler.writeHead(out);
            htmlAssembler.writeHtml(out);
        } catch (IOException ioe) {
            throw new OutputException(ioe);
        }

        return EVAL_BODY_INCLUDE;
    }

    //we have no need to loop the body.
    public int doAfterBody()
            throws JspException {
        return SKIP_BODY;
    }

    public int doEndTag()
            throws JspException {
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);

        htmlAssembler.appendContent('<').appendContent('/').appendContent(tagName).
                appendContent('>');

        JspWriter out = pageContext.getOut();
        try {
            htmlAssembler.writeHtml(out);
        } catch (IOException ioe) {
            throw new OutputException(ioe);
        } finally {
            // The finally block resets the container id and the tag state even when writing fails.
            // onTagEnd is skipped in that case.
            htmlAssembler.resetContainerId();
            release();
        }

        onTagEnd();

        return EVAL_PAGE;
    }

    /**
     * Restores every field to its initial value so a reused handler starts fresh. props is
     * replaced rather than cleared because it may be the caller's map from setAttributecollection.
     */
    public void release() {
        id = null;
        bind = null;
        bindOnLoad = true;
        onBindError = null;
        tagName = DEFAULT_TAGNAME;
        props = new HashMap();
        super.release();
    }

    /**
     * Thrown when an attribute is present but empty.
     */
    public static class EmptyAttributeException extends TagValidationException {
        public String attributeName;
        private final DivTag divTag;

        EmptyAttributeException(DivTag divTag, String attrName) {
            this.divTag = divTag;
            attributeName = attrName;
        }
    }

}
