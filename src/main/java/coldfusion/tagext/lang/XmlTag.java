/*
 * Parses the text inside the tag body as XML and stores the parsed document as a page attribute
 * named by the variable attribute. The body is buffered at start, captured as a string after one
 * pass and parsed at the end tag. caseSensitive is passed on to XmlProcessor.parse.
 */
package coldfusion.tagext.lang;

import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.RequiredAttributesException;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.XmlProcessor;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.TryCatchFinally;

public final class XmlTag extends GenericTag implements TryCatchFinally, BodyTag {
   protected String variable;
   protected String varStr;
   protected String action;
   protected boolean caseSensitive = false;

   public void setCaseSensitive(boolean b) {
      this.caseSensitive = b;
   }

   public boolean isCaseSensitive() {
      return this.caseSensitive;
   }

   public void setVariable(String v) {
      this.variable = v;
   }

   public String getVariable() {
      return this.variable;
   }

   /**
    * Returns EVAL_BODY_BUFFERED, so the body text is captured into bodyContent for parsing.
    */
   public int doStartTag() throws JspException {
      return EVAL_BODY_BUFFERED;
   }

   /**
    * Returning SKIP_BODY means the body is evaluated once.
    */
   public int doAfterBody() throws JspException {
      this.varStr = this.bodyContent.getString();
      return SKIP_BODY;
   }

   public int doEndTag() throws JspException {
      // variable is checked only at the end tag, so a missing one fails after the body has already
      // been evaluated.
      if(this.variable == null) {
         throw new RequiredAttributesException("CFXML", "variable");
      } else {
         // varStr stays null when doAfterBody never ran, and then an empty string is parsed.
         // Otherwise the body is trimmed first, so blank lines before the root element are
         // dropped.
         XmlNodeList doc = XmlProcessor.parse(this.varStr == null ? "" : this.varStr.trim(), this.caseSensitive);
         this.pageContext.setAttribute(this.variable, doc);
         return EVAL_PAGE;
      }
   }

   public void release() {
      this.variable = null;
      this.varStr = null;
      this.action = null;
      this.caseSensitive = false;
      super.release();
   }

   /**
    * Rethrows whatever the body or end tag raised, so errors reach the page unchanged; doFinally
    * does nothing.
    */
   public void doCatch(Throwable ex) throws Throwable {
      throw ex;
   }

   public void doFinally() {
   }
}
