// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry), implemented by the plain report engine in Application.java.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;

import java.io.IOException;

/** Connection properties by name. */
public interface INameValuePairs
{
    void add(String name, Object value) throws IOException, AutomationException;

    void delete(Object name) throws IOException, AutomationException;
}
