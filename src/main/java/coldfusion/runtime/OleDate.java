package coldfusion.runtime;

import java.util.Calendar;
import java.util.Date;

/**
 * A date without a time of day: the time is set to local midnight, and the value prints as an
 * ODBC date literal, {d 'yyyy-MM-dd'}.
 */
public class OleDate extends OleDateTime {

    private static final long serialVersionUID = 1L;

    public OleDate(Date date) {
        super(midnight(date.getTime()));
    }

    public OleDate(long time) {
        super(midnight(time));
    }

    private static long midnight(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    public String toString() {
        return "{d '" + format("yyyy-MM-dd") + "'}";
    }
}
