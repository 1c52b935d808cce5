package coldfusion.runtime;

import java.util.Date;

/**
 * A time-of-day value. It keeps the full instant it was made from and prints as an ODBC time
 * literal, {t 'HH:mm:ss'}.
 */
public class OleTime extends OleDateTime {

    private static final long serialVersionUID = 1L;

    public OleTime(Date date) {
        super(date.getTime());
    }

    public OleTime(long time) {
        super(time);
    }

    public String toString() {
        return "{t '" + format("HH:mm:ss") + "'}";
    }
}
