// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry): COM is not available on this platform, so the engine cannot be created.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;

import java.io.IOException;

/** Connection properties by name. */
public interface INameValuePairs
{
    void add(String name, Object value) throws IOException, AutomationException;

    void delete(Object name) throws IOException, AutomationException;
}
