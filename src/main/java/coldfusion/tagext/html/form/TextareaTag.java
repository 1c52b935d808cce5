/*
 * Renders a form textarea, either plain or as a rich-text editor, as a JSP body tag nested inside
 * a form tag. doStartTag finds the parent form, registers a TextareaTagData child with it and
 * checks that editor-only attributes appear only when richtext is on. doAfterBody turns the
 * buffered body into the value, or uses the submitted FORM scope value when the form preserves
 * data. doEndTag either writes markup through an HtmlAssembler for HTML forms or caches name and
 * value for MXML and FLASH forms. It then clears the per-use fields so the next use of the
 * instance starts from defaults.
 */
package coldfusion.tagext.html.form;

import coldfusion.compiler.validation.TagValidationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.Scope;
import coldfusion.tagext.html.ajax.BindProcessor;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.html.ajax.MenuTag;
import coldfusion.tagext.html.ajax.RichTextEditorHelper;
import coldfusion.tagext.html.ajax.TooltipTag;
import coldfusion.tagext.validation.IllegalDuplicateAttributeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTag;

public class TextareaTag extends FormChildTag implements BodyTag {

   protected String onBlur;

   protected String onKeyPress;

   /**
    * Created in doStartTag and added to the parent form; doAfterBody copies the final value into
    * it, and doEndTag drops the reference.
    */
   protected TextareaTagData tagData;

   protected String body;

   protected String tooltip;

   protected String sourcefortooltip;

   protected String fontnames;

   protected String fontformats;

   protected String fontsizes;

   /**
    * When true, the tag type becomes "richtext", the editor attributes are allowed, and doEndTag
    * sets up an editor around a generated id.
    */
   protected boolean richtext = false;

   protected String basepath;

   protected String skin;

   protected String stylesxml;

   protected String templatesxml;

   protected String toolbar;

   protected boolean toolbaronfocus = false;

   /**
    * Id actually written on the element; the required-field script registers the field under it.
    */
   protected String tagId;

   /**
    * A boolean cannot be null, so this flag records whether setToolbaronfocus was called at all;
    * this lets validation reject TOOLBARONFOCUS on a plain textarea even when it is set to false.
    */
   private boolean toolbaronfocusPresent = false;

   /**
    * Upper-case names of attributes meant for the rich-text editor. They are reported in the
    * validation error, and with richtext on they are left off the HTML element. Matching against
    * props keys is case-sensitive.
    */
   private static List textAreaNotAllowedAttributes = new ArrayList();

   /**
    * Filled lazily by the constructor the first time an instance is built, then reused.
    */
   static Class formTagClass;

   static {
      textAreaNotAllowedAttributes.add("FONTNAMES");
      textAreaNotAllowedAttributes.add("FONTFORMATS");
      textAreaNotAllowedAttributes.add("FONTSIZES");
      textAreaNotAllowedAttributes.add("SKIN");
      textAreaNotAllowedAttributes.add("STYLESXML");
      textAreaNotAllowedAttributes.add("TEMPLATESXML");
      textAreaNotAllowedAttributes.add("TOOLBAR");
      textAreaNotAllowedAttributes.add("TOOLBARONFOCUS");
      textAreaNotAllowedAttributes.add("WIDTH");
      textAreaNotAllowedAttributes.add("HEIGHT");
   }

   public TextareaTag() {
      // Hands the FormTag class to the parent constructor, loading it only when the cached field
      // is still null.
      super(formTagClass == null ? (formTagClass = loadClass(
            "coldfusion.tagext.html.form.FormTag")) : formTagClass);
      // Plain textarea is the default type; setRichtext may switch it, and doEndTag switches it
      // back.
      this.setType("textarea");
   }

   public void setName(String name) {
      // Leading and trailing spaces are removed, so " notes " becomes "notes". The trimmed name is
      // used as the field name and as the default id.
      super.setName(name.trim());
   }

   public void setLabel(String label) {
      super.setLabel(label);
   }

   public void setValue(String value) {
      super.setValue(value);
   }

   public void setTooltip(String tooltip) {
      this.tooltip = tooltip;
   }

