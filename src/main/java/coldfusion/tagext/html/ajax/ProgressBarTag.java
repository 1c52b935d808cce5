/*
 * Renders a progress bar tag as an HTML div plus a script that builds the client-side bar.
 * doStartTag validates the attributes, imports the Ext and progress-bar resources and writes the
 * opening div, whose id is the name attribute. doEndTag closes the div, emits optional colour CSS
 * and an init function that calls ColdFusion.ProgressBar.create, registers that function to run on
 * page load, writes everything out and then resets the attributes through release. The bar is
 * driven either by a bind expression, which becomes a generated status function, or by a fixed
 * duration, and validateAttribute requires exactly one of the two.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

public class ProgressBarTag extends GenericTag implements AjaxImport {

    public ProgressBarTag() {
    }
    
    /**
     * Key passed to AjaxImportTag.generateImports in doStartTag.
     */
    public static final String IMPORT_TAGNAME = "CFPROGRESSBAR";

    /**
     * Property names that extractStyleProperty looks up, case-insensitively, inside the style
     * attribute.
     */
    private static final String BGCOLOR = "bgcolor";
    private static final String TEXT_COLOR = "textcolor";
    private static final String PROGRESS_COLOR = "progresscolor";

    /**
     * CSS rule templates whose placeholder token is replaced by a colour;
     * generateStyleCustomCSSClass prefixes each rule with an id selector for the bar's name, so
     * the rule applies beneath that element only.
     */
    private static final String TEMPLATE_PROGRESSBAR_BGCLOR = " .x-progress-default { background-image: none; background-color: _BGCOLOR_;}";
    private static final String TEMPLATE_PROGRESSBAR_TEXTCLOR = " .x-progress-text { color: _TEXTCOLOR_;}";
    private static final String TEMPLATE_PROGRESSBAR_PROGRESSCOLOR = ".x-progress-bar { background-image: none; background-color: _PROGRESSCOLOR_;}";

    // tag attrs
    private boolean autodisplay = true;
    private String bind = null;
    private String onComplete = null;
    private String onError = null;
    private String duration = null;
    private String height = null;
    /**
     * Polling interval text, placed unquoted into the create call; release restores this default.
     */
    private String interval = "1000";
    private String name = null;

    private String width = null;
    private String style = null;
    /**
     * These three are filled from the style attribute by validateAttribute, not by setters, and
     * stay null when the style has no such property.
     */
    private String bgcolor = null;
    private String textcolor = null;
    private String progresscolor = null;

	/**
	 * Set by generateStyleCustomCSSClass when any colour rule was emitted; the create call then
	 * passes the quoted name instead of null as its ninth argument.
	 */
	private boolean customColorStyleSet = false;
    

    // end attrs

    private HtmlAssembler htmlAssembler;

    // FIXME: keep sync with JS values:
    private static final String PROGRESSBAR = "progressbar";
    private static final String CFPROGRESSBAR = "cf_progressbar";
    private static final String PROGRESSBARINIT = "ColdFusion.ProgressBar.create(";

    private static final String FN_ERROR_HANDLER = "_cf_progessbar_errorhandler";
    /**
     * processBind feeds the bind result to LOAD_STATUS_FN, and ERROR_HANDLER_FN is set as the bind
     * error handler.
     */
    private static final String LOAD_STATUS_FN = "ColdFusion.ProgressBar.loadStatus";
    private static final String ERROR_HANDLER_FN = "ColdFusion.ProgressBar.errorHandler";
    private static final String STATUS_FN = "getStatus";
    private static final String ONFINISH_CALLBACK_FN = "OnFinishCallBack";

    /**
     * Single-entry parameter list given to openFunction for the generated getStatus function.
     */
    private static final String[] STATUS_FN_PARAM = {
            "_cf_progressBarId" };

    // common methods
    public boolean isAutodisplay() {
        return autodisplay;
    }

    public void setAutodisplay(boolean autodisplay) {
        this.autodisplay = autodisplay;
    }

    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getOnComplete() {
        return onComplete;
    }

    public void setOnComplete(String onComplete) {
        this.onComplete = onComplete;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getHeight() {
        return height;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getOnError() {
        return onError;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }

    public String getStyle() {
        return style;
    }

    public void setStyle(String style) {
        this.style = style;
    }

    // end common methods
    
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
    	// Marks the page as using Ajax components and queues the stylesheets and scripts in this
    	// order.
    	htmlAssembler.setAjaxComponent(true);
    	htmlAssembler.importStylesheet("/resources/ext/css/ext-all.css");
		htmlAssembler.importStylesheet("/resources/cf/cf.css");
        htmlAssembler.importJS("/package/cfajax.js");
		htmlAssembler.importJS("/ext/ext-all.js");
        htmlAssembler.importJS("/package/cfprogressbar.js");
    }
    public int doStartTag() throws JspException {
		onTagStart();
		htmlAssembler = HtmlAssembler.getInstance(pageContext, true);

		// Validation runs before anything is written, so a bad attribute set fails before the div
		// is output; it also derives the colour fields that doEndTag uses.
		validateAttribute();
		AjaxImportTag.generateImports(IMPORT_TAGNAME, htmlAssembler);

		// The same name serves as the CSS id selector and as the first create argument.
		htmlAssembler.openDivTag(name, null, null);

		JspWriter out = pageContext.getOut();
		try {
		    htmlAssembler.writeHtml(out);
		} catch (IOException ioe) {
		    throw new OutputException(ioe);
		}

		// The body is never evaluated; the tag produces only its own markup.
		return SKIP_BODY;
    }

    /**
     * Builds the script in a fixed order: the optional colour style and the bind status function
     * come first, then an init function holding var _cf_progressbar =
     * ColdFusion.ProgressBar.create(...), which is then registered as an on-load event.
     */
    public int doEndTag() throws JspException {
        // footer
		htmlAssembler.closeDivTag();
		
		// custom style for #name.
		generateStyleCustomCSSClass(name);
		// generateStyleCustomCSSClass, called just above, has by now set customColorStyleSet,
		// which chooses the ninth create argument.
		htmlAssembler.openScriptTag();
        htmlAssembler.appendContent("var ");
        String bindFunction = null;
        String callBackFunction = null;
        
        // adds the bind
        if (bind != null) {
           // The status function is generated before the init function is opened, so it is emitted
           // as a separate function and only its name is passed to create.
           bindFunction = generateBindFunction();
        }
        
        // adds the on complete
        if(onComplete != null){
            // onComplete goes into the call verbatim as a JavaScript expression, not quoted.
            callBackFunction = onComplete;
        }

        // Returns the name of the generated init function; it is registered for page load below
        // only when not null.
        String functionName = htmlAssembler.openFunction(PROGRESSBAR, "init",
                true, true, null);
        htmlAssembler.appendContent("var ").appendContent("_cf_").appendContent(PROGRESSBAR);
        htmlAssembler.appendContent("=");
        
        // init part
        htmlAssembler.appendContent(PROGRESSBARINIT)
        .appendContent(HtmlAssembler.singleQuote(name))
         .appendContent(',')
          .appendContent((bindFunction == null)?"null":bindFunction)
           .appendContent(',')
            .appendContent(duration)
             .appendContent(',')
              .appendContent(interval)
               .appendContent(',')
                .appendContent(height)
                 .appendContent(',')
                  .appendContent(width)
                  .appendContent(',')
                   .appendContent((autodisplay == true?"true":"false"))
                   .appendContent(',')
                   .appendContent((callBackFunction == null)?"null":callBackFunction)
                   .appendContent(',')
                    .appendContent(customColorStyleSet?HtmlAssembler.singleQuote(name):"null")
                    .appendContent(',')
                     .appendContent((onError == null)?"null":onError)
                 .appendContent(");");
		
        // With name pb, duration 5000, the default interval and no bind, colours, callback or
        // onError, the arguments are, in order, the quoted name, null, 5000, 1000, height, width,
        // true, null, null and null; height and width go in raw as given.
        htmlAssembler.closeFunction();
        if (functionName != null)
            htmlAssembler.setEventOnLoad(functionName);

        // add js part
        htmlAssembler.closeScriptTag();
        
        // write out
		JspWriter out = pageContext.getOut();
		try {
		    // release in the finally block resets the attributes even when writing fails, so this
		    // instance next starts from defaults.
		    htmlAssembler.writeHead(out);
		    htmlAssembler.writeHtml(out);
		} catch (IOException e) {
		    throw new OutputException(e);
		} finally {
		    release();
		}

		// Not reached when writing throws, because the OutputException propagates first.
		onTagEnd();
		return EVAL_PAGE;
    }
 
    
    // FIXME: rather than HA, this can also return buffer
    private String generateBindFunction() throws JspException{
        // Turns the bind attribute into a JavaScript function and returns its name. The processor
        // binds to a function rather than writing output, adds the quoted bar name as an extra
        // parameter and uses ERROR_HANDLER_FN for errors.
        BindProcessor bindProcessor = new BindProcessor();
        // bind need name to busyursor
        bindProcessor.addBindToParam("_cf_progressbarid", "'" + name
        + "'");
        bindProcessor.setOutput(false);
        bindProcessor.setBindToFunction(true);
        bindProcessor.setErrorHandler(ERROR_HANDLER_FN);
        bindProcessor.processBind(LOAD_STATUS_FN, "true", null, bind, false,
                htmlAssembler, -1, pageContext);

        // only bind types 1, 2 and 3 are accepted
        // FIXME: need resource
        if (bindProcessor.getBindType() != BindProcessor.TYPE_CFC &&
                bindProcessor.getBindType() != BindProcessor.TYPE_JAVASCRIPT &&
                bindProcessor.getBindType() != BindProcessor.TYPE_URL) {
            throw new InvalidBindTypeException();
        }
        
        // Imports are added only once the bind type has passed the check above, so a rejected bind
        // adds none.
        bindProcessor.assembleImports(htmlAssembler);

        // function bindFn(args, cfBind) {
        String bindFunction = htmlAssembler.openFunction(CFPROGRESSBAR,
                STATUS_FN, true, true, STATUS_FN_PARAM);

        // the bind call
        // cfBind.dispatch();
        bindProcessor.generateDirectCall(htmlAssembler);

        // }
        htmlAssembler.closeFunction();
        htmlAssembler.newLine();
        // This name becomes the second create argument in doEndTag.
        return bindFunction;
    }

    /**
     * Builds one rule per colour set, all scoped under #name, and concatenates them into a single
     * style block; e.g. name pb with bgcolor red gives "#pb  .x-progress-default {
     * background-image: none; background-color: red;}", with two spaces because the template
     * starts with one. With no colour set nothing is emitted and customColorStyleSet stays false.
     */
    private void generateStyleCustomCSSClass(String cssclass){
    	// use extjs .x-progress-text
    	String bgcss = null;
    	String customStyleCss = "";
    	if(bgcolor != null){
    		bgcss = "#"+cssclass+" " + TEMPLATE_PROGRESSBAR_BGCLOR.replace("_BGCOLOR_", bgcolor);
    		customStyleCss +=  bgcss;
    	}
    	
    	String textcolorcss = null;
    	if(textcolor != null){
    		textcolorcss = "#"+cssclass+" " + TEMPLATE_PROGRESSBAR_TEXTCLOR.replace("_TEXTCOLOR_", textcolor);
    		customStyleCss +=  textcolorcss;
    	}
    	
    	String progresscolorcss = null;
    	if(progresscolor != null){
    		// This rule gets a leading space and two spaces after the id, but it is still a
    		// descendant selector under #name.
    		progresscolorcss = " #"+cssclass+ "  " + TEMPLATE_PROGRESSBAR_PROGRESSCOLOR.replace("_PROGRESSCOLOR_", progresscolor);
    		customStyleCss +=  progresscolorcss;
    	}

    	if(customStyleCss.length() > 0){
    		htmlAssembler.openStyle(customStyleCss);
   		 	htmlAssembler.closeStyle();
   		 	customColorStyleSet = true;
    	}
 	}
    

    private void validateAttribute() {
		if (name.trim().equals("")) {
		    throw new EmptyProgressNameException();
		}
   
		// Exactly one of bind or duration must be given; neither or both are rejected.
		if (bind == null && duration == null) {
		    throw new BindOrDurationRequiredException();
		}
    
		if (bind != null && duration != null) {
		    throw new InvalidPBAttributeCombinationException();
		}
    
		if (onComplete != null) {
		    if (onComplete.trim().length() == 0)
			throw new InvalidCallbackHandlerException();
		}
    
		if (duration != null) {
		    // A blank duration, or one whose trimmed text is exactly "0", is rejected; the text is
		    // not parsed as a number.
		    if ((duration.trim().length() == 0)
			|| duration.trim().equals("0")) {
			throw new InvalidDurationException();
		    }
		}
    
		// The colour fields are re-derived from style on each call; a value that
		// AjaxUtils.checkHexaColorFormat accepts is prefixed with '#'.
		bgcolor = extractStyleProperty(BGCOLOR);
		textcolor = extractStyleProperty(TEXT_COLOR);
		progresscolor = extractStyleProperty(PROGRESS_COLOR);
		if (AjaxUtils.checkHexaColorFormat(bgcolor)) {
		    bgcolor = '#' + bgcolor;
		}
		if (AjaxUtils.checkHexaColorFormat(textcolor)) {
		    textcolor = '#' + textcolor;
		}
		if (AjaxUtils.checkHexaColorFormat(progresscolor)) {
		    progresscolor = '#' + progresscolor;
		}
    }

    
    private String generateCallBackFunction() throws JspException{
        BindProcessor bindProcessor = new BindProcessor();
        bindProcessor.setOutput(false);
        bindProcessor.setBindToFunction(false);
        bindProcessor.processBind(null, "true", null, onComplete, false,
                htmlAssembler, BindProcessor.TYPE_JAVASCRIPT, pageContext);
 
        bindProcessor.assembleImports(htmlAssembler);
 
        // function bindFn(args, cfBind) {
        String callBackFunction = htmlAssembler
                .openFunction(CFPROGRESSBAR, ONFINISH_CALLBACK_FN, true,
                        true, null);
 
        // the bind call
        // cfBind.dispatch();
        bindProcessor.generateDirectCall(htmlAssembler);
 
        // }
        htmlAssembler.closeFunction();
        htmlAssembler.newLine();
        return callBackFunction;
    }
    
    private String extractStyleProperty(String propertyname) {
	// Returns the raw text after the first colon of the first semicolon-separated pair whose name
	// matches, or null. Each pair is trimmed as a whole, so the name must end right at the colon
	// and the value keeps its leading spaces: for style "bgcolor:red; textcolor: blue", textcolor
	// yields " blue" and bgcolor yields "red".
	String value = null;
	if (style == null || style.length() == 0) {
	    return value;
	}
	StringTokenizer st = new StringTokenizer(style, ";");
	while (st.hasMoreTokens()) {
	    String pair = st.nextToken();
	    pair = pair.trim();
	    int colonIndex = pair.indexOf(':');
	    // Pairs with no colon, or starting with one, are skipped.
	    if (colonIndex <= 0)
		continue;
	    String pname = pair.substring(0, colonIndex);
	    String pvalue = pair.substring(colonIndex + 1, pair.length());
	    if (pname.equalsIgnoreCase(propertyname)) {
		value = pvalue;
		break;
	    }

	}

	return value;
    }

    /**
     * Restores every attribute and derived field to its initial value, interval included; doEndTag
     * calls it from its finally block.
     */
    public void release() {
       autodisplay = true;
       bind = null;
       onComplete = null;
       duration = null;
       height = null;
       interval = "1000";
       name = null;
       width = null;
       onError = null;
       style = null;
       bgcolor = null;
       textcolor = null;
       progresscolor = null;
       customColorStyleSet = false;
    }

    // exceptions
    public class EmptyProgressNameException extends TagValidationException {
    }

    /**
     * Thrown by validateAttribute when neither bind nor duration is set.
     */
    public class BindOrDurationRequiredException extends TagValidationException {
    }

    /**
     * Thrown by validateAttribute when both bind and duration are set.
     */
    public class InvalidPBAttributeCombinationException extends
	    TagValidationException {
    }

    /**
     * Thrown by validateAttribute when onComplete is present but blank.
     */
    public class InvalidCallbackHandlerException extends TagValidationException {
    }

    /**
     * Thrown by validateAttribute for a blank duration or one that reads "0".
     */
    public class InvalidDurationException extends TagValidationException {
    }

    public class IntervalNotDefinedException extends TagValidationException {
    }

    /**
     * Thrown by generateBindFunction for bind types other than CFC, JavaScript or URL; unlike the
     * validation exceptions it is static and extends ApplicationException.
     */
    public static class InvalidBindTypeException extends ApplicationException {
    }
}
