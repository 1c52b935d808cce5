// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry): COM is not available on this platform, so the engine cannot be created.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;

import java.io.IOException;

/** A table of a report's database. */
public interface IDatabaseTable
{
    INameValuePairs getConnectionProperties() throws IOException, AutomationException;
}
