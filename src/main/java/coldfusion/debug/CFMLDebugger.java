package coldfusion.debug;

import coldfusion.filter.FusionContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * The debugger of one request: each event becomes a row of an EventTable, in the order the
 * events came. Cell 0 of a row is the event type (ExecutionTime, Template, Exception, CFTimer,
 * Trace, SqlQuery, ... or a user-defined one); the constants below name the other cells.
 * Times are milliseconds (Long), the timestamp is a Date.
 */
public class CFMLDebugger implements Debugger
{
    public static final int TYPE = 0;
    public static final int CATEGORY = 1;
    public static final int NAME = 2;
    public static final int TEMPLATE = 3;
    public static final int PARENT = 4;
    public static final int LINE = 5;
    public static final int STARTTIME = 6;
    public static final int ENDTIME = 7;
    public static final int TIMESTAMP = 8;
    public static final int MESSAGE = 9;
    public static final int PRIORITY = 10;
    public static final int DATASOURCE = 11;
    public static final int BODY = 12;
    public static final int ROWCOUNT = 13;
    public static final int CACHEDQUERY = 14;
    public static final int RESULT = 15;
    public static final int URL = 16;
    public static final int ATTRIBUTES = 17;
    public static final int STACKTRACE = 18;

    private final int mode;
    private final EventTable data = new EventTable();

    public CFMLDebugger(int mode)
    {
        this.mode = mode;
    }

    public CFMLDebugger()
    {
        this(1);
    }

    public int getMode()
    {
        return mode;
    }

    /**
     * The event table itself (an EventTable); read it after the request, or under its lock.
     */
    public Object getData()
    {
        return data;
    }

    public int getEventCount()
    {
        synchronized (data) {
            return data.getRowCount();
        }
    }

    private Object[] newRow(String type)
    {
        Object[] row = new Object[EventTableMetaData.COLUMNS.length];
        row[TYPE] = type;
        row[TIMESTAMP] = new Date();
        return row;
    }

    private void add(Object[] row)
    {
        synchronized (data) {
            data.addRow(row);
        }
    }

    public void executionTime(long start, long end)
    {
        Object[] row = newRow("ExecutionTime");
        row[STARTTIME] = Long.valueOf(start);
        row[ENDTIME] = Long.valueOf(end);
        FusionContext ctx = FusionContext.getCurrent();
        if (ctx != null) {
            row[TEMPLATE] = ctx.getPagePath();
        }
        add(row);
    }

    public void template(String path, long start, long end)
    {
        Object[] row = newRow("Template");
        row[TEMPLATE] = path;
        row[STARTTIME] = Long.valueOf(start);
        row[ENDTIME] = Long.valueOf(end);
        add(row);
    }

    public void unexpected(Throwable t)
    {
        Object[] row = newRow("Exception");
        row[NAME] = t.getClass().getName();
        row[MESSAGE] = t.getMessage();
        // the template and line are those of the innermost page frame of the stack
        StackTraceElement[] stack = t.getStackTrace();
        for (int i = 0; i < stack.length; i++) {
            String file = stack[i].getFileName();
            if (file != null && isTemplate(file)) {
                row[TEMPLATE] = file;
                row[LINE] = Integer.valueOf(stack[i].getLineNumber());
                break;
            }
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        row[STACKTRACE] = sw.toString();
        add(row);
    }

    /**
     * Each entry of data goes to the column of the same name (any case); "type" names the event,
     * UserDefined when it is missing. Entries with no column are left out.
     */
    public void userDefined(Map data)
    {
        Object type = data.get("type");
        Object[] row = newRow(type == null ? "UserDefined" : type.toString());
        for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            if (e.getKey() == null) {
                continue;
            }
            int col = EventTableMetaData.indexOf(e.getKey().toString());
            if (col > TYPE && e.getValue() != null) {
                row[col] = e.getValue();
            }
        }
        add(row);
    }

    static boolean isTemplate(String file)
    {
        String f = file.toLowerCase();
        return f.endsWith(".cfm") || f.endsWith(".cfc") || f.endsWith(".cfml");
    }
}
