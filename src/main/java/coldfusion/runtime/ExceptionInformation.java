package coldfusion.runtime;

import java.util.Map;
import java.util.Vector;

/**
 * The tag context of an error: the frames of its stack trace that lie in CFML templates, the
 * innermost first, each a struct with TEMPLATE, LINE, COLUMN, ID, TYPE and RAW_TRACE.
 */
public class ExceptionInformation extends Vector {

    public ExceptionInformation() {
        super();
    }

    public ExceptionInformation(Throwable t) {
        super();
        addFrames(t);
    }

    private void addFrames(Throwable t) {
        for (int guard = 0; t != null && guard < 20; guard++) {
            StackTraceElement[] trace = t.getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                if (isTemplate(trace[i].getFileName())) {
                    addFrame(trace[i]);
                }
            }
            if (!isEmpty()) {
                return;
            }
            // nothing in the thrower's own trace: look at what it wraps
            Throwable next = t instanceof NeoException ? ((NeoException) t).getRootCause() : t.getCause();
            t = next == t ? null : next;
        }
    }

    static boolean isTemplate(String file) {
        if (file == null) {
            return false;
        }
        String f = file.toLowerCase();
        return f.endsWith(".cfm") || f.endsWith(".cfc") || f.endsWith(".cfml") || f.endsWith(".cfr");
    }

    public void addFrame(StackTraceElement e) {
        addFrame(e.getFileName(), e.getLineNumber(), 0, e.toString());
    }

    public void addFrame(String template, int line, int column, String rawTrace) {
        Map frame = new Struct();
        frame.put("TEMPLATE", template != null ? template : "");
        frame.put("LINE", Integer.valueOf(line));
        frame.put("COLUMN", Integer.valueOf(column));
        frame.put("ID", "CFML");
        frame.put("TYPE", "CFML");
        frame.put("RAW_TRACE", rawTrace != null ? rawTrace : "");
        add(frame);
    }

    private Object first(String key) {
        if (isEmpty()) {
            return null;
        }
        Object frame = get(0);
        return frame instanceof Map ? ((Map) frame).get(key) : null;
    }

    /** The line of the innermost frame, or -1 without one. */
    public int getLine() {
        Object line = first("LINE");
        return line instanceof Number ? ((Number) line).intValue() : -1;
    }

    /** The column of the innermost frame, or 0. */
    public int getColumn() {
        Object column = first("COLUMN");
        return column instanceof Number ? ((Number) column).intValue() : 0;
    }

    /** The template of the innermost frame, or "". */
    public String getTemplate() {
        Object template = first("TEMPLATE");
        return template != null ? template.toString() : "";
    }
}
