/*
 * Turns OS/2 style FTP directory listings into FTPFile entries, with the same line loop as the NT
 * parser. prepString trims each line and keeps it if matches accepts it. Unless versioning is on,
 * a line is also dropped when its name equals the entry kept just before it. parse uses the
 * matcher and pattern that the first matches call creates. Unlike the NT parser, parse catches
 * nothing. A date or time with missing parts, or a size column of only spaces, throws out of
 * prepString and ends the whole listing.
 */
package coldfusion.tagext.net;

import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

public class OS2ListParser extends ListParser {
    private String prefix = new String("[" + this.getClass().getName() + "] ");
    /**
     * The six groups are size, attribute, DIR marker, date, time and name. The whitespace
     * alternatives let blank columns match, and the pattern has no anchor.
     */
    private static final String regEx =
            "(\\s+|[0-9]+)\\s*(\\s+|[A-Z]+)\\s*(DIR|\\s+)\\s*([0-9-]+)\\s*([0-9:]+)\\s*(.*)";

    protected String getRegEx() {
        return regEx;
    }

    protected Vector prepString(BufferedReader reader) throws IOException {
        Vector v = new Vector();
        FTPFile f = null;
        String s = null;
        boolean matched = false;
        int once = 0;

        while ((s = reader.readLine()) != null) {
            s = s.trim();

            if (!s.equals("")) {
                if (super.matches(s)) {
                    matched = true;
                }
                else {
                    matched = false;
                }

                if (matched && ((f = this.parse(s)) != null)) {
                    if (super.versioning) {
                        v.addElement(f);
                    }
                    else {
                        if (!v.isEmpty()) {
                            FTPFile tempFile = (FTPFile) v.lastElement();

                            if (!tempFile.getName().equals(f.getName())) {
                                v.addElement(f);
                            }
                        }
                        else {
                            v.addElement(f);
                        }
                    }
                }
            }
            else {
                once++;
            }
        }

        s = null;

        return v;
    } //prepString

    protected FTPFile parse(String s) {
        final int nineteen = 1900;
        final int twenty = 2000;
        FTPFile f = new FTPFile();

        String size = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$1"), s);
        String attrib = Util.substitute(super.matcher, super.pattern,
                                        new Perl5Substitution("$2"), s);
        String dirString = Util.substitute(super.matcher, super.pattern,
                                           new Perl5Substitution("$3"), s);
        String date = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$4"), s);
        String time = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$5"), s);
        String name = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$6"), s);

        // When the attribute column is blank, backtracking puts DIR in the attribute group. For "0
        // DIR   12-30-97   12:32  asmith" attrib is "DIR" and dirString is spaces, so both groups
        // are checked.
        if (dirString.trim().equals("DIR") || attrib.trim().equals("DIR")) {
            f.setType(FTPFile.DIRECTORY_TYPE);
        }
        else {
            f.setType(FTPFile.FILE_TYPE);
        }

        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.clear();
        StringTokenizer parsedDate = new StringTokenizer(date, "-");
        StringTokenizer parsedTime = new StringTokenizer(time, ":");

        // The date is month-day-year and the time is hour:minute on a 24-hour clock. For example,
        // "01-08-97" and "13:58" give month 1, day 8, year 97, hour 13 and minute 58.
        int month = new Integer(parsedDate.nextToken().trim()).intValue();
        int day = new Integer(parsedDate.nextToken().trim()).intValue();
        int year = new Integer(parsedDate.nextToken().trim()).intValue();
        int hour = new Integer(parsedTime.nextToken().trim()).intValue();
        int minutes = new Integer(parsedTime.nextToken().trim()).intValue();

        /*
         * Years 0 to 79 are placed in the 21st century (2000 to 2079),
         * years from 80 upwards get 1900 added (80 to 99 become 1980 to 1999).
         */
        if (year >= 0 && year < 80) year += twenty;
        else if (year >= 80) year += nineteen;

        // The month is lowered by 1 because Calendar months start at 0. The clear() above leaves
        // seconds and milliseconds at zero, so 01-08-97 13:58 becomes January 8, 1997, 13:58:00.
        currentCalendar.set(year, month - 1, day, hour, minutes);
        // Reading the time back and setting it again makes the calendar compute all of its fields
        // from the values just set.
        currentCalendar.setTime(currentCalendar.getTime());
        f.setTimestamp(currentCalendar);
        f.setName(name.trim());

        // The size must be a run of digits. A size group of only spaces trims to an empty string
        // and throws NumberFormatException here.
        Long theSize = new Long(size.trim());
        // The size passes through longValue, so values above the int range are kept as they are.
        theSize = new Long(String.valueOf(theSize.longValue()));

        f.setSize(theSize.longValue());

        return f;
    } //parse

    /**
     * Once a sample fails to match, match stays false, so no later line prints its details. parse
     * still runs on every line.
     */
    public static void main(String[] args) {
        String[] list = {
                "     0           DIR   12-30-97   12:32  asmith",
                "     0           DIR   11-25-97   09:42  junk",
                "     0           DIR   05-12-97   16:44  LANGUAGE",
                "     0           DIR   05-19-97   12:56  local",
                "     0           DIR   05-12-97   16:52  Maintenance Desktop",
                "     0           DIR   05-13-97   10:49  MPTN",
                "587823    RSA    DIR   01-08-97   13:58  OS2KRNL",
                " 33280      A          02-09-97   13:49  OS2LDR",
                "     0           DIR   11-28-97   09:42  PC",
                "149473      A          11-17-98   16:07  POPUPLOG.OS2",
                "     0           DIR   05-12-97   16:44  PSFONTS"
                };

        OS2ListParser parser = new OS2ListParser();
        boolean match = true;
        FTPFile f = null;

        for (int i = 0; i < list.length; i++) {
            System.out.println("[" + list[i] + "]");

            if (parser.matches(list[i])) {
                System.out.println("(Matches)");
            }
            else {
                System.out.println("(Does Not Match)");
                match = false;
            }

            f = parser.parse(list[i]);

            if (match && (f != null)) {
                System.out.println("Name: [" + f.getName() + "] \n" + "Size: [" +
                                   f.getSize() + "] \n" + "isDirectory: [" +
                                   f.isDirectory() + "]");
            }
        }
    }
}
