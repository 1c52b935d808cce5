// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry), implemented by the plain report engine in Application.java.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;

import java.io.IOException;

/** Where and how a report is exported. */
public interface IExportOptions
{
    void setFormatType(int formatType) throws IOException, AutomationException;

    void setDestinationType(int destinationType) throws IOException, AutomationException;

    void setHTMLEnableSeparatedPages(boolean separated) throws IOException, AutomationException;

    void setHTMLHasPageNavigator(boolean navigator) throws IOException, AutomationException;

    void setHTMLFileName(String fileName) throws IOException, AutomationException;
}
