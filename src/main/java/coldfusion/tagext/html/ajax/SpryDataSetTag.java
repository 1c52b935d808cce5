/*
 * Tag handler that declares a Spry data set bound to a CFC or URL. doStartTag first validates the
 * type and xpath, then imports the xml or json data set scripts. It runs the bind expression
 * through BindProcessor with the Spry bind handler as the callback. It then writes a script that
 * fills a dsParams object and hands it to ColdFusion.Spry.bindHandler. On a page that is not the
 * top page, it also registers one onload function per assembler that initializes Spry regions
 * inside the container. release resets each attribute to its default.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.runtime.ApplicationException;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.GenericTag;

import javax.servlet.jsp.JspException;

public class SpryDataSetTag extends GenericTag implements AjaxImport {
    
    public static final String IMPORT_TAGNAME_XML = "CFSPRYDATASET-XML";
    public static final String IMPORT_TAGNAME_JSON = "CFSPRYDATASET-JSON";
    
    public static final String BIND_SPRY = "ColdFusion.Spry.bindHandler";
    public static final String BIND_SPRY_CALL = "ColdFusion.Spry.bindHandler(null, ";
    public static final String XML_TYPE = "xml";
    public static final String TAGNAME = "CFSPRYDATASET";
    
    private String name;
    /**
     * The type defaults to xml, so an xpath is required unless the type is set to json.
     */
    private String type = XML_TYPE;
    private String bind;
    private String xpath;
    private String options;
    private String onBindError;
    
    private static final String SPRY_DATA_JS = "/spry/includes_packed/SpryData.js";
    
    private static final String SPRY_XPATH = "/spry/includes_packed/xpath.js";
    
    private static final String SPRY_JSON_JS = "/spry/includes_packed/SpryJSONDataSet.js";
    
    private static final String DS_PARAMS = "dsParams";
    private static final String DS_PARAMS_TYPE = "dsParams.dsType='";
    private static final String DS_PARAMS_XPATH = "dsParams.xpath='";
    private static final String DS_PARAMS_OPTIONS = "dsParams.options=";
    private static final String CLOSE_ASSIGN = "';";
    private static final String TYPE_XML = "xml";
    private static final String TYPE_JSON = "json";
    
    private static final String OPEN_SPRY_INIT = "Spry.Data.initRegions(";
    private static final String[] SPRY_INIT_PARAMS = {"params"};
    private static final String PARAMS_CFCONTAINERID = "params._cf_containerId";
    
    
    public String getBind() {
        return this.bind;
    }
    
    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getName() {
        return this.name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public String getOptions() {
        return this.options;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public String getOnBindError() {
        return this.onBindError;
    }

    public void setOnBindError(String onBindError) {
        this.onBindError = onBindError;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        // The type is stored lowercased, so "JSON" passes validate. A null argument throws
        // NullPointerException here.
        this.type = type.toLowerCase();
    }

    public String getXpath() {
        return this.xpath;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    /**
     * Type "csv" raises InvalidTypeException, and type xml without an xpath raises
     * XPathRequiredException. Type json with no xpath passes.
     */
    private void validate() {
        if (!this.type.equals(TYPE_XML) && !this.type.equals(TYPE_JSON))
            throw new InvalidTypeException(this, this.type);
        if (this.type.equals(TYPE_XML) && this.xpath == null)
            throw new XPathRequiredException(this);
    }

    /**
     * SpryData.js and cfajax.js are always imported. xpath.js or the JSON data set script is added
     * according to the import name, and any other name gets only the two base scripts.
     */
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS(SPRY_DATA_JS);
        htmlAssembler.importJS("/package/cfajax.js");
        if (tagName.equals(IMPORT_TAGNAME_XML))
            htmlAssembler.importJS(SPRY_XPATH);
        else if (tagName.equals(IMPORT_TAGNAME_JSON))
            htmlAssembler.importJS(SPRY_JSON_JS);
    }

    public int doStartTag() throws JspException {
        this.onTagStart();
        // Validation runs before the assembler is touched, so bad attributes stop the tag before
        // anything is written.
        this.validate();
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(this.pageContext, false);

        //Imports for the Spry data set type:
        if (this.type.equals(TYPE_XML))
            AjaxImportTag.generateImports(IMPORT_TAGNAME_XML, htmlAssembler);
        else
            AjaxImportTag.generateImports(IMPORT_TAGNAME_JSON, htmlAssembler);
        BindProcessor bp = new BindProcessor();
        bp.setCallbackHandler(BIND_SPRY);
        bp.setErrorHandler(this.onBindError);
        // The data set name and bind expression go to BindProcessor. Its callback parameters are
        // written into dsParams below, and its bind type is read only after processing.
        bp.processBind(this.name, "true", null, this.bind, false,
                       htmlAssembler, -1, this.pageContext);
        // Only CFC and URL binds can feed a data set, and any other bind type ends the tag with an
        // exception.
        if (bp.getBindType() != BindProcessor.TYPE_CFC && bp.getBindType() != BindProcessor.TYPE_URL) 
            throw new InvalidBindTypeException();
        htmlAssembler.writeHead(this.out, true);
        htmlAssembler.openScriptTag();
        // Options are appended raw, not quoted. They must therefore already be a valid JavaScript
        // expression, such as an object literal.
        htmlAssembler.appendContent("var ").appendContent(DS_PARAMS).appendContent("=").appendContent(bp.getCallbackParams()).appendContent(';').newLine();
        // Values go between single quotes; only the xpath is escaped. CLOSE_ASSIGN also ends the statement,
        // so these assignments share one line.
        htmlAssembler.appendContent(DS_PARAMS_XPATH).appendContent(StringFormatter.jsStringFormat(this.xpath)).appendContent(CLOSE_ASSIGN);
        htmlAssembler.appendContent(DS_PARAMS_TYPE).appendContent(this.type).appendContent(CLOSE_ASSIGN);
        htmlAssembler.appendContent(DS_PARAMS_OPTIONS).appendContent(this.options).appendContent(';').newLine();
        htmlAssembler.appendContent(BIND_SPRY_CALL).appendContent(DS_PARAMS).appendContent(");");
        //Initialize the Spry regions once when the page is not the top page
        if (!htmlAssembler.isTopPage() && !htmlAssembler.isSpryInitGenerated()) {
            htmlAssembler.newLine();
            // The generated function takes one argument named params, and its body reads the
            // container id from it. setSpryInitGenerated then makes later data set tags on the
            // same assembler skip this block.
            String fnName = htmlAssembler.openFunction(TAGNAME, "init", true, true,  SPRY_INIT_PARAMS);
            htmlAssembler.appendContent(OPEN_SPRY_INIT).appendContent(PARAMS_CFCONTAINERID).appendContent(");");
            htmlAssembler.closeFunction();
            htmlAssembler.setEventOnLoad(fnName);
            htmlAssembler.setSpryInitGenerated();
        }
        htmlAssembler.closeScriptTag();
        // The head is written twice: once before the script block is opened and again here with
        // the finished script.
        htmlAssembler.writeHead(this.out);
        this.onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        this.name = null;
        this.type = XML_TYPE;
        this.bind = null;
        this.xpath = null;
        this.options = null;
        this.onBindError = null;
        super.release();
    }

    /**
     * Carries the rejected type string and the tag that raised it.
     */
    public static class InvalidTypeException extends ApplicationException
    {

        public String type;
        private final SpryDataSetTag owner;

        public InvalidTypeException(SpryDataSetTag owner, String type)
        {
            this.owner = owner;
            this.type = type;
        }
    }

    public static class XPathRequiredException extends ApplicationException
    {
        private final SpryDataSetTag owner;

        public XPathRequiredException(SpryDataSetTag owner)
        {
            this.owner = owner;
        }
    }
    
    /**
     * Raised when the processed bind is neither a CFC nor a URL bind.
     */
    public static class InvalidBindTypeException extends ApplicationException
    {
    }
}
