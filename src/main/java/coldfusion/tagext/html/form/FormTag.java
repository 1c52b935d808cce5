/*
 * Renders a CFFORM tag as an HTML form, a Flash form compiled from an MxmlObject, or an XML form
 * compiled from an XFormObject, picked by the format attribute. Setters collect attributes before
 * doStartTag runs. doStartTag names the form, checks nesting and skin, creates the format's
 * builder object and, for HTML, writes the opening form element with its validation onsubmit call.
 * Child field objects gather in the children vector while the body runs, and doAfterBody copies
 * the buffered body out only for HTML. doEndTag writes hidden server-validation fields and head
 * JavaScript, or compiles the Flash or XML output, then resets most fields so the handler can be
 * reused; doFinally switches CFOUTPUT mode back off.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.FormCache;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.runtime.Scope;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.html.HtmlheadTag;
import coldfusion.tagext.html.ajax.AjaxImport;
import coldfusion.tagext.html.ajax.AjaxImportTag;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.lang.DocumentTag;
import coldfusion.tagext.validation.IllegalSwitchValueException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.TryCatchFinally;

/**
 * Acts as the root FormParent for its field children, buffers its body, and takes part in
 * try/catch/finally handling so doFinally always runs after the tag.
 */
public class FormTag extends GenericTag implements FormParent, BodyTag, TryCatchFinally, AjaxImport {

    public static final String IMPORT_TAGNAME = "CFFORM";

    // scripts for AJAX-enabled form
    public static final String IMPORT_CFFORM_JS = "/cfform.js";
    public static final String IMPORT_MASKS_JS = "/masks.js";
    public static final String IMPORT_CFFORM_HISTORY = "/cfformhistory.js";

    /**
     * Captured once, when the handler is built; it supplies the request context path and the
     * formCounter used to generate names for unnamed forms.
     */
    FusionContext fsncntx = FusionContext.getCurrent();
    /**
     * Created in doStartTag only for FLASH or MXML format, and read by doEndTag, so the start tag
     * must run first.
     */
    MxmlObject mxmlObject;
    /**
     * Created in doStartTag only for XML format; doEndTag adds this form to it and compiles it.
     */
    XFormObject xformObject;
    /**
     * Copy of pageContext taken in doStartTag.
     */
    PageContext pgcontxt;

    String name;
    String idAttribute;
    /**
     * Mirrors name and forms the client validation function name: a form named "order" submits
     * through _CF_checkorder.
     */
    String nameForFunction;
    /**
     * An empty action means "post back to the current script"; the default is filled in from the
     * CGI scope at start for HTML and at end for FLASH and XML.
     */
    String action = "";
    String method = "post";
    /**
     * Kept in uppercase because the branches in doStartTag and doEndTag compare it with
     * case-sensitive equals.
     */
    String format = "HTML";

    /**
     * Directory of the form scripts taken from the runtime settings; the constructor strips a
     * trailing slash or falls back to the context path.
     */
    String scriptSrc = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
    /**
     * True only after setScriptsrc receives a non-blank value; it makes doStartTag push scriptSrc
     * into the HtmlAssembler and doEndTag reset it again.
     */
    boolean isScriptSrcSet = false;
    String passthrough;
    String codebase;
    String archive;

    String width;
    String height;
    String skin;
    String style;

    String onSubmit;
    String onError;
    String onSuccess;

    /** Non-null if explicitly set (configured). */
    Boolean accessible = null;

    // Only used by Flash forms.
    Long timeout = new Long(0);

    boolean preserveData;
    boolean submitOnce;

    /**
     * Field objects added through addChild, in order; outputHiddenFormFields walks them
     * recursively.
     */
    Vector children;
    /**
     * Each entry is cast to FormFieldData in doEndTag; any entry at all makes doEndTag emit the
     * mask-focus script.
     */
    Vector childrenWithMask;
    Object firstChild; // the first non-hidden child of the form, so that we can then set focus to it by default with JavaScript

    /**
     * Extra attributes written verbatim onto the opening form element; an "id" key is removed from
     * this map when it is used as the element id.
     */
    Map props;

    // Form cache id and the items put into the form cache for Flash forms.
    String formCacheID;
    /**
     * Name-to-object items for a Flash form; the whole map is stored in FormCache at the end tag
     * and only its id reaches the client.
     */
    Map formCache;
    /**
     * Reset to 1 in doStartTag for each form.
     */
    int formItemCounter;

