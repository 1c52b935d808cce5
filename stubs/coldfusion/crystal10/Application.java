// Stand-in for the COM proxies of the Crystal Reports runtime (Windows-only, not available from a
// registry): a plain report engine without COM. It opens a report file, keeps the title, record
// selection formula and connection properties set on it, and exports an HTML page that shows
// them; it does not read the report file's layout.
package coldfusion.crystal10;

import com.linar.jintegra.AutomationException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The report engine's application object.
 */
public class Application
{
    public static final String PROG_ID = "CrystalRuntime.Application.10";

    /** The COM error code for a file that cannot be found. */
    static final int FILE_NOT_FOUND = 0x80070002;

    public Application() throws IOException, AutomationException
    {
    }

    /** Opens a report file; openMethod 1 opens it as a temporary copy. */
    public IReport openReport(String filePath, Object openMethod) throws IOException, AutomationException
    {
        if (filePath == null || !new File(filePath).isFile()) {
            throw new AutomationException(FILE_NOT_FOUND, "File not found: " + filePath, PROG_ID);
        }
        return new Report(filePath);
    }

    /** An open report, with its one database table and its export options. */
    static class Report implements IReport, IDatabase, IDatabaseTables, IDatabaseTable, INameValuePairs, IExportOptions
    {
        private final String file;
        private String title;
        private String formula;
        private final Map connection = new LinkedHashMap();
        private int formatType;
        private int destinationType;
        private String htmlFileName;

        Report(String file)
        {
            this.file = file;
        }

        public void setDisplayProgressDialog(boolean show)
        {
        }

        public void setReportTitle(String title)
        {
            this.title = title;
        }

        public void setRecordSelectionFormula(String formula)
        {
            this.formula = formula;
        }

        public IDatabase getDatabase()
        {
            return this;
        }

        public IExportOptions getExportOptions()
        {
            return this;
        }

        public IDatabaseTables getTables()
        {
            return this;
        }

        public int getCount()
        {
            return 1;
        }

        public IDatabaseTable getItem(int index) throws AutomationException
        {
            if (index != 1) {
                throw new AutomationException(0x8002000B, "No table " + index, PROG_ID);
            }
            return this;
        }

        public INameValuePairs getConnectionProperties()
        {
            return this;
        }

        public void add(String name, Object value)
        {
            connection.put(name, value);
        }

        public void delete(Object name)
        {
            connection.remove(name);
        }

        public void setFormatType(int formatType)
        {
            this.formatType = formatType;
        }

        public void setDestinationType(int destinationType)
        {
            this.destinationType = destinationType;
        }

        public void setHTMLEnableSeparatedPages(boolean separated)
        {
        }

        public void setHTMLHasPageNavigator(boolean navigator)
        {
        }

        public void setHTMLFileName(String fileName)
        {
            this.htmlFileName = fileName;
        }

        /** Writes the HTML file (format 32, to disk: destination 1), the only export here. */
        public void export(Object promptUser) throws IOException, AutomationException
        {
            if (formatType != 32 || destinationType != 1 || htmlFileName == null) {
                throw new AutomationException(0x80004001, "Only the HTML export to a file is available", PROG_ID);
            }
            StringBuffer html = new StringBuffer("<html><head><title>");
            String heading = title != null ? title : new File(file).getName();
            html.append(escape(heading)).append("</title></head><body>\n<h1>").append(escape(heading)).append("</h1>\n<dl>");
            html.append("<dt>Report</dt><dd>").append(escape(new File(file).getName())).append("</dd>\n");
            if (formula != null && formula.trim().length() > 0) {
                html.append("<dt>Records</dt><dd>").append(escape(formula.trim())).append("</dd>\n");
            }
            if (connection.get("DSN") != null) {
                html.append("<dt>Data source</dt><dd>").append(escape(String.valueOf(connection.get("DSN")))).append("</dd>\n");
            }
            if (connection.get("User ID") != null) {
                html.append("<dt>User</dt><dd>").append(escape(String.valueOf(connection.get("User ID")))).append("</dd>\n");
            }
            html.append("</dl>\n</body></html>\n");
            Writer w = new OutputStreamWriter(new FileOutputStream(htmlFileName), "UTF-8");
            try {
                w.write(html.toString());
            } finally {
                w.close();
            }
        }

        private static String escape(String s)
        {
            return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }
}
