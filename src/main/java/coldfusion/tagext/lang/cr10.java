/*
 * Runs a report through the automation classes in coldfusion.crystal10 and redirects the browser
 * to an HTML export of it. runReport uses fields inherited from crBase for the report path, title,
 * selection formula, credentials, data source, report name and counter. It registers the exported
 * file with setCleanUpTask.
 */
package coldfusion.tagext.lang;

import coldfusion.crystal10.Application;
import coldfusion.crystal10.IDatabase;
import coldfusion.crystal10.IDatabaseTable;
import coldfusion.crystal10.IDatabaseTables;
import coldfusion.crystal10.IExportOptions;
import coldfusion.crystal10.INameValuePairs;
import coldfusion.crystal10.IReport;
import coldfusion.util.RuntimeWrapper;

import com.linar.jintegra.AutomationException;

import java.io.File;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

class cr10 extends crBase {
   public cr10() {
   }

   /**
    * Returns true only if an Application can be created. Any Throwable, such as a missing class or
    * native library error, means unsupported.
    */
   public boolean isSupported() {
      boolean rc = false;

      try {
         new Application();
         rc = true;
      } catch (Throwable t) {
         ;
      }

      return rc;
   }

   public void runReport(PageContext pageContext, HttpServletResponse response) {
      try {
         Application crystalApp = new Application();
         IReport rep = crystalApp.openReport(this.report, new Integer(1));
         rep.setDisplayProgressDialog(false);
         if(this.title != null) {
            rep.setReportTitle(this.title);
         }

         if(this.formula != null) {
            rep.setRecordSelectionFormula(this.formula);
         }

         IDatabase db = rep.getDatabase();
         IDatabaseTables tbls = db.getTables();

         // getItem counts tables from 1, hence i + 1. Each given user ID, password and DSN is
         // deleted and added again on every table's connection properties, so all tables use the
         // tag's values.
         for(int i = 0; i < tbls.getCount(); ++i) {
            IDatabaseTable tb = tbls.getItem(i + 1);
            INameValuePairs props = tb.getConnectionProperties();
            if(this.username != null) {
               props.delete("User ID");
               props.add("User ID", this.username);
            }

            if(this.password != null) {
               props.delete("Password");
               props.add("Password", this.password);
            }

            if(this.datasrc != null) {
               props.delete("DSN");
               props.add("DSN", this.datasrc);
            }
         }

         IExportOptions exportoption = rep.getExportOptions();
         exportoption.setFormatType(32);
         exportoption.setDestinationType(1);
         exportoption.setHTMLEnableSeparatedPages(false);
         exportoption.setHTMLHasPageNavigator(true);
         // The export goes into the cfr folder under the web application's real path, which is
         // created if absent. With reportName "sales" and count 3, the file is <cfr
         // path>/sales.3.html and the browser is redirected to /cfr/sales.3.html.
         String cfrpath = pageContext.getServletContext().getRealPath("/cfr");
         File cfrdir = new File(cfrpath);
         if(!cfrdir.exists()) {
            cfrdir.mkdir();
         }

         StringBuffer outfile = new StringBuffer();
         outfile.append(cfrpath);
         if(!cfrpath.endsWith(File.separator)) {
            outfile.append(File.separator);
         }

         outfile.append(this.reportName);
         outfile.append(".");
         outfile.append(this.count);
         outfile.append(".html");
         exportoption.setHTMLFileName(outfile.toString());
         rep.export(Boolean.FALSE);
         StringBuffer dest = new StringBuffer();
         dest.append(this.reportName);
         dest.append(".");
         dest.append(this.count);
         this.setCleanUpTask(cfrpath, dest.toString());
         dest.insert(0, "/cfr/");
         dest.append(".html");
         response.sendRedirect(dest.toString());
         // count rises only after a successful export and redirect, so the next run writes a new
         // file name.
         ++this.count;
      } catch (AutomationException ae) {
         throw new crBase.CrystalReportException(this, ae.getCode(), ae.getDescription(), ae.getSource());
      } catch (Throwable t) {
         throw new RuntimeWrapper(t);
      }
   }
}