    /**
     * Container id reported by the HtmlAssembler; a non-empty value makes the HTML form
     * Ajax-enabled, adding the Ajax imports and an Ajax onsubmit handler.
     */
    String containerId; 

    /**
     * Thrown by validateParentTags with the name of the forbidden enclosing tag.
     */
    public static class InvalidFormTagNestingException extends TagValidationException
    {
        public String parentTag;
        private final FormTag formTag;
        public InvalidFormTagNestingException(FormTag formTag, String parentTag)
        {
            this.formTag = formTag;
            this.parentTag = parentTag;
        }
    }
    
    /**
     * Thrown when compiling the Flash form fails for any reason; the underlying exception is not
     * attached.
     */
    public static class mxmlCompileException extends ApplicationException {
        private final FormTag formTag;
        public mxmlCompileException(FormTag formTag) {
            this.formTag = formTag;
        }
    }
    
    /**
     * Thrown when writing the compiled XML form fails; name carries the skin that was in use.
     */
    public static class xslCompileException extends ApplicationException {
        public String name;
        private final FormTag formTag;
        public xslCompileException(FormTag formTag, String name) {
            this.formTag = formTag;
            this.name = name;
        }
    }
    
    /**
     * Maps a validate type to the suffix appended to the field name for its hidden
     * server-validation input, so "age" with RANGE becomes "age_CFFORMRANGE". Lookups use the type
     * string as given, so only these uppercase spellings match, and pairs such as REGEX and
     * REGULAR_EXPRESSION share one suffix.
     */
    static HashMap serverValidationMap = new HashMap();
    static  {
        serverValidationMap.put("TIME","_CFFORMTIME");
        serverValidationMap.put("RANGE","_CFFORMRANGE");
        serverValidationMap.put("MAXLENGTH","_CFFORMMAXLENGTH");
        serverValidationMap.put("REGEX","_CFFORMREGEX");
        serverValidationMap.put("REGULAR_EXPRESSION","_CFFORMREGEX");
        serverValidationMap.put("DATE","_CFFORMDATE");
        serverValidationMap.put("USDATE","_CFFORMUSDATE");
        serverValidationMap.put("EURODATE","_CFFORMEURODATE");
        serverValidationMap.put("FLOAT","_CFFORMFLOAT");
        serverValidationMap.put("INTEGER","_CFFORMINTEGER");
        serverValidationMap.put("REQUIRED","_CFFORMREQUIRED");
        serverValidationMap.put("CREDITCARD","_CFFORMCREDITCARD");
        serverValidationMap.put("EMAIL","_CFFORMEMAIL");
        serverValidationMap.put("SSN","_CFFORMSSN");
        serverValidationMap.put("SOCIAL_SECURITY_NUMBER","_CFFORMSSN");
        serverValidationMap.put("TELEPHONE","_CFFORMTELEPHONE");
        serverValidationMap.put("ZIPCODE","_CFFORMZIPCODE");
        serverValidationMap.put("URL","_CFFORMURL");
        serverValidationMap.put("NOBLANKS","_CFFORMNOBLANKS");
        serverValidationMap.put("UUID","_CFFORMUUID");
        serverValidationMap.put("GUID","_CFFORMGUID");
        serverValidationMap.put("BOOLEAN","_CFFORMBOOLEAN");
        serverValidationMap.put("NUMERIC","_CFFORMNUMERIC");
    }

    /**
     * Field types that get an empty hidden input so client-side validation finds a form field for
     * them; matching is exact and case-sensitive.
     */
    private static ArrayList appletTags = new ArrayList();
    static {
        appletTags.add("CFSLIDER");
        appletTags.add("CFTEXTINPUT");
        appletTags.add("CFAPPLET");
        appletTags.add("CFGRID");
        appletTags.add("CFTREE");
        appletTags.add("CFCALENDAR");
    }

    /**
     * Values accepted by setFormat, compared after trimming and uppercasing.
     */
    private static ArrayList formatTypes = new ArrayList();
    static {
        formatTypes.add("HTML");
        formatTypes.add("FLASH");
        formatTypes.add("XML");
    }

    /**
     * Skins accepted for FLASH format only; doStartTag checks the uppercased skin against this
     * list.
     */
    private static ArrayList skinTypes = new ArrayList();
    static {
        skinTypes.add("HALOBLUE");
        skinTypes.add("HALOGREEN");
        skinTypes.add("HALOORANGE");
        skinTypes.add("HALOSILVER");
    }

