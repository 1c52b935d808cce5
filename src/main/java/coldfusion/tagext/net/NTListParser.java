/*
 * Turns MS-DOS / Windows NT style FTP directory listings into FTPFile entries. The inherited
 * parseFileList hands the reader to prepString. prepString trims each line, tests it with matches
 * and passes matching lines to parse. matches also compiles the pattern on first use. parse reads
 * its groups through the matcher and pattern that matches creates, so matches must run first.
 * Lines for which parse returns null are left out, and so is a name equal to the entry kept just
 * before it, unless versioning is on.
 */
package coldfusion.tagext.net;

import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/*
 * This parser parses MS-DOS / Windows NT style directory listings.
 *
 * Each line holds a date (MM-DD-YY), a time (HH:MMAM or HH:MMPM),
 * either <DIR> or the file size, and the name.
 */
public class NTListParser extends ListParser {
    /**
     * The leading ^ and the final (.*) make the pattern span the whole line, so each substitution
     * in parse yields one group alone.
     */
    private static final String regEx =
            "^([0-9]{2}-[0-9]{2}-[0-9]{2})\\s*([0-9]{2}:[0-9]{2}[AP]M)\\s*(<DIR>|[0-9]+)\\s*(.*)";

    protected String getRegEx() {
        return regEx;
    }

    /**
     * Blank lines are skipped, and a line is kept only if both matches and parse accept it.
     */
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
                        // Without versioning only the last kept entry is compared, so only
                        // adjacent duplicates drop out: names A, A, B, A give A, B, A.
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
        // Each call replaces the line's match with one group, so for "05-26-95  10:57AM  143712
        // $LDR$" the date is "05-26-95", the time "10:57AM", dirString "143712" and the name
        // "$LDR$".
        String date = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$1"), s);
        String time = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$2"), s);
        String dirString = Util.substitute(super.matcher, super.pattern,
                                           new Perl5Substitution("$3"), s);
        String name = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$4"), s);

        // The current and parent directory entries return null, which prepString skips.
        if ((dirString == null) || (name == null) || name.equals(".") ||
            name.equals("..")) {
            return null;
        }

        FTPFile f = new FTPFile();
        f.setName(name);

        if (dirString.equals("<DIR>")) {
            f.setType(FTPFile.DIRECTORY_TYPE);
        }
        else {
            f.setType(FTPFile.FILE_TYPE);
        }

        String month = null;
        String day = null;
        String year = null;

        // Either - or / may separate the parts, so 05-26-95 and 05/26/95 both give month 05, day
        // 26, year 95.
        StringTokenizer DateParser = new StringTokenizer(date, "-/");

        try {
            month = DateParser.nextToken();
            day = DateParser.nextToken();
            year = DateParser.nextToken();
        }
        catch (NoSuchElementException e) {
            // A date with fewer than three parts falls back to month 01, day 01, year 70.
            month = "01";
            day = "01";
            year = "70";
        }

        StringTokenizer TimeParser = new StringTokenizer(time);
        String hour = null;
        String min = null;
        String AMPM = null;

        try {
            // The second call also treats a and p as delimiters, so 10:57AM gives hour 10 and
            // minute 57, and the suffix is the last two characters, AM.
            hour = TimeParser.nextToken(":");
            min = TimeParser.nextToken(":apAP");
            AMPM = time.substring(time.length() - 2, time.length());
        }
        catch (NoSuchElementException e) {
            hour = "00";
            min = "00";
            AMPM = "AM";
        }
        catch (Exception e) {
            hour = "00";
            min = "00";
            AMPM = "AM";
        }

        Calendar timestamp = Calendar.getInstance();
        // Clearing first leaves seconds and milliseconds at zero.
        timestamp.clear();
        int IntYear = Integer.parseInt(year);

        // Two-digit years 71 to 99 become 1971 to 1999, and 00 to 70 become 2000 to 2070.
        if (year.length() < 4) {
            if (IntYear > 70) {
                IntYear = 1900 + IntYear;
            }
            else {
                IntYear = 2000 + IntYear;
            }
        }

        int IntHour = Integer.parseInt(hour);

        // convert afternoon hours to the 24-hour clock
        if ((AMPM.equalsIgnoreCase("pm") || AMPM.equalsIgnoreCase("p")) &&
            (IntHour < 12)) {
            // 03PM becomes 15, while 12PM stays 12.
            IntHour += 12;
        }
        else if ((AMPM.equalsIgnoreCase("am") || AMPM.equalsIgnoreCase("a")) &&
                 (IntHour == 12)) {
            // 12AM is midnight, hour 0 on the 24-hour clock.
            IntHour = 0;
        }

        try {
            // Calendar months start at 0, hence month - 1. The timestamp is set before the size
            // because parsing "<DIR>" as a number throws into the empty catch, so directories keep
            // their timestamp and get no size.
            timestamp.set(IntYear, Integer.parseInt(month) - 1,
                          Integer.parseInt(day), IntHour, Integer.parseInt(min));
            f.setTimestamp(timestamp);
            f.setSize(Long.parseLong(dirString));
        }
        catch (Exception e) {
        }

        return f;
    } //parse

    /**
     * Calls matches before parse on each sample, which also creates the matcher and pattern that
     * parse needs.
     */
    public static void main(String[] args) {
        String[] list = {
                "05-26-95  10:57AM               143712 $LDR$",
                "05-20-97  03:31PM                  681 .bash_history",
                "12-05-96  05:03PM       <DIR>          absoft2",
                "11-14-97  04:21PM                  953 AUDITOR3.INI",
                "05-22-97  08:08AM                  828 AUTOEXEC.BAK",
                "01-22-98  01:52PM                  795 AUTOEXEC.BAT",
                "05-13-97  01:46PM                  828 AUTOEXEC.DOS",
                "12-03-96  06:38AM                  403 AUTOTOOL.LOG",
                "01-20-97  03:48PM       <DIR>          bin"
        };

        NTListParser parser = new NTListParser();

        for (int i = 0; i < list.length; i++) {
            System.out.println("[" + list[i] + "]");

            if (parser.matches(list[i])) {
                System.out.println("(Matches)");
            }
            else {
                System.out.println("(Does Not Match)");
            }

            FTPFile f = parser.parse(list[i]);

            if (f != null) {
                System.out.println("Name: [" + f.getName() + "]" +
                                   ", isDirectory: [" + f.isDirectory() + "]");
            }
        }
    } //main
} //class NTListParser
