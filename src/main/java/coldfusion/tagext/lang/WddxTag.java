/*
 * Converts a value between WDDX packets, CFML or Java data and JavaScript, according to the action
 * attribute. wddx2cfml and wddx2java parse a packet, while cfml2wddx and java2wddx serialize a
 * value. cfml2js and java2js write a value as script assigned to toplevelvariable, and wddx2js
 * parses a packet and then writes it as script. The result is stored under the output name when
 * given, or printed through writeOutput otherwise. The validate and usetimezoneinfo settings steer
 * deserialize and serialize, and release restores their defaults.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.Cast;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.UDFMethod;
import coldfusion.server.StringFormatter;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.WddxValidator;
import coldfusion.wddx.WddxDeserializationException;
import coldfusion.wddx.WddxDeserializer;
import coldfusion.wddx.WddxSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.xml.sax.InputSource;

public final class WddxTag extends GenericTag {
   protected String action;
   protected Object input;
   protected String outputName;
   protected String toplevelvariable;
   protected boolean validation = false;
   protected boolean usingTimezone = true;

   public void setAction(String s) {
      this.action = s;
   }

   public String getAction() {
      return this.action;
   }

   /**
    * A JDBC ResultSet that isn't already a QueryTable is wrapped in a new QueryTable when set. A
    * SQLException therefore surfaces here, wrapped in WddxException, rather than during
    * conversion.
    */
   public void setInput(Object obj) {
      if(!(obj instanceof QueryTable) && obj instanceof ResultSet) {
         try {
            this.input = new QueryTable((ResultSet)obj);
         } catch (SQLException sql) {
            throw new WddxTag.WddxException(this, sql);
         }
      } else {
         this.input = obj;
      }

   }

   public Object getInput() {
      return this.input;
   }

   public void setToplevelvariable(String s) {
      this.toplevelvariable = s;
   }

   public String getToplevelvariable() {
      return this.toplevelvariable;
   }

   public void setOutput(String s) {
      this.outputName = s;
   }

   public String getOutput() {
      return this.outputName;
   }

   /**
    * Actions are matched ignoring case. Any other action, including null, raises
    * UnsupportedOperationException, which the final catch wraps in WddxException. On success this
    * always returns SKIP_BODY.
    */
   public int doStartTag() {
      try {
         Object result;
         ByteArrayOutputStream buffer;
         OutputStreamWriter writer;
         if(!"wddx2cfml".equalsIgnoreCase(this.action) && !"wddx2java".equalsIgnoreCase(this.action)) {
            if(!"cfml2wddx".equalsIgnoreCase(this.action) && !"java2wddx".equalsIgnoreCase(this.action)) {
               if(!"cfml2js".equalsIgnoreCase(this.action) && !"java2js".equalsIgnoreCase(this.action)) {
                  if(!"wddx2js".equalsIgnoreCase(this.action)) {
                     throw new UnsupportedOperationException(this.action);
                  }

                  buffer = new ByteArrayOutputStream();
                  // The script is written as UTF-8 into a byte buffer and decoded with the same
                  // charset. The flush pushes buffered characters through the writer before
                  // toString reads the buffer.
                  writer = new OutputStreamWriter(buffer, "UTF8");
                  this.renderJS(this.deserialize(this.input), writer, this.toplevelvariable);
                  writer.flush();
                  result = buffer.toString("UTF8");
               } else {
                  buffer = new ByteArrayOutputStream();
                  writer = new OutputStreamWriter(buffer, "UTF8");
                  this.renderJS(this.input, writer, this.toplevelvariable);
                  writer.flush();
                  result = buffer.toString("UTF8");
               }
            } else {
               result = this.serialize(this.input);
            }
         } else {
            result = this.deserialize(this.input);
         }

         // A named output goes into the page context with setAttribute, so a deserialized
         // structure keeps its type. Without a name, the result's toString() is printed.
         if(this.outputName != null) {
            this.pageContext.setAttribute(this.outputName, result);
         } else {
            this.writeOutput(result.toString());
         }

         return SKIP_BODY;
      } catch (ApplicationException ex) {
         // Tag exceptions such as WddxException and UnableToConvertCFCException are already
         // ApplicationExceptions and pass through unchanged, so they aren't wrapped twice. Only
         // other failures, such as an IOException, get wrapped.
         throw ex;
      } catch (Exception ex) {
         throw new WddxTag.WddxException(this, ex);
      }
   }

   public void release() {
      this.input = null;
      this.action = null;
      this.outputName = null;
      this.toplevelvariable = null;
      this.validation = false;
      this.usingTimezone = true;
      super.release();
   }

   /**
    * When out is a CFOutput, cfoutput(true) is set before the print and cfoutput(false) after it.
    * Other writers just get the print.
    */
   private void writeOutput(String string) throws IOException {
      if(this.out instanceof CFOutput) {
         ((CFOutput)this.out).cfoutput(true);
      }

      this.out.print(string);
      if(this.out instanceof CFOutput) {
         ((CFOutput)this.out).cfoutput(false);
      }

   }

   public void setValidate(boolean v) {
      this.validation = v;
   }

   public boolean isValidate() {
      return this.validation;
   }

   public void setUsetimezoneinfo(boolean b) {
      this.usingTimezone = b;
   }

   public boolean isUsetimezoneinfo() {
      return this.usingTimezone;
   }

   /**
    * The input is turned into a String with Cast._String and parsed as XML by WddxDeserializer.
    * With validate on, WddxValidator first checks the original object, and any failure is wrapped
    * in WddxException before parsing starts.
    */
   public Object deserialize(Object obj) throws WddxDeserializationException, IOException {
      WddxDeserializer deserializer = new WddxDeserializer();
      StringReader inputReader = new StringReader(Cast._String(obj));
      InputSource source = new InputSource(inputReader);
      if(this.validation) {
         try {
            WddxValidator validator = new WddxValidator();
            validator.validate(obj);
         } catch (Exception ex) {
            throw new WddxTag.WddxException(this, ex);
         }
      }

      Object result = deserializer.deserialize(source);
      inputReader.close();
      return result;
   }

   /**
    * Component proxies and user-defined functions are rejected before any serializing. The packet
    * is written to a byte buffer and read back as UTF-8 text. With usetimezoneinfo false, the
    * serializer is told to leave out timezone info.
    */
   public Object serialize(Object obj) throws IOException {
      if(obj instanceof TemplateProxy) {
         throw new WddxTag.UnableToConvertCFCException(this);
      } else if(obj instanceof UDFMethod) {
         throw new WddxTag.UnableToConvertUDFException(this);
      } else {
         WddxSerializer ws = new WddxSerializer();
         if(!this.usingTimezone) {
            ws.disableTimezoneInfo();
         }

         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         ws.serialize(obj, buffer);
         return buffer.toString("UTF8");
      }
   }

   /**
    * StringFormatter.scriptFormat builds the script for obj, with varName as the top-level
    * variable. The two boolean flags are passed as given.
    */
   protected void renderJS(Object obj, OutputStreamWriter out, String varName) throws Exception {
      out.write(StringFormatter.scriptFormat(obj, varName, true, false));
   }

   public static class UnableToConvertUDFException extends ApplicationException {
      private final WddxTag tag;

      public UnableToConvertUDFException(WddxTag tag) {
         this.tag = tag;
      }
   }

   public static class UnableToConvertCFCException extends ApplicationException {
      private final WddxTag tag;

      public UnableToConvertCFCException(WddxTag tag) {
         this.tag = tag;
      }
   }

   public static class WddxException extends ApplicationException {
      public Throwable rootCause;
      private final WddxTag tag;

      public WddxException(WddxTag tag, Throwable rootCause) {
         super(rootCause);
         this.tag = tag;
         this.rootCause = rootCause;
      }
   }
}
