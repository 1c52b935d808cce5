/*
 * Handles a form input tag: the setters trim and check attributes against the parent form's
 * format, and doStartTag builds a snapshot of the settled state and registers it with the parent
 * form. For HTML forms, doStartTag then assembles the input element and its mask, validation,
 * tooltip, bind, autosuggest, datefield and submit scripts through HtmlAssembler. For MXML or
 * FLASH forms it only records the field's value in the form cache. setValue and setType read
 * _parentFormTag.format, so the parent form must be known before they run. doEndTag puts the
 * fields declared here back to their initial values.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.tagext.html.ajax.AutosuggestHelper;
import coldfusion.tagext.html.ajax.BindProcessor;
import coldfusion.tagext.html.ajax.DateFieldHelper;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.TooltipTag;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.tagext.validation.IllegalSwitchValueException;
import coldfusion.tagext.validation.RequiredAttributesException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

public class InputTag extends FormChildTag {
    /**
     * User onblur handler, captured from the attribute collection rather than left in props, so
     * doStartTag can combine it with the mask and validation scripts.
     */
    protected String onBlur;
    /**
     * Mask pattern; only a non-blank value is stored, and doStartTag uses it only for TEXT inputs.
     */
    protected String mask;
    protected String tooltip;
    protected String sourcefortooltip;
    protected String autosuggest;

    protected String delimiter;
    /**
     * Starts at -1 and doEndTag restores -1; exposed to helpers through the getter.
     */
    protected int autosuggestminlength = -1;
    protected int autosuggestbinddelay = -1;
    /**
     * Default of 10, restored by doEndTag.
     */
    protected int maxresultsdisplayed = 10;
    protected boolean typeahead = false;
    protected boolean showautosuggestloadingicon = true;

    /**
     * Id used in generated scripts: the explicit id attribute if present, otherwise the name;
     * computed in doStartTag and cleared in doEndTag.
     */
    protected String tagId;

    /**
     * Records whether setValue was called; doStartTag refuses a RADIO input without it.
     */
    private boolean valueset = false;
    
    /**
     * Start of a JavaScript call; doStartTag completes it with the quoted form id and input id.
     */
    public static final String CF_SETSUBMITCLICKED_FUNC = "ColdFusion.setSubmitClicked(";

    /**
     * Types setType accepts when the parent form format is HTML, compared with a case-sensitive
     * indexOf against this.type.
     */
    public static final ArrayList htmlFieldTypes = new ArrayList(10);
    static {
        htmlFieldTypes.add("TEXT");
        htmlFieldTypes.add("PASSWORD");
        htmlFieldTypes.add("HIDDEN");
        htmlFieldTypes.add("FILE");
        htmlFieldTypes.add("CHECKBOX");
        htmlFieldTypes.add("RADIO");
        htmlFieldTypes.add("BUTTON");
        htmlFieldTypes.add("SUBMIT");
        htmlFieldTypes.add("RESET");
        htmlFieldTypes.add("IMAGE");
        htmlFieldTypes.add("DATEFIELD");
    }

    //Validation Types lists
    public static final ArrayList flashFieldTypes = new ArrayList(10);
    static {
        flashFieldTypes.add("TEXT");
        flashFieldTypes.add("PASSWORD");
        flashFieldTypes.add("HIDDEN");
        flashFieldTypes.add("CHECKBOX");
        flashFieldTypes.add("RADIO");
        flashFieldTypes.add("BUTTON");
        flashFieldTypes.add("SUBMIT");
        flashFieldTypes.add("RESET");
        flashFieldTypes.add("IMAGE");
        flashFieldTypes.add("DATEFIELD");
    }

    /**
     * Allowed entries of a validateAt list, compared after each entry is trimmed and uppercased.
     */
    public static final ArrayList validateAtTypes = new ArrayList(3);
    static {
        validateAtTypes.add("ONBLUR");
        validateAtTypes.add("ONSUBMIT");
        validateAtTypes.add("ONSERVER");
    }

    private static Logger logger = CFLogs.SERVER_LOG;

    /**
     * Cached FormTag class, filled by the first constructor call.
     */
    static Class formTagClass;

    public InputTag() {
        // The first construction resolves FormTag by name and stores it in the static field; later
        // constructions reuse the cached Class.
        super((formTagClass == null) ? (formTagClass =
                classForName("coldfusion.tagext.html.form.FormTag")) : formTagClass);
    }

    /**
     * name: Name of the input element.
     */
    public void setName(String name) {
        // Trimmed before storing; a null name throws NullPointerException here.
        super.setName(name.trim());
    }

    /**
     * label attribute for input elements.
     */
    public void setLabel(String label) {
        super.setLabel(label.trim());
    }
    /**
     * value property for input element
     */

    public void setValue(String newValue) {
        // For an HTML form (case-insensitive) the value is HTML-escaped, so a double quote in it
        // cannot end the value="..." attribute that doStartTag writes unescaped.
        if (_parentFormTag.format.equalsIgnoreCase("html"))
            super.setValue(CFPage.HTMLEditFormat(newValue));
        else
            super.setValue(newValue);
        // Set for every format, including when doStartTag re-applies a preserved FORM value.
        valueset = true;
    }

    /**
     * Returns the stored value, already escaped for HTML forms.
     */
    public String getValue() {
        return value;
    }
    /**
     * tooltip attribute for input elements.
     */
    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }
    /**
     * sourcefortooltip attribute for input elements.
     */
    public void setSourcefortooltip(String tooltipsource) {
        this.sourcefortooltip = tooltipsource;
    }
    /**
     * type: Form element type.
     */
    public void setType(String typeName) {
        // Validation happens only for FLASH and HTML formats; any other format accepts whatever
        // type was given. For example, type FILE passes in an HTML form but throws in a FLASH form
        // because flashFieldTypes lacks it.
        super.setType(typeName.trim());
        if (this._parentFormTag.format.trim().equalsIgnoreCase("FLASH")) {
            if (this.flashFieldTypes.indexOf(this.type) == -1)
                throw new IllegalSwitchValueException("CFInput", "Type", typeName, this.flashFieldTypes);
        } else if (this._parentFormTag.format.trim().equalsIgnoreCase("HTML")) {
            if (this.htmlFieldTypes.indexOf(this.type) == -1)
                throw new IllegalSwitchValueException("CFInput", "Type", typeName, this.htmlFieldTypes);
        }
    }

    /**
     * pattern: regular expression used for validation.
     */
    public void setPattern(String pattern) {
        super.setPattern(pattern.trim());
    }
    /**
     * mask: Sets the input mask; a blank mask is ignored.
     */
    public void setMask(String maskPattern) {
        // A blank or whitespace-only mask leaves the field unchanged, null unless set earlier; a
        // non-blank mask is kept untrimmed.
        if (maskPattern.trim().length() > 0)
            this.mask = maskPattern;
    }
    /** 
     * maxlength attribute for input elements.
     */
    public void setMaxLength(int maxLength) {
        super.setMaxLength(maxLength);
    }
    
    /**
     * maxresultsdisplayed 
     */
    public void setMaxresultsdisplayed(int maxresultsdisplayed){
        this.maxresultsdisplayed = maxresultsdisplayed;
    }
    
    /**
     * typeahead
     */
    public void setTypeahead(boolean typeahead){
        this.typeahead = typeahead;
    }

    /**
     * Range for range type validations. Comma delimited expression:
     * MinValue,MaxValue is expected.
     */
    public void setRange(String range) {
        super.setRange(range);
    }
    /**
     * required: CF Form validation specific.
     */
    public void setRequired(boolean required) {
        super.setRequired(required);
    }
    /**
     * message: default error message.
     */
    public void setMessage(String message) {
        super.setMessage(message);
    }

    /**
     * onError handler func name .
     */
    public void setOnerror(String onError) {
        super.setOnError(onError);
    }
    /**
     * onValidate handler func name .
     */
    public void setOnValidate(String onValidate) {
        super.setOnValidate(onValidate);
    }

    public void setValidate(String validate) {
        super.setValidate(validate);
        // A validate list containing SUBMITONCE turns on submit-once for the whole form;
        // doStartTag later throws unless this input is SUBMIT or IMAGE.
        if (this.validate.indexOf("SUBMITONCE") != -1) {
            this._parentFormTag.setSubmitOnce(true);
        }
    }

    public void setValidateat(String validateAt) {

        // Splits the comma list and checks each entry trimmed and uppercased, so "
        // onBlur,onServer" passes while "onChange" throws with the allowed list; the raw string,
        // not the normalized one, goes to super.
        List values = CFPage.ListToArray(validateAt);
        for (int i = 0; i < values.size(); i++)
            if (validateAtTypes.indexOf((values.get(i).toString().trim().toUpperCase())) == -1) {
                throw new IllegalSwitchValueException("CFInput", "ValidateAt", validateAt, validateAtTypes);
            }
        super.setValidateat(validateAt);

    }

    public void setPassthrough(String passthrough) {

        super.setPassthrough(passthrough);
    }

    public void setBind(String bindExpression) {

        // A blank bind is ignored, leaving bind null, so doStartTag skips all bind processing.
        if (bindExpression.trim().length() > 0) {
            super.setBind(bindExpression);
        }
    }

    public void setOnBindError(String onBindError) {

        super.setOnBindError(onBindError);
    }

    public void setBindOnLoad(boolean bindOnLoad) {
        super.setBindOnLoad(bindOnLoad);
    }

    public void setBindAttribute(String bindAttribute) {
        super.setBindAttribute(bindAttribute);
    }

    /**
     * @param autosuggest The autosuggest to set.
     */
    public void setAutosuggest(String autosuggest) {
        this.autosuggest = autosuggest;
    }

    /**
     * @return Returns the autosuggest.
     */
    public String getAutosuggest() {
        return autosuggest;
    }
    /**
     * @param delimiter The delimiter to set.
     */
    public void setDelimiter(String delimiter) {
        this.delimiter = delimiter;
    }
    /**
     * @return Returns the delimiter.
     */
    public String getDelimiter() {
        return delimiter;
    }
    /**
     * @param autosuggestbinddelay The autosuggestbinddelay to set.
     */
    public void setAutosuggestbinddelay(int autosuggestbinddelay) {
        this.autosuggestbinddelay = autosuggestbinddelay;
    }
    /**
     * @return Returns the autosuggestbinddelay.
     */
    public int getAutosuggestbinddelay() {
        return autosuggestbinddelay;
    }

    /**
     * @return Returns the autosuggestminlength.
     */
    public int getAutosuggestminlength() {
        return autosuggestminlength;
    }

    /**
     * @param autosuggestminlength The autosuggestminlength to set.
     */
    public void setAutosuggestminlength(int autosuggestminlength) {
        this.autosuggestminlength = autosuggestminlength;
    }

    /**
     * @param showautosuggestloadingicon The showautosuggestloadingicon to set.
     */
    public void setShowautosuggestloadingicon(boolean showautosuggestloadingicon) {
        this.showautosuggestloadingicon = showautosuggestloadingicon;
    }
    /**
     * @return Returns the showautosuggestloadingicon.
     */
    public boolean isShowautosuggestloadingicon() {
        return showautosuggestloadingicon;
    }
    /**
     * @return Returns the maxresultsdisplayed.
     */
    public int getMaxresultsdisplayed() {
        return maxresultsdisplayed;
    }
    /**
     * @return Returns the typeahead.
     */
    public boolean isTypeahead() {
        return typeahead;
    }

    

    public void setAttributecollection(Map attributes) {

        // Attribute keys here are uppercase. The handler is taken out of the caller's map for any
        // format other than exactly "FLASH", so doStartTag can write the combined onblur itself;
        // FLASH keeps it in the map.
        if (attributes.containsKey("ONBLUR")) {
            this.onBlur = attributes.get("ONBLUR").toString();    //Normalized to all caps.
            
            if (!_parentFormTag.format.equals("FLASH")) {
                attributes.remove("ONBLUR");
            }
            //  If we're using FLASH, onBlur is still needed.
        }
        

        super.setAttributecollection(attributes);

        

    }
    
    /**
     * Null until doStartTag computes it and again after doEndTag.
     */
    public String getTagId(){
        return tagId;
    }

    
    /* Registers this input with its parent form and, for HTML forms,
     * writes the input element together with its scripts.
     */

    public int doStartTag() throws JspException {
        
        // Checkbox and radio inputs without a label use their value as the label.
        if (type.equals("CHECKBOX") || type.equals("RADIO")) {
            if (type.equals("RADIO") && !valueset)
                throw new RequiredAttributesException("CFINPUT", "VALUE");

            if (this.label == null)
                setLabel(value);
        }

        //Restore submitted values when the form preserves data
        Scope scope;
        // With preserveData, a value submitted earlier in the FORM scope under this input's name
        // overrides what the page set.
        if (_parentFormTag.preserveData) {
            scope = (Scope) ((NeoPageContext) pageContext).SymTab_findBuiltinScope("FORM");

            // RADIO is checked only when its value matches the submitted one ignoring case;
            // CHECKBOX is checked unless the submitted value is exactly "false". Text-like types
            // take the submitted value through setValue, which escapes it again for HTML forms.
            if (scope.containsKey(name)) {
                String val = scope.get(name).toString();
                if (type.equals("RADIO")) {
                    if (value.equalsIgnoreCase(val))
                        props.put("checked", "checked");
                    else
                        props.remove("checked");
                } else if (type.equals("CHECKBOX") && !val.equals("false"))
                    props.put("checked", "checked");
                else if (type.equals("TEXT") || type.equalsIgnoreCase("HIDDEN") || type.equals("PASSWORD")
                        || type.equals("FILE") || type.equals("DATEFIELD"))
                    setValue(val);
            } else if (type.equals("CHECKBOX") && scope.containsKey("FIELDNAMES")) {
                // Reached when FIELDNAMES shows the form was submitted but this checkbox was not
                // sent, so its checked state is cleared.
                if (scope.containsKey(name)) {
                    props.put("checked", "checked");
                } else {
                    props.remove("checked");
                }
            }
        }
        
        // A non-empty DATEFIELD value is normalized through the inherited parseDate before the
        // snapshot and markup use it.
        if (type.equals("DATEFIELD") && value.length() > 0){
            value = parseDate(value);
        }
        
        // With no explicit id, the name becomes the script id; e.g. name "email" gives tagId
        // "email".
        if(props.get("id") == null) {
        	tagId = name;
        }
        else {
        	tagId = Cast._String(props.get("id"));
        }

        // The snapshot is built only after value, checked state and tagId are settled. This
        // object, not the tag itself, is added to the parent, the masked-children list and
        // firstChild.
        InputTagData tagCopy = new InputTagData(this);
        _parent = findFormParent();
        _parent.addChild(tagCopy);
        
        // Only masked TEXT inputs are listed on the form.
        if (mask != null && type.equals("TEXT"))
            _parentFormTag.childrenWithMask.add(tagCopy);

        // The first input registered on the form is remembered there.
        if (_parentFormTag.firstChild == null) {
            _parentFormTag.firstChild = tagCopy;
        }
        //SubmitOnce validation is only valid for submit and image buttons
        if (validate.indexOf("SUBMITONCE") != -1) {
            // Checked here rather than in setValue because the type may be set after validate.
            if(!type.equals("SUBMIT") && !type.equals("IMAGE")) {
                throw new IllegalAttributeValueException("CFINPUT", "Validate", 
                        "SubmitOnce validation type is only valid when type='submit'.");
            }
        }
        //allow only html to support js bind attribute
        if (!_parentFormTag.format.equals("HTML")) {
            if (this.bind != null) {
                // Only AJAX bind expressions are rejected outside HTML forms; other bind
                // expressions pass.
                if (BindProcessor.isAJAXBind(this.bind.trim()))
                    throw new IllegalAttributeValueException("CFINPUT", "Validate", 
                            "AJAX bind expressions can only be used in HTML forms.");
            }
        }
        if (this._parentFormTag.format.equals("HTML")) {
            // Autosuggest TEXT inputs and datefields switch to the instance fetched with true
            // before their pre-setup helpers run, and the markup goes to whichever instance is
            // current.
            HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(this.pageContext, false);
            try {
                if (this.autosuggest != null && this.type.equals("TEXT")) {
                    htmlAssembler = HtmlAssembler.getInstance(this.pageContext, true);
                    AutosuggestHelper.setUpPreAutosuggest(this.tagId, this, this.pageContext);
                }
                if(this.type.equalsIgnoreCase("DATEFIELD")){
                    htmlAssembler = HtmlAssembler.getInstance(this.pageContext, true);
                    DateFieldHelper.setUpPreDatefield(this, this.pageContext);
                }
                
                // Attributes are written in a fixed order: name, then id only when props has none
                // (the props loop writes an explicit one), then type, value and maxlength.
                htmlAssembler.appendContent("<input name=\"").appendContent(this.name).appendContent("\"");
                if (!this.props.containsKey("id"))
                    htmlAssembler.appendContent(" id=\"").appendContent(this.name).appendContent("\" ");
                // Type is written lowercase, e.g. CHECKBOX becomes type="checkbox".
                if (this.type.length() > 0)
                    htmlAssembler.appendContent(" type=\"").appendContent(this.type.toLowerCase()).appendContent("\"");
                if (this.value.length() > 0)
                    htmlAssembler.appendContent(" value=\"").appendContent(this.value).appendContent("\"");
                // A maxLength of zero or less writes no maxlength attribute.
                if (this.maxLength > 0)
                    htmlAssembler.appendContent(" maxlength=\"").appendContent(String.valueOf(this.maxLength)).appendContent("\" ");
                if (this.autosuggest != null && this.type.equals("TEXT")) {
                    // The user's class is merged after the autosuggest class, e.g.
                    // class="autosuggestinput wide", and removed from props so the props loop
                    // cannot write a second class attribute.
                    Object cssClass = this.props.get("class");
                    htmlAssembler.appendContent(" class=\"").appendContent("autosuggestinput");
                    if (cssClass != null) {
                        htmlAssembler.appendContent(" ").appendContent(cssClass.toString());
                        this.props.remove("class");
                    }
                    htmlAssembler.appendContent("\" ");
                }
                if(this.type.equalsIgnoreCase("DATEFIELD")){
                    // Same merge as autosuggest, with datefieldinput as the leading class.
                    Object cssClass = this.props.get("class");
                    htmlAssembler.appendContent(" class=\"").appendContent("datefieldinput");
                    if (cssClass != null) {
                        htmlAssembler.appendContent(" ").appendContent(cssClass.toString());
                        this.props.remove("class");
                    }
                    htmlAssembler.appendContent("\" ");
                }
                

                // Writes every remaining property as a lowercase attribute; properties whose
                // string value is empty are skipped.
                Iterator keys = props.keySet().iterator();
                while (keys.hasNext()) {
                    String thisKey = String.valueOf(keys.next()).toLowerCase();
                    String thisValue = String.valueOf(props.get(thisKey));
                    if (thisValue.length() > 0)
                        htmlAssembler.appendContent(" ").appendContent(thisKey.toLowerCase()).appendContent("=\"").appendContent(
                                thisValue).appendContent("\" ");
                }
                //Prepend the mask handler to the user specified onblur
                //Executed before calling JavaScriptHelper.getOnBlur
                if(this.mask != null && this.type.equals("TEXT")){
                    // The mask handler always runs first, e.g. user onblur "check()" becomes
                    // "mask_onKillFocus();check()".
                    if(this.onBlur!= null && this.onBlur.length() > 0)
                        this.onBlur = "mask_onKillFocus();" + this.onBlur;
                    else
                        this.onBlur = "mask_onKillFocus();";
                    
                    // The mask change and focus handlers likewise come before any user onkeyup or
                    // onfocus code, and onfocus passes the mask pattern in single quotes.
                    if(props.containsKey("onkeyup"))
                        htmlAssembler.appendContent(" onkeyup=\"mask_onValueChanged();").appendContent(props.get("onkeyup") + "\"");
                    else
                        htmlAssembler.appendContent(" onkeyup=\"mask_onValueChanged();\"");
                    if(props.containsKey("onfocus"))
                        htmlAssembler.appendContent(" onfocus=\"mask_onSetFocus(this, '").appendContent(this.mask).appendContent("');").appendContent(props.get("onfocus") + "\"");
                    else
                        htmlAssembler.appendContent(" onfocus=\"mask_onSetFocus(this, '").appendContent(this.mask).appendContent("');\"");
                    
                }
                
                // For text-like types the user handler comes first, followed by the generated
                // validation call, but only when validate is set and validateAt_onBlur is true.
                // The branches differ only in which of pattern, min and max reach
                // JavascriptHelper.getOnBlur.
                if (this.type.equals("TEXT") || this.type.equals("FILE") || this.type.equals("PASSWORD")|| this.type.equals("HIDDEN")) {
                    //The user specified onblur appears first, the validation func second
                    String usersOnBlur;
                    if(this.onBlur != null && this.onBlur.length() > 0)
                        usersOnBlur = this.onBlur;
                    else
                        usersOnBlur = "";
                    // With only one bound present, the missing one is passed as the string "null",
                    // e.g. min absent and max 10 give "null" and "10".
                    if (this.validate != null && this.validateAt_onBlur && this.pattern != null && (this.min != null || this.max != null)) {
                        htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent(
                                JavascriptHelper.getOnBlur(this, this.validate, this.message, this.pattern, (this.min == null) ? "null" : this.min.toString(), (this.max == null) ? "null" : this.max.toString(), String
                                        .valueOf(this.maxLength), this.required)).appendContent("\"");
                    } else if (this.validate != null && this.validateAt_onBlur && this.pattern != null) {
                        htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent(
                                JavascriptHelper.getOnBlur(this, this.validate, this.message, this.pattern, null, null, String.valueOf(this.maxLength),
                                        this.required)).appendContent("\"");
                    } else if (this.validate != null && this.validateAt_onBlur && (this.min != null || this.max != null)) {
                        String thisMin = (this.min == null) ? "null" : this.min.toString();
                        String thisMax = (this.max == null) ? "null" : this.max.toString();
                        htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent(
                                JavascriptHelper.getOnBlur(this, this.validate, this.message, null, thisMin, thisMax, String.valueOf(this.maxLength),
                                        this.required)).appendContent("\"");
                    } else if (this.validate != null && this.validateAt_onBlur) {
                        htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent(
                                JavascriptHelper.getOnBlur(this, this.validate, this.message, null, null, null, String.valueOf(this.maxLength),
                                        this.required)).appendContent("\"");
                    } else if (usersOnBlur != null && usersOnBlur.length() > 0) {
                        htmlAssembler.appendContent(" onblur=\"").appendContent(usersOnBlur).appendContent("\"");
                    }

                } else {
                    // Other types get the user's onblur unchanged; no mask or validation code is
                    // added.
                    if (onBlur != null) //is user specified
                        htmlAssembler.appendContent(" onblur=\"").appendContent(onBlur).appendContent("\"");
                }
                
                if (this.passthrough != null) {
                    // Passthrough text is appended raw, after all generated attributes.
                    htmlAssembler.appendContent(" ").appendContent(this.passthrough);
                }

                htmlAssembler.appendContent(" />");

                // Required inputs are flagged in ColdFusion.required under tagId, and that script
                // is written to the head immediately.
                if (this.required) {
                    htmlAssembler.openScriptTag();
                    htmlAssembler.appendContent("if (window.ColdFusion) ColdFusion.required['").appendContent(this.tagId).appendContent("']=true;");
                    htmlAssembler.closeScriptTag();
                    htmlAssembler.writeHead(this.out);
                }
                if (this.tooltip != null || this.sourcefortooltip != null) {
                    // The tooltip is set up on the assembler fetched with true, written against
                    // the page's current JspWriter.
                    htmlAssembler = HtmlAssembler.getInstance(this.pageContext, true);
                    JspWriter out = this.pageContext.getOut();
                    TooltipTag.setUpTooltip(htmlAssembler, this.tagId, this.tooltip, this.sourcefortooltip, out, -1, -1, -1, true);
                }
                if (this.bind != null) {
                    // The form's id attribute is preferred as the bind parent; the form name is
                    // the fallback.
                    String parentId = _parentFormTag.getIdAttribute();
                    if (parentId == null)
                        parentId = _parentFormTag.name;

                    BindProcessor bp = new BindProcessor();
                    bp.setErrorHandler(onBindError);
                    bp.processBind(tagId, bindAttribute, parentId, bind, bindOnLoad, htmlAssembler, -1, pageContext);
                }
                if (this.autosuggest != null && this.type.equals("TEXT")) {
                    // Post-setup runs after bind processing so it follows the input and its
                    // scripts.
                    htmlAssembler = HtmlAssembler.getInstance(this.pageContext, true);
                    AutosuggestHelper.setUpPostAutosuggest(this.tagId, this, this.pageContext);
                }
                if(this.type.equalsIgnoreCase("DATEFIELD")){
                    DateFieldHelper.setUpPostDateField(this, this.pageContext, this._parentFormTag.getIdAttribute());
                }
                String containerId = htmlAssembler.getContainerId();
                // A SUBMIT input inside a container registers an onload function. For a form with
                // id f1 and input go without an id, that function calls
                // ColdFusion.setSubmitClicked('f1','go').
                if (type.equalsIgnoreCase("SUBMIT") &&
                    containerId != null && !containerId.equals("")) {
                     String parentId = this._parentFormTag.getIdAttribute();
                    if (parentId == null)
                        parentId = this._parentFormTag.name;

                    String inputId = (String) this.props.get("id");
                    if (inputId == null) {
                         inputId = this.name;
                    }
                    htmlAssembler.openScriptTag();
                    htmlAssembler.appendContent("var ");
                    String functionName = htmlAssembler.openFunction("SUBMIT", "init", true, true, null);
                    htmlAssembler.appendContent(CF_SETSUBMITCLICKED_FUNC).appendContent(HtmlAssembler.singleQuote(parentId)).appendContent(',').appendContent(HtmlAssembler.singleQuote(inputId)).appendContent(");");
                    htmlAssembler.closeFunction();
                    htmlAssembler.setEventOnLoad(functionName);
                    htmlAssembler.closeScriptTag();
                }
                
                // HTML is written before head content, and only at the end, so every fragment
                // appended above goes out together.
                htmlAssembler.writeHtml(this.out);
                htmlAssembler.writeHead(this.out);
                
            } catch (IOException ex) {
                // IOException from the assembler is wrapped because doStartTag may only throw
                // JspException.
                throw new JspException(ex);
            }
        } 
        else if (this._parentFormTag.format.equals("MXML") || this._parentFormTag.format.equals("FLASH")) {

            // Checkbox state is cached as the strings "true" or "false", based on whether a
            // checked property exists at all.
            if (this.type.equals("CHECKBOX")) {
                if (this.props.containsKey("checked"))
                    _parentFormTag.addFormCacheItem(this.name, "true");
                else
                    _parentFormTag.addFormCacheItem(this.name, "false");

            } else if (this.type.equals("RADIO")) {
                // A radio is cached only when checked is checked, yes or true (ignoring case), so
                // an unchecked radio adds no cache entry.
                if (this.props.containsKey("checked") && 
                        (this.props.get("checked").toString().equalsIgnoreCase("checked") ||
                         this.props.get("checked").toString().equalsIgnoreCase("YES") ||
                               this.props.get("checked").toString().equalsIgnoreCase("TRUE")))
                    _parentFormTag.addFormCacheItem(this.name, this.value);

            } else
                _parentFormTag.addFormCacheItem(this.name, this.value);

        }

        // Input tags have no body, so the body is always skipped.
        return Tag.SKIP_BODY;
    }

    public int doEndTag() throws JspException {

        // Restores every field declared here to its initial value after the superclass's own end
        // handling, so nothing carries over to a later use of this instance.
        super.doEndTag();
        onBlur = null;
        mask = null;
        tooltip = null;
        sourcefortooltip = null;
        autosuggest = null;
        delimiter = null;
        autosuggestminlength = -1;
        autosuggestbinddelay = -1;
        maxresultsdisplayed = 10;
        typeahead = false;
        showautosuggestloadingicon = true;
        tagId = null;
        valueset = false;

        return 1;
    }
    public void release() {
        super.release();
    }
    
    public String getMask() {
        return this.mask;
    }

    /**
     * Validation exception that keeps the offending input tag.
     */
    static public class InvalidDelimterUsageException extends TagValidationException {
        private final InputTag inputTag;

        public InvalidDelimterUsageException(InputTag inputTag) {
            this.inputTag = inputTag;
        }
    }

    /**
     * Validation exception for an autosuggest used with an unsuitable type; it keeps the offending
     * tag.
     */
    static public class InvalidAutoSuggestTypeException extends TagValidationException {
        private final InputTag inputTag;

        public InvalidAutoSuggestTypeException(InputTag inputTag) {
            this.inputTag = inputTag;
        }
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the constructor can
     * call it without declaring an exception.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
