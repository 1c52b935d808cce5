/*
 * Generates the HTML and JavaScript for an input box with autosuggest, built on the YUI
 * AutoComplete widget. setUpPreAutosuggest imports the scripts and styles and opens two wrapping
 * divs. setUpPostAutosuggest must follow for the same id: it closes the inner div, writes an init
 * function that builds the data source and AutoComplete object, then closes the remaining divs.
 * The autosuggest attribute goes through BindProcessor. With no bind, its text becomes a static
 * JavaScript array; a CFC, JavaScript or URL bind makes it dynamic, adding a keyup handler that
 * calls the bind and an optional loading icon.
 */
package coldfusion.tagext.html.ajax;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.ApplicationException;
import coldfusion.tagext.html.form.InputTag;

import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class AutosuggestHelper implements AjaxImport
{

	/**
	 * Import key passed to AjaxImportTag.generateImports in setUpPreAutosuggest to pull in this
	 * helper's scripts and styles.
	 */
	public static final String IMPORT_TAGNAME = "CFINPUT-AUTOSUGGEST";

	public static final String AUTOSUGGESTTEXTBOX_CLASS = "autosuggestinput";
	private final static String STATIC="static";
	private final static String DYNAMIC="dynamic";
	/**
	 * Reserved bind word. Dynamic binds must reference it, and the keyup function declares a
	 * JavaScript variable of this name holding the input's current text.
	 */
	private final static String CFAUTOSUGGESTVALUE_RESWORD = "cfautosuggestvalue";
	private final static String AUTOSUGGEST="autosuggest";
	private final static String AUTOSUGGESTID = "autosuggestid";
	private final static String LOADAUTOSUGGEST = "ColdFusion.Autosuggest.loadAutoSuggest";
	private final static String CONTAINER = "container";
	private final static String LOADINGICON = "loadingicon";
	private final static String DATASOURCE = "datasource";
	private final static String ARRAY = "array";
	private final static String EMPTYARRAY = "[];";
	private final static String SPLIT = ".split(";
	private final static String DOT_ONBINDERROR = ".onbinderror";
	private final static String NEWDS_JSARRAY = " new YAHOO.widget.DS_JSArray( ";
	private final static String NEW_AUTOCOMPLETE = " new YAHOO.widget.AutoComplete( ";
	private final static String STATIC_IMGPATH = "/resources/cf/images/static.gif";
	private final static String AUTOSUGGESTCONTAINER_CLASS = "autosuggestcontainer";
	private final static String AUTOSUGGESTOUTER_CLASS="autosuggest";
	private final static String DEFSTYLES_BEFOREINPUT = "float:left;";
	private final static String DEFSTYLES_LOADINGICON = "float:left;";
	private final static String PREHIGHLIGHTCLASSNAME = ".prehighlightClassName = \"yui-ac-prehighlight\";";
	private final static String TYPEAHEAD = ".typeAhead = ";
	private final static String MAXRESULTSDISPLAYED = ".maxResultsDisplayed = ";
	private final static String USESHADOW = ".useShadow = true;";
	/**
	 * These three pieces are joined with the container id and the input id to align the
	 * container's left edge with the input's offsetLeft.
	 */
	private final static String SETLEFT_TO_AUTOSUGGESTCONTAINER_INIT="document.getElementById(";
	private final static String SETLEFT_TO_AUTOSUGGESTCONTAINER_INBETWEEN=").style.left = document.getElementById(";
	private final static String SETLEFT_TO_AUTOSUGGESTCONTAINER_END=").offsetLeft;";
	/**
	 * The trailing space is kept in the output, giving for example "_cf_autosuggest.queryDelay
	 * =500.0;".
	 */
	private final static String QUERYDELAY = ".queryDelay ";
	private final static String MINQUERYLENGTH = ".minQueryLength ";
	private final static String DOBEFOREEXPANDCONTAINER=".doBeforeExpandContainer";
	private final static String CONTAINERCOLLAPSEEVENT_SUBSCRIBE = ".containerCollapseEvent.subscribe(ColdFusion.Autosuggest.triggerOnChange);";
	private final static String RESETLOADINGICON_FUNC = "resetLoadingIcon";
	private final static String DOT_VALUEPRESENT=".valuePresent";
	private final static String FUNC_CHECKTOMAKEBINDCALL="ColdFusion.Autosuggest.checkToMakeBindCall(";
	private final static String AUTOCOMPLETE_MIN_JS = "/yui/autocomplete/autocomplete-min.js";
	private final static String CFAUTOSUGGEST_JS = "/package/cfautosuggest.js";


	/**
	 * Marks the assembler as holding an Ajax component, then imports YUI and ColdFusion
	 * stylesheets and scripts. The autocomplete script supplies the YAHOO.widget.DS_JSArray and
	 * AutoComplete classes that the generated init code instantiates.
	 */
	public void generateImports(String importIdentifier, HtmlAssembler htmlAssembler) {
		htmlAssembler.setAjaxComponent(true);
		htmlAssembler.importStylesheet("/resources/yui/yui.css");
		htmlAssembler.importStylesheet("/resources/cf/cf.css");
		htmlAssembler.importJS("/yui/yahoo-dom-event/yahoo-dom-event.js");
		htmlAssembler.importJS("/yui/animation/animation-min.js");
		htmlAssembler.importJS(AUTOCOMPLETE_MIN_JS);
		htmlAssembler.importJS("/package/cfajax.js");
		htmlAssembler.importJS(CFAUTOSUGGEST_JS);
	}

	/**
	 * Opens the outer div, with id+"autosuggest" and class "autosuggest", and then an inner
	 * float:left div that wraps the input. setUpPostAutosuggest closes the inner one first and the
	 * outer one last, so the two calls must be paired.
	 */
	public static void setUpPreAutosuggest(String id, InputTag inputtag, PageContext ctx) throws JspException {
		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(ctx, true);
		AjaxImportTag.generateImports(AutosuggestHelper.IMPORT_TAGNAME, htmlAssembler);
		htmlAssembler.openDivTag(id+AUTOSUGGEST, AUTOSUGGESTOUTER_CLASS, null);
		htmlAssembler.openDivTag(null, null, DEFSTYLES_BEFOREINPUT);
	}
	public static void setUpPostAutosuggest(String id, InputTag inputtag, PageContext ctx ) throws JspException {
		HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(ctx, true);
		htmlAssembler.closeDivTag();//close the float:left div

		// Starts as static and is reassigned from the bind type once processBind has run.
		String autosuggestType = STATIC;
		htmlAssembler.openScriptTag();
		htmlAssembler.appendContent("var ");
		String functionName = htmlAssembler.openFunction(AUTOSUGGEST,"init", true, true,null);
		// The array is declared empty inside the init function. A dynamic autosuggest leaves it
		// empty, and the data source at the next step is always built over it.
		htmlAssembler.appendContent("var ").appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(ARRAY).appendContent("=").appendContent(EMPTYARRAY);
		htmlAssembler.newLine();
		BindProcessor bindProcessor = null;
		String autosuggest = inputtag.getAutosuggest();
		bindProcessor = new BindProcessor();
		// Registers cfautosuggestvalue so the processor can report it when a dynamic bind fails to
		// use it. The id is added as the autosuggestid bind parameter.
		bindProcessor.addReservedWord(CFAUTOSUGGESTVALUE_RESWORD);
		bindProcessor.setOutput(false);
		bindProcessor.setBindToFunction(true);
		bindProcessor.setErrorHandler(inputtag.getOnBindError());
		bindProcessor.addBindToParam(AUTOSUGGESTID, HtmlAssembler.doubleQuote(id));
		
		bindProcessor.processBind(LOADAUTOSUGGEST, "true", null, autosuggest, true, htmlAssembler, -1, ctx);
		
		// TYPE_NONE means a plain list. CFC, JavaScript and URL binds make the input dynamic, and
		// any other bind type is rejected with InvalidBindTypeException.
		if(bindProcessor.getBindType() == BindProcessor.TYPE_NONE) {//static
			autosuggestType = STATIC;
		} else if((bindProcessor.getBindType() == BindProcessor.TYPE_CFC)||(bindProcessor.getBindType() == BindProcessor.TYPE_JAVASCRIPT)||(bindProcessor.getBindType() == BindProcessor.TYPE_URL)) {//dynamic
			autosuggestType = DYNAMIC;
		} else {//error
			throw new InvalidBindTypeException();
		}
		String delimiter = inputtag.getDelimiter();
		// An explicitly empty delimiter is rejected for both modes. A null delimiter is allowed
		// and, in static mode only, defaults to a comma.
		if(delimiter != null && delimiter.equals("")) {
			throw new DelimiterEmptyException();
		}
		//now fill-up the static autosuggest..
		//construct javascript static array
		if(autosuggestType.equalsIgnoreCase(STATIC)) {
			if(delimiter == null) {
				delimiter = ",";
			}
			// Backslashes in both the delimiter and the list are doubled together so they stay
			// consistent with each other once written into the double-quoted JavaScript literals
			// below. String.split then matches the delimiter as literal text.
			delimiter = delimiter.replaceAll("\\\\","\\\\\\\\");
			// Example: the list "x\y" becomes "x\\y" before splitting. A backslash delimiter is
			// doubled the same way, so the quoted pattern still matches inside the list.
			autosuggest = autosuggest.replaceAll("\\\\","\\\\\\\\");
			// Example with delimiter ",": "a, b ,c" splits to "a", " b ", "c". Each value is
			// trimmed and rejoined as "a,b,c", and the browser splits it again. String.split drops
			// trailing empty pieces, so "a,b," gives only "a" and "b".
			String[] autosuggestVals = autosuggest.split(Pattern.quote(delimiter));
			StringBuffer autosuggestBuf = new StringBuffer();
			if(autosuggestVals != null) {
				for(int i=0; i<autosuggestVals.length; i++) {
					autosuggestBuf.append(autosuggestVals[i].trim());
					if(i != autosuggestVals.length-1) {
						autosuggestBuf.append(delimiter);
					}
				}
			}
			htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(ARRAY).appendContent("=").appendContent(HtmlAssembler.doubleQuote(autosuggestBuf.toString())).appendContent(SPLIT).appendContent(HtmlAssembler.doubleQuote(delimiter)).appendContent(");");
		} else if(autosuggestType.equalsIgnoreCase(DYNAMIC)) {
			// A dynamic bind that never referenced the cfautosuggestvalue reserved word fails
			// validation, and the exception lists the missing words.
			List unmatched = bindProcessor.getUnmatchedReservedWords();
			if( unmatched.size() > 0 ) {
				  throw new AjaxMissingReservedWordsException("AUTOSUGGEST", unmatched);
			}
		}
		htmlAssembler.newLine();
		// now construct the data-source
		htmlAssembler.appendContent("var ").appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(DATASOURCE).appendContent("=").appendContent(NEWDS_JSARRAY).appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(ARRAY).appendContent(");");
		htmlAssembler.newLine();
		//construct the yahoo autocomplete object
		htmlAssembler.appendContent("var ").appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent("=").appendContent(NEW_AUTOCOMPLETE).appendContent(HtmlAssembler.singleQuote(id)).appendContent(',').appendContent(HtmlAssembler.singleQuote(id+CONTAINER)).appendContent(',').appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(DATASOURCE).appendContent(");");
		htmlAssembler.newLine();
		// generate dot onbinderror property
		htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(DOT_ONBINDERROR).appendContent("=");
		// The onbinderror value is written as raw JavaScript, such as a function name, or the
		// literal null when the attribute is absent.
		if(inputtag.getOnBindError() != null) {
			htmlAssembler.appendContent(inputtag.getOnBindError()).appendContent(';');
		} else {
			htmlAssembler.appendContent("null").appendContent(';');
		}
		htmlAssembler.newLine();
		boolean showautosuggestloadingicon = inputtag.isShowautosuggestloadingicon();
		htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(PREHIGHLIGHTCLASSNAME);
		htmlAssembler.newLine();
		// Emits "true;" or "false;" from the tag's typeahead flag.
		htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(TYPEAHEAD).appendContent(new Boolean(inputtag.isTypeahead()).toString()).appendContent(';');
		htmlAssembler.newLine();
		htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(MAXRESULTSDISPLAYED).appendContent(new Integer(inputtag.getMaxresultsdisplayed()).toString()).appendContent(';');
		htmlAssembler.newLine();
		htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(USESHADOW);
		htmlAssembler.newLine();
		htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(".showloadingicon = ").appendContent(showautosuggestloadingicon).appendContent(';');
		htmlAssembler.newLine();
		htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(CONTAINERCOLLAPSEEVENT_SUBSCRIBE);
		htmlAssembler.newLine();
		htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(".").appendContent("id").appendContent("=").appendContent(HtmlAssembler.singleQuote(id));
		StringBuffer resetLoadingFunction = new StringBuffer();
		// Only dynamic inputs record whether a non-blank initial value exists. They also get the
		// named loading-icon reset function; its name is made unique with the assembler id.
		if(autosuggestType.equalsIgnoreCase(DYNAMIC)) {
			String value = inputtag.getValue();
			htmlAssembler.newLine();
			if(value != null && !(value.trim().equals("") ) ) {
				htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(DOT_VALUEPRESENT).appendContent("=").appendContent(true);
			} else {
				htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(DOT_VALUEPRESENT).appendContent("=").appendContent(false);
			}
			resetLoadingFunction.append("_cf_").append(RESETLOADINGICON_FUNC).append("_").append(htmlAssembler.getId());
			// With the icon enabled, the reset function runs both before the results container
			// expands and on the input's blur event.
			if(showautosuggestloadingicon == true) {
				htmlAssembler.newLine();
				htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(DOBEFOREEXPANDCONTAINER).appendContent("=").appendContent(resetLoadingFunction.toString()).appendContent(';');
				htmlAssembler.newLine();
				htmlAssembler.setEvent(id, true, "blur", resetLoadingFunction.toString(),null);
			}
		}
		int autosuggestbinddelay = inputtag.getAutosuggestbinddelay();
		// A negative delay or minimum length leaves the widget default untouched. A value such as
		// 500 is written through Double as "500.0".
		if(autosuggestbinddelay >= 0) {
			htmlAssembler.newLine();
			htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(QUERYDELAY).appendContent("=").appendContent(new Double(autosuggestbinddelay).toString()).appendContent(';');
		}
		int autosuggestminlength = inputtag.getAutosuggestminlength();
		if(autosuggestminlength >= 0) {
			htmlAssembler.newLine();
			htmlAssembler.appendContent("_cf_").appendContent(AUTOSUGGEST).appendContent(MINQUERYLENGTH).appendContent("=").appendContent(new Double(autosuggestminlength).toString()).appendContent(';');
		}
		htmlAssembler.newLine();
		// Registers the _cf_autosuggest object in the assembler's object cache under the input id.
		htmlAssembler.addToObjectCache( id,  "_cf_autosuggest");
		htmlAssembler.newLine();
		htmlAssembler.appendContent(SETLEFT_TO_AUTOSUGGESTCONTAINER_INIT).appendContent(HtmlAssembler.doubleQuote(id+CONTAINER)).appendContent(SETLEFT_TO_AUTOSUGGESTCONTAINER_INBETWEEN).appendContent(HtmlAssembler.doubleQuote(id)).appendContent(SETLEFT_TO_AUTOSUGGESTCONTAINER_END);
		StringBuffer onKeyUpFunctionName = new StringBuffer();
		onKeyUpFunctionName.append("_cf_").append("onKeyUp").append("_").append(htmlAssembler.getId());
		// Only dynamic inputs get the keyup handler. The _cf_autosuggest object is supplied as the
		// extra argument matching the handler's second parameter.
		if(autosuggestType.equalsIgnoreCase(DYNAMIC)) {//dynamic
			htmlAssembler.setEvent(id, true, "keyup", onKeyUpFunctionName.toString(),"_cf_"+AUTOSUGGEST);
		}
		htmlAssembler.closeFunction();
		// The init function is emitted but not called inline; it is scheduled to run on page load.
		htmlAssembler.setEventOnLoad(functionName);
		htmlAssembler.newLine();
		htmlAssembler.getContextPath();
		//generate the loading icon reset function and the keyup function
		if(autosuggestType.equalsIgnoreCase(DYNAMIC)) {//dynamic
			if(showautosuggestloadingicon) {
				String importajaxPath = htmlAssembler.getImportAjaxPath();
				// Resets the loading image, which has the id id+"_cf_button" and is written below,
				// back to static.gif under the import path, and returns true.
				htmlAssembler.openFunction(resetLoadingFunction.toString(),true, null);
				htmlAssembler.appendContent("document.getElementById(").appendContent(HtmlAssembler.doubleQuote(id+"_cf_button")).appendContent(")").appendContent(".src").appendContent("=").appendContent(HtmlAssembler.singleQuote(importajaxPath+STATIC_IMGPATH)).appendContent(';');
				htmlAssembler.newLine();
				htmlAssembler.appendContent("return true;");
				htmlAssembler.closeFunction();	
			}
	
			String[] parameters = { "arg", AUTOSUGGEST };
			htmlAssembler.openFunction(onKeyUpFunctionName.toString(),true, parameters);
			htmlAssembler.newLine();
			// Declares the reserved-word variable so the direct bind call generated below can read
			// the typed text.
			htmlAssembler.appendContent("var ").appendContent(CFAUTOSUGGESTVALUE_RESWORD).appendContent("=").appendContent("document.getElementById('"+id+"').value;");
			htmlAssembler.newLine();
			// With a positive minimum length, for example 3, the bind check is wrapped in
			// "if(document.getElementById('id').value.length >= 3){". The matching brace is added
			// after the inner block, so the two conditions must stay in sync.
			if(autosuggestminlength > 0) {
				htmlAssembler.appendContent("if(document.getElementById('"+id+"').value.length >= "+new Integer(autosuggestminlength)+"){");
			}
			htmlAssembler.newLine();
			htmlAssembler.appendContent("if( ").appendContent(FUNC_CHECKTOMAKEBINDCALL).appendContent("arg").appendContent(',').appendContent(" ").appendContent(HtmlAssembler.doubleQuote(id)).appendContent(',').appendContent(" ").appendContent(AUTOSUGGEST).appendContent(',').appendContent(" ").appendContent(CFAUTOSUGGESTVALUE_RESWORD).appendContent(") ){");
			// The bind call runs only when checkToMakeBindCall, given the event argument, the id,
			// the autosuggest object and the typed value, returns true. The brace on the following
			// lines closes this if.
			bindProcessor.generateDirectCall(htmlAssembler);
			htmlAssembler.newLine();
			htmlAssembler.appendContent("\t").appendContent('}');
			if(autosuggestminlength > 0) {
				htmlAssembler.newLine();
				htmlAssembler.appendContent('}');
			}
			htmlAssembler.closeFunction();
			htmlAssembler.newLine();
		}//end of dynamic bit
		htmlAssembler.closeScriptTag();
		// The loading-icon div and its image are written only for dynamic inputs with the icon
		// enabled, placed after the script and before the results container.
		if(autosuggestType.equalsIgnoreCase(DYNAMIC)&&(showautosuggestloadingicon== true)) {
			htmlAssembler.openDivTag(id+LOADINGICON, null, DEFSTYLES_LOADINGICON);
			htmlAssembler.newLine();
			htmlAssembler.appendContent("<img id=").appendContent(HtmlAssembler.singleQuote(id+"_cf_button")).appendContent(" ").appendContent("src=").appendContent(HtmlAssembler.doubleQuote(htmlAssembler.getImportAjaxPath()+STATIC_IMGPATH)).appendContent("/").appendContent('>');
			htmlAssembler.closeDivTag();//loading icon closed here
		}
		// Empty container div that AutoComplete fills with results. Its id, id+"container",
		// matches the second argument passed to the widget. The final close ends the outer div
		// from setUpPreAutosuggest.
		htmlAssembler.openDivTag(id+CONTAINER, AUTOSUGGESTCONTAINER_CLASS, DEFSTYLES_BEFOREINPUT);
		htmlAssembler.closeDivTag();//container generator
		htmlAssembler.closeDivTag();//top-level close-div
	}

	/**
	 * Carries the attribute name and the missing reserved words joined by commas. Example: a list
	 * of "a" and "b" gives "a,b", and an empty list gives "".
	 */
	public static class AjaxMissingReservedWordsException extends TagValidationException {
		 public String missingWords = "";
		 public String attribute;
		 
		 public AjaxMissingReservedWordsException(String attribute, List missingReservedWords) {
		        this.attribute = attribute;
		        for(int i=0; i<missingReservedWords.size(); i++) {
		          if(i>0) {
		            missingWords = missingWords+",";
		          }
		          missingWords = missingWords+missingReservedWords.get(i);
		        }
		  }
	}
	
	/**
	 * Thrown when processBind yields a bind type other than none, CFC, JavaScript or URL.
	 */
	public static class InvalidBindTypeException extends ApplicationException {
	}
	/**
	 * Thrown when the delimiter attribute is set to an empty string.
	 */
	public static class DelimiterEmptyException extends TagValidationException {
	}
}
