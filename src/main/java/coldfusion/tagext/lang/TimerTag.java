/*
 * Times the tag body in milliseconds of wall-clock time and reports the result in one of four
 * forms chosen by the type attribute. This happens only when the debugging service is enabled, the
 * client address from cgi.remote_addr passes isValidIP and timer output is turned on. doStartTag
 * may open an HTML fieldset and records the start time; doEndTag records the end time and then
 * writes, comments or logs the total. The allowed types and the debugging service are set up once
 * in the static block.
 */
package coldfusion.tagext.lang;

import coldfusion.runtime.CFPage;
import coldfusion.server.DebuggingService;
import coldfusion.server.ServiceFactory;
import coldfusion.server.StringFormatter;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.validation.IllegalSwitchValueException;
import coldfusion.util.UUIDUtils;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.jsp.JspException;

public class TimerTag extends GenericTag {
   private String label = "cftimer";
   /**
    * The lower-case default matches none of the OUTLINE, INLINE or COMMENT checks in doEndTag, so
    * it lands in the final branch that reports to the debugger.
    */
   private String type = "debug";
   private long startTime = 0L;
   private long endTime = 0L;
   private HashMap debugMap = new HashMap();
   private String id;
   public static ArrayList typeValues = new ArrayList(4);
   private static DebuggingService debugService;

   public void setLabel(String s) {
      this.label = s;
   }

   public void setType(String s) {
      // The value is compared and stored in upper case, so "outline" becomes "OUTLINE". Any value
      // not in typeValues throws IllegalSwitchValueException.
      if(typeValues.indexOf(s.toUpperCase()) == -1) {
         throw new IllegalSwitchValueException("CFTimer", "Type", s, typeValues);
      } else {
         this.type = s.toUpperCase();
      }
   }

   public long getTotalTime() {
      // Only meaningful after both tag methods ran under the enabled checks. If doStartTag skipped
      // timing, startTime is still 0.
      return this.endTime - this.startTime;
   }

   public void setId() {
      // A fresh UUID with its hyphens removed gives an id that ties the legend written at start to
      // the script written at end.
      this.id = CFPage.Replace(UUIDUtils.createUUID(true), "-", "", "ALL");
   }

   public String getId() {
      return this.id;
   }

   public int doStartTag() throws JspException {
      // The start time is recorded only when all three checks pass, and doEndTag repeats the same
      // checks before using it.
      if(debugService.isEnabled()) {
         String remoteAddr = (String)this.pageContext.findAttribute("cgi.remote_addr");
         if(debugService.isValidIP(remoteAddr) && debugService.isTimerEnabled()) {
            this.setId();

            try {
               if(this.type.equals("OUTLINE")) {
                  this.out.write("");
                  this.out.write("<fieldset class=\'cftimer\'>\n");
                  this.out.write("   <legend id=\'cftimer" + this.getId() + "\' align=\'top\'></legend>\n");
               }
            } catch (Exception ex) {
               ;
            }

            this.startTime = System.currentTimeMillis();
         }
      }

      // With EVAL_BODY_INCLUDE the body goes straight to the output, inside the fieldset for
      // OUTLINE.
      return EVAL_BODY_INCLUDE;
   }

   public int doEndTag() throws JspException {
      // endTime is always recorded, even when no output follows.
      this.endTime = System.currentTimeMillis();
      if(debugService.isEnabled()) {
         String remoteAddr = (String)this.pageContext.findAttribute("cgi.remote_addr");
         if(debugService.isValidIP(remoteAddr) && debugService.isTimerEnabled()) {
            try {
               if(this.type.equals("OUTLINE")) {
                  this.out.write("");
                  this.out.write("<script language=\'JavaScript\'>\n");
                  this.out.write("   if (document.getElementById) {\n");
                  // The script fills the legend through getElementById, falls back to
                  // document.all, and otherwise writes the text in place. The label is escaped for
                  // a JavaScript string here.
                  this.out.write("       document.getElementById(\'cftimer" + this.getId() + "\').innerHTML = \'" + StringFormatter.jsStringFormat(this.label) + ": " + this.getTotalTime() + "ms\';\n");
                  this.out.write("   }else if (document.all) {\n");
                  this.out.write("       document.all.cftimer" + this.getId() + ".innerText = \'" + StringFormatter.jsStringFormat(this.label) + ": " + this.getTotalTime() + "ms\';\n");
                  this.out.write("   }else{\n");
                  this.out.write("       document.write(\'" + StringFormatter.jsStringFormat(this.label) + ": " + this.getTotalTime() + "ms\');\n");
                  this.out.write("   }\n");
                  this.out.write("</script>\n");
                  this.out.write("</fieldset>\n");
               } else if(this.type.equals("INLINE")) {
                  this.out.write(this.label + ": " + this.getTotalTime() + "ms");
                  this.out.flush();
               } else if(this.type.equals("COMMENT")) {
                  this.out.write("<!-- " + this.label + ": " + this.getTotalTime() + "ms -->");
                  this.out.flush();
               } else {
                  // debugMap belongs to this instance, so each call overwrites the same keys
                  // before handing the map to the debugger's userDefined.
                  this.debugMap.put("type", "CFTimer");
                  this.debugMap.put("message", this.label);
                  this.debugMap.put("priority", "information");
                  this.debugMap.put("starttime", new Long(this.startTime));
                  this.debugMap.put("endtime", new Long(this.endTime));
                  debugService.getDebugger().userDefined(this.debugMap);
               }
            } catch (Exception ex) {
               ;
            }
         }
      }

      return EVAL_PAGE;
   }

   static {
      typeValues.add("DEBUG");
      typeValues.add("OUTLINE");
      typeValues.add("INLINE");
      typeValues.add("COMMENT");
      debugService = ServiceFactory.getDebuggingService();
   }
}