   public void setSourcefortooltip(String tooltipsource) {
      this.sourcefortooltip = tooltipsource;
   }

   public void setRequired(boolean required) {
      super.setRequired(required);
   }

   public void setMessage(String message) {
      super.setMessage(message);
   }

   public void setPattern(String pattern) {
      super.setPattern(pattern);
   }

   public void setRange(String range) {
      super.setRange(range);
   }

   public void setValidate(String validate) {
      super.setValidate(validate);
   }

   public void setValidateat(String validateAt) {
      super.setValidateat(validateAt);
   }

   public void setOnError(String onError) {
      super.setOnError(onError);
   }

   public void setOnValidate(String onValidate) {
      super.setOnValidate(onValidate);
   }

   public void setMaxLength(int maxLength) {
      super.setMaxLength(maxLength);
   }

   public void setOnkeypress(String onKeyPress) {
      this.onKeyPress = onKeyPress;
   }

   public void setBind(String bind) {
      super.setBind(bind);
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

   public String getFontformats() {
      return this.fontformats;
   }

   public void setFontformats(String fontformats) {
      this.fontformats = fontformats;
   }

   public String getFontnames() {
      return this.fontnames;
   }

   public void setFontnames(String fontnames) {
      this.fontnames = fontnames;
   }

   public String getFontsizes() {
      return this.fontsizes;
   }

   public void setFontsizes(String fontsizes) {
      this.fontsizes = fontsizes;
   }

   public boolean isRichtext() {
      return this.richtext;
   }

   public void setRichtext(boolean richtext) {
      this.richtext = richtext;
      // Only a true value changes the type; the switch back to "textarea" happens in doEndTag.
      if (this.richtext)
         this.setType("richtext");
   }

   public String getBasePath() {
      return this.basepath;
   }

   public void setBasepath(String basepath) {
      this.basepath = basepath;
   }

   public String getSkin() {
      return this.skin;
   }

   public void setSkin(String skin) {
      this.skin = skin;
   }

   public String getStylesxml() {
      return this.stylesxml;
   }

   public void setStylesxml(String stylesxml) {
      this.stylesxml = stylesxml;
   }

   public String getTemplatesxml() {
      return this.templatesxml;
   }

   public void setTemplatesxml(String templatesxml) {
      this.templatesxml = templatesxml;
   }

   public String getToolbar() {
      return this.toolbar;
   }

   public void setToolbar(String toolbar) {
      this.toolbar = toolbar;
   }

   public boolean getToolbaronfocus() {
      return this.toolbaronfocus;
   }

   public void setToolbaronfocus(boolean toolbaronfocus) {
      this.toolbaronfocus = toolbaronfocus;
      // Marks the attribute as given so validateAttributes can detect it regardless of its value.
      this.toolbaronfocusPresent = true;
   }

   /**
    * ONBLUR is kept here so doEndTag can put the user's handler in front of the generated
    * validation script. For every format except FLASH it is also removed from the map, so the
    * parent does not write a second onBlur. This reads _parentFormTag.format, so the parent form
    * must already be known.
    */
   public void setAttributecollection(Map attributes) {
      if (attributes.containsKey("ONBLUR")) {
         this.onBlur = attributes.get("ONBLUR").toString();
         if (!this._parentFormTag.format.equals("FLASH")) {
            attributes.remove("ONBLUR");
         }
      }
      super.setAttributecollection(attributes);
   }

   /**
    * The parent lookup must come first because TextareaTagData is built from, and added to, that
    * parent. Validation runs afterwards and may throw. EVAL_BODY_BUFFERED makes the body available
    * to doAfterBody.
    */
   public int doStartTag() throws JspException {
      this._parent = this.findFormParent();
      this.tagData = new TextareaTagData(this);
      this._parent.addChild(this.tagData);
      this.validateAttributes();
      return EVAL_BODY_BUFFERED;
   }

   /**
    * For a plain textarea, any editor attribute that is set throws, and the first one found in the
    * order below is the one reported. For rich text, stylesxml, templatesxml or skin that are only
    * whitespace, such as "  ", are rejected, while null means they were not given.
    */
   private void validateAttributes() {
      if (!this.richtext) {
         if (this.fontnames != null)
            throw new InvalidAttributeTextAreaException(this, "FONTNAMES", textAreaNotAllowedAttributes);
         if (this.fontsizes != null)
            throw new InvalidAttributeTextAreaException(this, "FONTSIZES", textAreaNotAllowedAttributes);
         if (this.fontformats != null)
            throw new InvalidAttributeTextAreaException(this, "FONTFORMATS", textAreaNotAllowedAttributes);
         if (this.skin != null)
            throw new InvalidAttributeTextAreaException(this, "SKIN", textAreaNotAllowedAttributes);
         if (this.stylesxml != null)
            throw new InvalidAttributeTextAreaException(this, "STYLESXML", textAreaNotAllowedAttributes);
         if (this.templatesxml != null)
            throw new InvalidAttributeTextAreaException(this, "TEMPLATESXML", textAreaNotAllowedAttributes);
         if (this.toolbar != null)
            throw new InvalidAttributeTextAreaException(this, "TOOLBAR", textAreaNotAllowedAttributes);
         if (this.toolbaronfocusPresent)
            throw new InvalidAttributeTextAreaException(this, "TOOLBARONFOCUS", textAreaNotAllowedAttributes);
      } else {
         if (this.stylesxml != null && this.stylesxml.trim().equals(""))
            throw new MenuTag.AjaxTagInvalidAttributeException("stylesxml", "CFTEXTAREA");
         if (this.templatesxml != null && this.templatesxml.trim().equals(""))
            throw new MenuTag.AjaxTagInvalidAttributeException("templatesxml", "CFTEXTAREA");
         if (this.skin != null && this.skin.trim().equals(""))
            throw new MenuTag.AjaxTagInvalidAttributeException("skin", "CFTEXTAREA");
      }
   }

   /**
    * A non-empty value attribute together with a non-empty body is an error. An empty body leaves
    * the attribute value unchanged. A body such as "abc" becomes the value and is cleared so it is
    * not written out as raw text.
    */
   public int doAfterBody() throws JspException {

      BodyContent body = this.bodyContent;
      if (this.value != null && this.value.length() > 0 && body.getString().length() > 0)
         throw new IllegalDuplicateAttributeException("CFTextArea", "Value", "");
      if (body.getString().length() > 0) {
         String thisBody = body.getString();
         this.setValue(thisBody);
         this.tagData.value = thisBody;
         body.clearBody();
      }
      // When the form preserves data and the FORM scope has a key equal to this field's name, the
      // submitted value replaces both the attribute and the body.
      if (this._parentFormTag.preserveData && this._parentFormTag.preserveData) {
         Scope scope = (Scope) ((NeoPageContext) pageContext).SymTab_findBuiltinScope("FORM");
         if (scope.containsKey(this.name)) {
            String val = scope.get(this.name).toString();
            this.setValue(val);
            this.tagData.value = val;
         }
      }

      // SKIP_BODY stops the body from being evaluated again after the first pass.
      return SKIP_BODY;
   }

   public int doEndTag() throws JspException {

      // Only HTML forms produce markup here; MXML and FLASH forms are handled in the else branch
      // below.
      if (this._parentFormTag.format.equals("HTML")) {

         HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(pageContext, false);
         try {
            htmlAssembler.appendContent("<textarea name=\"" + this.name + "\" ");

            String richtextid = null;
            // A rich-text field always gets a generated id, "cf_textarea" followed by the
            // assembler's id, and any user id is removed from props so that only one id attribute
            // is written. A plain field uses the user's id, or the name when no id is given.
            if (this.richtext) {
               richtextid = "cf_textarea" + htmlAssembler.getId();
               htmlAssembler.appendContent(" id=\"" + richtextid + "\" ");
               props.remove("id");
               this.tagId = richtextid;
            } else {
               if (!props.containsKey("id")) {
                  htmlAssembler.appendContent(" id=\"" + this.name + "\" ");
                  this.tagId = this.name;
               } else
                  this.tagId = Cast._String(props.get("id"));
            }

            Iterator keys = props.keySet().iterator();
            while (keys.hasNext()) {
               String thisKey = String.valueOf(keys.next());
               String thisValue = String.valueOf(props.get(thisKey));

               // Properties with an empty value are skipped. With richtext on, editor-only keys
               // are skipped too, because those settings go to the editor setup instead.
               if (thisValue.length() > 0 && (!this.richtext || !textAreaNotAllowedAttributes.contains(thisKey)))
                  htmlAssembler.appendContent(thisKey.toLowerCase() + "=\"" + thisValue + "\" ");

            }

            // With maxLength 10, the generated handler returns false once 10 characters are
            // present, unless the key code is 8 (backspace). The user's own onKeyPress code is
            // appended after that check.
            if (this.validateAt_onBlur && this.maxLength > 0 && this.validate.indexOf("MAXLENGTH") != -1) {
               String userOnKeyPress;
               if (this.onKeyPress != null)
                  userOnKeyPress = this.onKeyPress;
               else
                  userOnKeyPress = "";
               htmlAssembler.appendContent(
                     "onKeyPress=\"return (window.event.keyCode != 8 && this.value.length >= " + maxLength
                           + ") ? false : true; " + userOnKeyPress + "\" ");
            }
            String usersOnBlur;
            if (this.onBlur != null)
               usersOnBlur = this.onBlur;
            else
               usersOnBlur = "";

            // The four branches differ only in whether pattern and min/max reach getOnBlur. A
            // missing bound becomes the string "null" when the other bound exists, and Java null
            // when both are missing. The user's onBlur code always goes in front.
            if (this.validate != null && this.validateAt_onBlur && this.pattern != null
                  && (this.min != null || this.max != null)) {
               String thisMin = this.min == null ? "null" : this.min.toString();
               String thisMax = this.max == null ? "null" : this.max.toString();
               htmlAssembler.appendContent(" onBlur=\"" + usersOnBlur
                     + JavascriptHelper.getOnBlur(this, this.validate, this.message, this.pattern, thisMin,
                           thisMax, String.valueOf(this.maxLength), this.required)
                     + "\"");
            } else if (this.validate != null && this.validateAt_onBlur && this.pattern != null)
               htmlAssembler.appendContent(
                     " onBlur=\"" + usersOnBlur + JavascriptHelper.getOnBlur(this, this.validate, this.message,
                           this.pattern, null, null, String.valueOf(this.maxLength), this.required) + "\"");
            else if (this.validate != null && this.validateAt_onBlur && (this.min != null || this.max != null)) {
               String thisMin = this.min == null ? "null" : this.min.toString();
               String thisMax = this.max == null ? "null" : this.max.toString();
               htmlAssembler.appendContent(
                     " onBlur=\"" + usersOnBlur + JavascriptHelper.getOnBlur(this, this.validate, this.message, null,
                           thisMin, thisMax, String.valueOf(this.maxLength), this.required) + "\"");
            } else if (this.validate != null && this.validateAt_onBlur)
               htmlAssembler.appendContent(
                     " onBlur=\"" + usersOnBlur + JavascriptHelper.getOnBlur(this, this.validate, this.message, null,
                           null, null, String.valueOf(this.maxLength), this.required) + "\"");
            else if (this.onBlur != null)
               htmlAssembler.appendContent("onBlur=\"" + this.onBlur + "\" ");

            htmlAssembler.appendContent(">");
            // The value is escaped so text such as "</textarea>" cannot close the element; a null
            // value gives an empty textarea.
            htmlAssembler.appendContent(htmlEncode(this.value == null ? "" : this.value) + "</textarea>");

            // Required fields are registered in the client-side ColdFusion.required map under
            // tagId, and that script is written into the head right away.
            if (this.required) {
               htmlAssembler.openScriptTag();
               htmlAssembler
                     .appendContent("if (window.ColdFusion) ColdFusion.required['" + this.tagId + "']=true;");
               htmlAssembler.closeScriptTag();
               htmlAssembler.writeHead(out);
            }

            // Tooltip and bind use the props id or the name. For rich text the id was removed from
            // props above, so this resolves to the name rather than the generated id.
            String tagId = (String) this.props.get("id");
            if (tagId == null)
               tagId = this.name;

            if (this.tooltip != null || this.sourcefortooltip != null) {
               // The tooltip is set up on the assembler instance that getInstance returns when its
               // flag is true.
               htmlAssembler = HtmlAssembler.getInstance(pageContext, true);
               JspWriter out = pageContext.getOut();
               TooltipTag.setUpTooltip(htmlAssembler, tagId, this.tooltip, sourcefortooltip, out, -1, -1, -1, true);
            }

            if (this.bind != null) {
               // The bind needs a container id; the form's id attribute is used first, then the
               // form's name.
               String parentId = _parentFormTag.getIdAttribute();
               if (parentId == null)
                  parentId = _parentFormTag.name;
               BindProcessor bp = new BindProcessor();

               bp.setErrorHandler(this.onBindError);
               bp.processBind(tagId, this.bindAttribute, parentId, this.bind, this.bindOnLoad, htmlAssembler, -1,
                     pageContext);
            }
            if (this.richtext) {
               // The editor attaches to the generated id and gets the remaining props.
               RichTextEditorHelper.setUpRichTextEditor(richtextid, this.name, this, pageContext, this.props);
            }
            // Markup is written first and head content second; both go to the page output.
            htmlAssembler.writeHtml(out);
            htmlAssembler.writeHead(out);
         } catch (IOException ex) {
            throw new JspException(ex);
         }

      } else if (this._parentFormTag.format.equals("MXML") || this._parentFormTag.format.equals("FLASH")) {
         // Flash-style forms produce no markup here; the parent form only caches the field's name
         // and value.
         this._parentFormTag.addFormCacheItem(name, value);
      }

      // The parent's end handling runs after this tag's output is written and before the fields
      // are reset.
      super.doEndTag();

      // Restores the default so a later use without richtext renders as a plain textarea.
      this.setType("textarea"); // reset type

      this.onBlur = null;
      this.onKeyPress = null;
      this.tagData = null;
      this.body = null;
      this.message = null;
      this.tooltip = null;
      this.sourcefortooltip = null;

      this.fontnames = null;
      this.fontformats = null;
      this.fontsizes = null;
      this.richtext = false;
      this.basepath = null;
      this.skin = null;
      this.stylesxml = null;
      this.templatesxml = null;
      this.toolbar = null;
      this.toolbaronfocus = false;
      this.toolbaronfocusPresent = false;
      this.tagId = null;

      return EVAL_PAGE;
   }

   public void release() {
      super.release();
   }

   /**
    * Escapes the five HTML-special characters so the value cannot end the textarea element early.
    * For example, a<b"c becomes a&lt;b&quot;c.
    */
   private static String htmlEncode(String s) {
      // The buffer starts at the input length and grows as escapes are added.
      StringBuilder sb = new StringBuilder(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
            case '&':
               sb.append("&amp;");
               break;
            case '<':
               sb.append("&lt;");
               break;
            case '>':
               sb.append("&gt;");
               break;
            case '"':
               sb.append("&quot;");
               break;
            case '\'':
               sb.append("&#39;");
               break;
            default:
               sb.append(c);
         }
      }
      return sb.toString();
   }

   /**
    * Class.forName failures are rethrown as NoClassDefFoundError, an unchecked Error, so the
    * constructor needs no checked exception handling.
    */
   static Class loadClass(String className) { 
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException ex) {
         throw new NoClassDefFoundError(ex.getMessage());
      }
   }

   /**
    * Validation error naming the rejected attribute and listing every attribute that a plain
    * textarea does not allow.
    */
   public static class InvalidAttributeTextAreaException extends TagValidationException {
      public String attrName;

      public String notAllowed;

      private final TextareaTag owner;

      public InvalidAttributeTextAreaException(TextareaTag owner, String attrName, List notAllowed) {
         this.owner = owner;
         this.attrName = attrName;
         // The list is joined with commas and upper-cased, giving
         // "FONTNAMES,FONTFORMATS,FONTSIZES,SKIN,STYLESXML,TEMPLATESXML,TOOLBAR,TOOLBARONFOCUS,WIDTH,HEIGHT".
         this.notAllowed = Array.ArrayToList(notAllowed, ",").toUpperCase();
      }
   }

}
