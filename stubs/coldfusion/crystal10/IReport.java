// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry), implemented by the plain report engine in Application.java.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;

import java.io.IOException;

/** An open report. */
public interface IReport
{
    void setDisplayProgressDialog(boolean show) throws IOException, AutomationException;

    void setReportTitle(String title) throws IOException, AutomationException;

    void setRecordSelectionFormula(String formula) throws IOException, AutomationException;

    IDatabase getDatabase() throws IOException, AutomationException;

    IExportOptions getExportOptions() throws IOException, AutomationException;

    void export(Object promptUser) throws IOException, AutomationException;
}
