/*
 * Resolves schema references met while parsing DDX to schema files on the classpath and, as the
 * parser's error handler, logs every problem and records whether any error or fatal error
 * occurred. Callers read isParseStatus after parsing to learn whether the input was valid.
 */
package coldfusion.pdf;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class DDXHelper implements EntityResolver, ErrorHandler {

   private static final String DDX_SCHEMA_LOCATION = "coldfusion_ddx.xsd";
   private static final String XML_SCHEMA_LOCATION = "xml.xsd";

   /**
    * Starts true and only ever turns false, so one handler instance reports on a single parse.
    */
   private boolean ParseStatus = true;

   private Logger logger = CFLogs.APPLICATION_LOG;


   public boolean isParseStatus() {
      return ParseStatus;
   }

   /**
    * Matches by system-ID suffix, so any location ending in coldfusion_ddx.xsd or xml.xsd is
    * served from the bundled resource. A missing resource or any other ID returns null, leaving
    * the parser to resolve the entity itself.
    */
   public InputSource resolveEntity(String publicId, String systemId) {

      if (systemId.endsWith(DDX_SCHEMA_LOCATION)) {
         URL url = getClass().getClassLoader().getResource(PDFDocUtil.restrictedDDX);
         if (url != null) {
            InputStream is = null;
            try {
               is = url.openStream();
               return new InputSource(is);
            } catch (IOException io) {
               // The wrapped failure names the schema that could not be opened.
               throw new PDFInvalidXSDException(DDX_SCHEMA_LOCATION, io);
            }
         }
      } else if (systemId.endsWith(XML_SCHEMA_LOCATION)) {
         URL url = getClass().getClassLoader().getResource(PDFDocUtil.xmlSchema);
         if (url != null) {
            InputStream is = null;
            try {
               is = url.openStream();
               return new InputSource(is);
            } catch (IOException io) {
               throw new PDFInvalidXSDException(XML_SCHEMA_LOCATION, io);
            }
         }
      }

      return null;
   }

   public void error(SAXParseException ex) {
      ParseStatus = false;

      logger.info(ex);
   }

   /**
    * Warnings are logged but leave the parse status untouched.
    */
   public void warning(SAXParseException ex) {
      logger.info(ex);
   }

   public void fatalError(SAXParseException ex) throws SAXException {
      ParseStatus = false;
      logger.info(ex);
   }

   public static class PDFInvalidXSDException extends PDFDocException {
      public String attrValue = null;

      public PDFInvalidXSDException(String value, Exception ex) {
         super(ex);
         attrValue = value;
      }
   }
}
