// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry), implemented by the plain report engine in Application.java.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;

import java.io.IOException;

/** The tables of a report's database, indexed from 1. */
public interface IDatabaseTables
{
    int getCount() throws IOException, AutomationException;

    IDatabaseTable getItem(int index) throws IOException, AutomationException;
}