    /**
     * Prepares empty child, mask, property and cache collections and normalizes scriptSrc. The
     * trailing slash is stripped before the blank check, so "/CFIDE/scripts/" becomes
     * "/CFIDE/scripts", while a lone "/" becomes empty and then falls back to the context path
     * plus "/CFIDE/scripts".
     */
    public FormTag() {
        children = new Vector();
        childrenWithMask = new Vector();
        firstChild = null;
        props = new HashMap();
        formCacheID = "0";
        formCache = new HashMap();
        formItemCounter = 0;

        // Get the runtime property that indicates the JavaScript location and make sure
        // that it does not end with "/".
        //
        if( scriptSrc != null && scriptSrc.endsWith("/") )
        {
            scriptSrc = scriptSrc.substring(0, scriptSrc.length() - 1);
        }

        // Set scriptSrc to default if the runtime value is empty.
        //
        if( scriptSrc == null || scriptSrc.trim().length() == 0 )
        {
            scriptSrc = fsncntx.getRequest().getContextPath() + "/CFIDE/scripts";
        }

        isScriptSrcSet = false;

        // Defaults for applet-based fields: codebase from the runtime settings, and the applet jar
        // under the web application's context path.
        this.codebase = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormCodeBaseUrl();
        this.archive = fsncntx.getRequest().getContextPath() + "/CFIDE/classes/cfapplets.jar";
    }

    public void setName(String s) {
        name = s.trim();
    }

    public String getName() {
        return name;
    }

    public void setAction(String s) {
        action = s.trim();
    }

    public void setMethod(String s) {
        method = s.trim();
    }

    /**
     * Rejects any value outside formatTypes before storing it uppercased, so "flash " is stored as
     * "FLASH". XML without a skin gets the "default" skin, because doEndTag compiles XML output
     * only when a skin other than "none" is set.
     */
    public void setFormat(String s) {
        //validate format type
        if (formatTypes.indexOf(s.trim().toUpperCase()) == -1)
            throw new IllegalSwitchValueException("CFForm", "Format", s, formatTypes);
        // XML format uses the "default" skin unless a skin is set.
        if (s.equalsIgnoreCase("xml") && skin == null) {
            setSkin("default");
        }

        format = s.trim().toUpperCase();
    }

    public void setAccessible(Boolean accessible)
    {
        this.accessible = accessible;
    }

    public void setPreserveData(boolean b) {
        preserveData = b;
    }

    public void setPassthrough(String s) {
        passthrough = s;
    }

    public void setCodebase(String s) {
        codebase = s.trim();
    }

    public void setArchive(String s) {
        this.archive = s.trim();
    }

    /**
     * Accepts either a directory or a script file. "/js/cfform.js" keeps "/js", and a bare
     * "cfform.js" with no slash becomes "." (the current directory). A null or blank value leaves
     * the runtime default in place and isScriptSrcSet false.
     */
    public void setScriptsrc(String s)
    {
        if( s != null )
        {
            s = s.trim();

            if( s.length() > 0 )
            {
                // If a .js file is given, strip the file name together with
                // the last "/" to keep only the directory.
                //
                if( s.toLowerCase().endsWith(".js") )
                {
                    int lastpos = s.lastIndexOf('/');
                    s = (lastpos >= 0) ? s.substring(0, lastpos) : ".";
                }

                // Store the scriptsrc only if it is not empty.
                //
                scriptSrc = s;
                isScriptSrcSet = true;
            }
        }
    }

    public void setWidth(String w) {
        width = w;
    }

    public void setHeight(String h) {
        height = h;
    }

    public void setSubmitOnce(boolean b) {
        submitOnce = b;
    }

    public void setSkin(String skin) {
        this.skin = skin.trim();
    }

    public void setStyle(String style) {
        this.style = style;
    }

    public void setOnSubmit(String s) {
        onSubmit = s;
    }

    public void setOnError(String s) {
        onError = s;
    }

    public void setOnSuccess(String onSuccess) {
        this.onSuccess = onSuccess;
    }
    /**
     * Converts seconds to milliseconds: 30 is stored as 30000.
     */
    public void setTimeout(long timespan) {
        timeout = new Long(timespan * 1000);
    }

    /**
     * Replaces props wholesale with the caller's map and removes ENABLECAB from that same map, so
     * it is never written as a form attribute.
     */
    public void setAttributecollection(Map o) {
        props = o;

        // Make sure that the ENABLECAB attribute in the attributes collection is removed.
        props.remove("ENABLECAB");
    }

