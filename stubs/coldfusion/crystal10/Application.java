// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry): COM is not available on this platform, so the engine cannot be created.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;
import com.linar.jintegra.Dispatch;

import java.io.IOException;

/**
 * The report engine's application object. Creating it goes through the COM bridge, which fails
 * here with an AutomationException.
 */
public class Application extends Dispatch
{
    public static final String PROG_ID = "CrystalRuntime.Application.10";

    public Application() throws IOException, AutomationException
    {
        super(PROG_ID, null);
    }

    /** Opens a report file; openMethod 1 opens it as a temporary copy. */
    public IReport openReport(String filePath, Object openMethod) throws IOException, AutomationException
    {
        return (IReport) invokeMethodByName("OpenReport", new Object[] { filePath, openMethod });
    }
}
