// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry), implemented by the plain report engine in Application.java.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;

import java.io.IOException;

/** A table of a report's database. */
public interface IDatabaseTable
{
    INameValuePairs getConnectionProperties() throws IOException, AutomationException;
}