    /**
     * Children are kept in insertion order, which is the order their hidden validation fields are
     * written.
     */
    public void addChild(Object tag) {
        children.add(tag);
    }

    public Vector getChildren() {
        return children;
    }

    public Map getProps() {
        return props;
    }

    public FormParent getThisParentObject() {
        return this;
    }


    // Uses timeout property; must be called after timeout property is set.
    private String populateFormCache(Object obj) {
        // Returns the cache id string that doEndTag passes to the Flash form as a flash variable.
        return FormCache.getFormCacheInstance().put(obj, timeout);
    }

    /**
     * A second item under the same name replaces the first.
     */
    void addFormCacheItem(String name, Object obj) {
        formCache.put(name, obj);
    }

    /**
     * Resolved lazily on first use by validateParentTags and kept for later calls.
     */
    static Class menuTagClass;
    static Class menuItemTagClass;

    /**
     * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so callers
     * need no throws clause.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }catch(ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * A form may not sit inside CFMENU or CFMENUITEM; the CFMENU check runs first, so a form
     * inside both reports CFMENU.
     */
    public void validateParentTags() {
        if (isChildOf((menuTagClass == null) ? (menuTagClass = classForName("coldfusion.tagext.html.ajax.MenuTag")) : menuTagClass))
            throw new InvalidFormTagNestingException(this, "CFMENU");
        if(isChildOf((menuItemTagClass == null) ? (menuItemTagClass = classForName("coldfusion.tagext.html.ajax.MenuItemTag")) : menuItemTagClass))
            throw new InvalidFormTagNestingException(this, "CFMENUITEM");
    }

    public String getIdAttribute() {
        return idAttribute;
    }

    //AjaxImport interface
    public void generateImports(String tagName, HtmlAssembler htmlAssembler) {
        htmlAssembler.importJS("/package/cfajax.js");
        htmlAssembler.importJS(IMPORT_CFFORM_JS, null, false);
        htmlAssembler.importJS(IMPORT_MASKS_JS, null, false);
        htmlAssembler.importJS(IMPORT_CFFORM_HISTORY, null, false);
    }

    //Tag interface
    public int doStartTag() throws JspException {
        onTagStart();
        if (name == null) {
            name = "CFForm_" + fsncntx.formCounter;
            fsncntx.formCounter++;
        }
        nameForFunction = name;

        pgcontxt = pageContext;
        formItemCounter = 1;

        // Validate parent tag of this tag: make sure it is not enclosed
        // by forbidden parent.
        validateParentTags();

        // The scriptSrc override has to reach the assembler before any head content is written
        // below.
        HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(this.pageContext, false);
        if (isScriptSrcSet) {
        htmlAssembler.setScriptSrc(scriptSrc);
        } 

        // validate skin type
        if (format.equalsIgnoreCase("FLASH") && skin != null && skinTypes.indexOf(skin.toUpperCase()) == -1)
            throw new IllegalSwitchValueException("CFForm", "Skin", skin, skinTypes);

        // Turns CFOUTPUT mode on for the whole tag; doFinally turns it off again.
        if (this.out instanceof coldfusion.runtime.CFOutput)
            ((coldfusion.runtime.CFOutput)out).cfoutput(true);
        if (format.equals("HTML")) {
        
            // Generate the imports for an AJAX-enabled form if the container id is set.
            containerId = htmlAssembler.getContainerId();
            if (containerId != null && !containerId.equals("")) {
                AjaxImportTag.generateImports("CFFORM", htmlAssembler); 
            }
            // Flushes pending head content before the form element is written.
            htmlAssembler.writeHead(out);

            // Default the action to the current script.
            boolean actionFromRequest = false;
            // For an empty action, the target is the current script plus any query string:
            // SCRIPT_NAME "/app/edit.cfm" with QUERY_STRING "id=5" gives "/app/edit.cfm?id=5", and
            // actionFromRequest marks it for encoding.
            if (action.length() == 0) {
                Scope s = (Scope) ((NeoPageContext)pageContext).SymTab_findBuiltinScope("CGI");
                if (s != null && s.containsKey("SCRIPT_NAME")) {
                    if (s.get("QUERY_STRING").toString().length() > 0)
                        action = s.get("SCRIPT_NAME").toString() + "?" + s.get("QUERY_STRING").toString();
                    else
                        action = s.get("SCRIPT_NAME").toString();
                    actionFromRequest = true;
                }
            }

            try {
                out.write("<form");

                //id and name
                if (name.startsWith("CFForm_")) {
                   if (props.containsKey("id")) {
                      idAttribute = (String) props.remove("id");
                      out.write(" id=\"" + idAttribute + "\"");
                   } else {
                      idAttribute = name;
                      out.write(" name=\"" + name + "\"");
                      out.write(" id=\"" + idAttribute + "\"");
                   }
                } else { //not generated, then set name
                   out.write(" name=\"" + name + "\"");
                   if (props.containsKey("id")) {
                      idAttribute = (String) props.remove("id");
                      out.write(" id=\"" + idAttribute + "\"");
                   } else {
                      idAttribute = name;
                      out.write(" id=\"" + idAttribute + "\"");
                   }
                }

                if (action.length() > 0)
                    out.write(" action=\"" + (actionFromRequest ? encodeAttributeValue(action) : action) + "\"");
                out.write(" method=\"" + method + "\"");

                // add style attribute
                if (style != null)
                    out.write(" style=\"" + style + "\"");

                //Any other thing within props, like eventhandlers
                //should go into form.
                Iterator keys = props.keySet().iterator();

                // Remaining props become attributes with lowercased keys; empty values are skipped
                // and other values are written unencoded.
                while (keys.hasNext()) {
                    String thisKey = String.valueOf(keys.next());
                    String thisValue = String.valueOf(props.get(thisKey));
                    if (thisValue.length() > 0)
                        out.write(" " + thisKey.toLowerCase() + "=\"" + thisValue + "\"");
                }

                // Write the onsubmit function if this is a CFAjax-enabled form.
                if (containerId != null && !containerId.equals("")) {
                    out.write(" onsubmit=\"return "); 
                    out.write(CFAJAXCHECKFORM);// Ajax checkForm function 
                    out.write("(this, _CF_check" + nameForFunction);
                    out.write("," + HtmlAssembler.singleQuote(containerId)); 
                    if (onSuccess != null) out.write(", "+onSuccess);
                    if (onError != null) out.write(", " + onError);
                    out.write(")\"");
                } 
                else {
                    // Write the onsubmit function if this is not an Ajax-enabled form.
                    out.write(" onsubmit=\"return _CF_check" + nameForFunction + "(this)\""); //onsubmit for form validation
                }

                // Passthrough text is appended raw inside the tag, after all other attributes.
                if (passthrough != null)
                    out.write(" " + passthrough);

                out.write(">");
            }
            catch (Exception ex) {
        }
        } else if (format.toUpperCase().equals("MXML") || format.toUpperCase().equals("FLASH"))
            mxmlObject = new MxmlObject();
        else if (format.equalsIgnoreCase("XML")) {
            xformObject = new XFormObject();
        }
        // Buffers the body so doAfterBody can decide whether to write it.
        return EVAL_BODY_BUFFERED;
    }

    /**
     * Only HTML copies the buffered body text to the enclosing writer; for other formats the text
     * is dropped. Returning SKIP_BODY evaluates the body once.
     */
    public int doAfterBody() throws JspException {
        if (format.equals("HTML")) {
            try {
                JspWriter enc = bodyContent.getEnclosingWriter();
                bodyContent.writeOut(enc);
            }
            catch (IOException ex) {
                throw new OutputException(ex);
            }
        }
        return SKIP_BODY;
    }

    /**
     * Closes the form for the chosen format, publishes the Flash, MXML or XML result as a page
     * attribute under the form name, and resets the handler's fields for reuse.
     */
    public int doEndTag() throws JspException {
        if (format.equals("HTML")) {
            // Hidden validation fields must be written before the closing tag so they are
            // submitted with the form.
            outputHiddenFormFields(this);
            // Builds the validation script for this form from its children.
            JavascriptHelper  jHelper = new JavascriptHelper(this);
            StringBuffer maskScript = null;
            try {
               out.write("</form>\n");
                    
               // The mask script is built twice, once for browsers with document.getElementById
               // and once for document.all. Focusing each masked field applies its mask to the
               // initial value; the first block uses an InputTagData's id, the second always uses
               // the field name.
               if (childrenWithMask.size() > 0)
               { 
                  maskScript = new StringBuffer();
                  maskScript.append( "// set focus to each field with a mask, to apply default mask to initial value\n" );
                  maskScript.append( "if( document.getElementById )\n" );

                  try 
                  {
                     Enumeration elementsEnum;
                     maskScript.append( "{\n" );
                     
                    // Write the code to set the focus for all fields with
                    // masks to start off the mask formatting.
                     elementsEnum = childrenWithMask.elements();
                     while (elementsEnum.hasMoreElements()) 
                     {
                        FormFieldData child = (FormFieldData) elementsEnum.nextElement();
                        String id = child.name;
                        if( child instanceof InputTagData )
                          id = ((InputTagData) child).id;
                          
                        maskScript.append( "    document.getElementById('" + id + "').focus();\n" );
                     }
                      
                      // Now set focus to first form field (if it's a text field)
                      if( firstChild != null )
                      {
                        String id = ((FormFieldData) firstChild).name;
                        if( firstChild instanceof InputTagData )
                          id = ((InputTagData) firstChild).id;

                        maskScript.append( "    // set focus to first field in the form\n" );
                        maskScript.append( "    if( document.getElementById('" + id + "').type == \"text\" )\n" );
                        maskScript.append( "    {\n" );
                        maskScript.append( "        document.getElementById('" + id + "').focus();\n" );
                        maskScript.append( "    }\n" );
                     }
                  }
                  catch (Exception ex)
                  {
                     // ignore this -- we will just skip over it.
                  }
                  // The closing brace is appended even when the loop above failed part way, so the
                  // generated script stays balanced.
                  maskScript.append( "}\n" );
                  maskScript.append( "if( document.all )\n" );
                  maskScript.append( "{\n" );

                  try 
                  {
                     Enumeration elementsEnum;
                     
                    // Write the code to set the focus for all fields with
                    // masks to start off the mask formatting.
                     elementsEnum = childrenWithMask.elements();
                     while (elementsEnum.hasMoreElements()) 
                     {
                        FormFieldData child = (FormFieldData) elementsEnum.nextElement();
                        maskScript.append( "    document.all['" + child.name + "'].focus();\n" );
                     }
                      
                      // Now set focus to first form field (if it's a text field)
                      if( firstChild != null )
                      {
                        maskScript.append( "    // set focus to first field in the form\n" );
                        maskScript.append( "    if( document.all('" + ((FormFieldData) firstChild).name + "').type == \"text\" )\n" );
                        maskScript.append( "    {\n" );
                        maskScript.append( "        document.all['" + ((FormFieldData) firstChild).name + "'].focus();\n" );
                        maskScript.append( "    }\n" );
                     }
                  }
                  catch (Exception ex)
                  {
                     // ignore this -- we will just skip over it.
                  }
                  
                  // Ends the document.all block.
                  maskScript.append( "}\n" );
               }          
               HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(this.pageContext, false);          
               // On the top page the mask script goes inline right after the form; other pages
               // receive it through the assembler below, as an onload function.
               if (maskScript != null && htmlAssembler.isTopPage()) { 
                  out.write("<script  type=\"text/javascript\">\n");
                  out.write(maskScript.toString());
                  out.write("</script>\n");
               }
               try {
                  // Inside a CFDOCUMENT ancestor no head script is written, including the
                  // non-top-page mask function.
                  if( !isDocumentTagParent())
                  {
                     HtmlheadTag.writeToHead( jHelper.getJSString(), out );    
                     if (maskScript != null && !htmlAssembler.isTopPage()) { // If this is a non_top page.. write it using the assembler.. 
                         htmlAssembler.openScriptTag();                    
                         // Wraps the mask script in a named function, registers it to run on load,
                         // and flushes it into the head.
                         String fn = htmlAssembler.openFunction("CFFORM", "maskInit", true, true, null);
                         htmlAssembler.appendContent(maskScript.toString());
                         htmlAssembler.closeFunction();
                        htmlAssembler.setEventOnLoad(fn);
                        htmlAssembler.closeScriptTag();
                            htmlAssembler.writeHead(out);
                     }
                  }
               }
               catch (HtmlheadTag.InvalidHtmlHeadException ex)
               {
                  // When the script cannot go into the page head, it is written inline at the end
                  // of the form instead.
                  out.write(jHelper.getJSString());
                  if (maskScript != null && !htmlAssembler.isTopPage()) { 
                     out.write("<script  type=\"text/javascript\">\n");
                     out.write(maskScript.toString());                  
                     out.write("</script>\n");
                  }
               }
            }

            catch (IOException ex) {
                throw new OutputException(ex);
            }
        } else if (format.equals("FLASH")) {
            
            // Same default action as the HTML start tag, but stored without entity encoding.
            if (action.length() == 0) {
                Scope s = (Scope) ((NeoPageContext)pageContext).SymTab_findBuiltinScope("CGI");
                if (s != null && s.containsKey("SCRIPT_NAME")) {
                    if (s.get("QUERY_STRING").toString().length() > 0)
                        action = s.get("SCRIPT_NAME").toString() + "?" + s.get("QUERY_STRING").toString();
                    else
                        action = s.get("SCRIPT_NAME").toString();
                }
            }
            // For Flash, the helper is given only the form's script includes rather than the field
            // validation script.
            JavascriptHelper jHelper = new JavascriptHelper();
            jHelper.includeJSFiles(this);

            try {
                try {
                    if( !isDocumentTagParent())
                    {
                       HtmlheadTag.writeToHead( jHelper.getJSString(), out );       
                    }
                }
                catch (HtmlheadTag.InvalidHtmlHeadException heade)
                {
                    out.write(jHelper.getJSString());
                }
            }
            catch (IOException ex) {
                throw new OutputException(ex);
            }

            // put the form items into the form cache and pass the cache id
            // to the Flash form.
            formCacheID = this.populateFormCache(formCache);
            // The Flash form finds its cached items through a flash variable named after the form:
            // a form "f" gets "__f_cacheid".
            mxmlObject.getFlashVarProps().put("__" + this.name + "_cacheid", this.formCacheID);
            mxmlObject.addForm(this);

            try {
                // Any failure while compiling or writing the Flash output is reported as
                // mxmlCompileException.
                out.write(new MxmlOutput().compile(this.pageContext, mxmlObject));
            }
            catch (Exception ex) {
                throw new mxmlCompileException(this);
            }

            // Publishes the form's string form as a page attribute under the form name.
            pageContext.setAttribute(this.name, mxmlObject.toString());
        } else if (format.equals("MXML")) {
            JavascriptHelper  jHelper = new JavascriptHelper();
            jHelper.includeJSFiles(this);
           try {
                try {
                    if( !isDocumentTagParent())
                       HtmlheadTag.writeToHead( jHelper.getJSString(), out );    
                }
                catch (HtmlheadTag.InvalidHtmlHeadException heade)
                {
                    out.write(jHelper.getJSString());
                }
            }
            catch (IOException ex) {
                throw new OutputException(ex);
            }
            mxmlObject.addForm(this);
            pageContext.setAttribute(this.name, mxmlObject.toString());
        } else if (format.equals("XML")) {
            if (action.length() == 0) {
                Scope s = (Scope) ((NeoPageContext)pageContext).SymTab_findBuiltinScope("CGI");
                if (s != null && s.containsKey("SCRIPT_NAME")) {
                    if (s.get("QUERY_STRING").toString().length() > 0)
                        action = s.get("SCRIPT_NAME").toString() + "?" + s.get("QUERY_STRING").toString();
                    else
                        action = s.get("SCRIPT_NAME").toString();
                }
            }
            // The compiled form is only written if a skin other than "none" is set.
            xformObject.addForm(this);
            if (skin != null && !(skin.equalsIgnoreCase("none"))) {
            try {
                    //write out in place the XSL style sheet
                    out.write(xformObject.compile(this));
                }
                catch(IOException ex){
                    // error getting JspWriter or writing to it;
                    throw new xslCompileException(this, skin);
                }
            }
            // The XML form is published under the form name even when no compiled output was
            // written.
            pageContext.setAttribute(this.name, xformObject.toString());
        }
        // Reset the implicit javascript source file for CFFORM.
        if( isScriptSrcSet )
        {
            HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(this.pageContext, false);
            htmlAssembler.resetScriptSrc();
        }

        //clean up everything to reflect a blank slate that can be reused
        this.name = null;
        this.action = "";
        method = "post";
        format = "HTML";
        // The runtime value for the implicit javascript source file may have changed
        // so update it here.
        this.scriptSrc = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
        this.passthrough = null;
        codebase = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormCodeBaseUrl();

        // New collections are created rather than cleared, so objects handed out earlier through
        // getChildren or getProps keep their contents.
        this.archive = fsncntx.getRequest().getContextPath() + "/CFIDE/classes/cfapplets.jar";
        preserveData = false;
        submitOnce = false;
        this.children = new Vector();
        this.childrenWithMask = new Vector();
        this.firstChild = null;
        this.formCache = new HashMap();
        this.props = new HashMap();
        this.mxmlObject = null;

        // Closes the tag lifecycle started by onTagStart in doStartTag.
        onTagEnd();
        return EVAL_PAGE;
    }

    public void release() {
        super.release();
    }

    //TryCatchFinally interface
    public void doCatch(Throwable t) throws Throwable {
        throw t;
    }

    //TryCatchFinally interface
    public void doFinally() {
        if (this.out instanceof coldfusion.runtime.CFOutput)
            ((coldfusion.runtime.CFOutput)out).cfoutput(false);
        super.release();
    }

    // outputs the hidden form fields
    private void outputHiddenFormFields(Object thisForm) {
        // Add a entry to the hidden form for any fields that have applets.
        // This is needed for client-side validation routines to work with
        // applets.
        if (thisForm instanceof FormField) {
            try {
                FormField item = (FormField)thisForm;
                if (appletTags.indexOf(item.getType()) != -1)
                    out.write("<div><input type=\"hidden\" name=\"" + item.getName() + "\" value=\"\" /></div>\n");
            }
            catch (IOException ex) {
                throw new OutputException(ex);
            }
        }

        // Server validation applies only to fields marked for validation on the server; each
        // recognized type yields one hidden input named field name plus suffix.
        if (thisForm instanceof FormField && ((FormField)thisForm).getValidateAt_onServer()) {
            FormField item = (FormField)thisForm;

            Vector types = item.getValidate();
            for (int i = 0; i < types.size(); i++) {
                String type = (String)types.get(i);
                if (serverValidationMap.containsKey(type)) {
                    try{
                        if (type.equalsIgnoreCase("RANGE")) {
                            // Builds the range text from whichever bounds are set: min 1 and max
                            // 10 give "MIN=1 MAX=10", max alone gives " MAX=10", and no bounds
                            // write nothing.
                            String val = "";
                            if (item.getMin() != null)
                                val += "MIN=" + item.getMin().toString();
                            if (item.getMax() != null)
                                val += " MAX=" + item.getMax().toString();

                            if (val.length() > 0) {
                               out.write("<input type='hidden' name='" + item.getName() + serverValidationMap.get(type) + "' value='" + val + "'>\n");
                            }
                        }
                        else if (type.equalsIgnoreCase("MAXLENGTH")) {
                            out.write("<input type='hidden' name='" + item.getName() + serverValidationMap.get(type) + "' value='" + item.getMaxLength() + "'>\n");
                        }
                        else if (type.equalsIgnoreCase("REGEX") || type.equalsIgnoreCase("REGULAR_EXPRESSION")) {
                            out.write("<input type='hidden' name='" + item.getName() + serverValidationMap.get(type) + "' value='" + item.getPattern() + "'>\n");
                        }
                        else {
                            // Other types carry the field's message, entity-encoded; a null
                            // message becomes the text "null".
                            out.write("<input type='hidden' name='" + item.getName() + serverValidationMap.get(type) + "' value='" + encodeAttributeValue(String.valueOf(item.getMessage())) + "'>\n");
                        }
                    }
                    catch(IOException ex){
                        throw new OutputException(ex);
                    }
                }
            }

            // A required field also gets the REQUIRED hidden input, unless NOBLANKS is already
            // among its validate types.
            if (item.getRequired() && types.contains("NOBLANKS") == false) {
                try {
                   out.write("<input type='hidden' name='" + item.getName() + serverValidationMap.get("REQUIRED") + "' value='" + encodeAttributeValue(String.valueOf(item.getMessage())) + "'>\n");
                }
                catch (IOException ex) {
                    throw new OutputException(ex);
                }
            }
        } else if (thisForm instanceof FormParent) {
            for (int i=0; i< ((FormParent)thisForm).getChildren().size(); i++) {
                outputHiddenFormFields(((FormParent)thisForm).getChildren().get(i));
            }
        }
    }

    /**
     * Walks up the parent chain looking for a DocumentTag ancestor. Every ancestor reached before
     * one must be a GenericTag, since the walk casts each parent.
     */
    public boolean isDocumentTagParent()
    {
       Object parent = this.getParent();
       while( parent != null )
       {
          if( parent instanceof DocumentTag )
             return true;

          parent = ((GenericTag)parent).getParent();
       }

       return false;
    }
    /**
     * Client function that the Ajax onsubmit handler calls.
     */
    private static final String CFAJAXCHECKFORM = "ColdFusion.Ajax.checkForm"; 

    /**
     * Replaces the five HTML-special characters with entities, so a&b"c becomes a&amp;b&quot;c.
     * Every other character is copied unchanged, and a null argument is not accepted.
     */
    private static String encodeAttributeValue(String s)
    {
        StringBuffer sb = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
