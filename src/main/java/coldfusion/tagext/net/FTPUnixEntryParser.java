/*
 * Turns each line of a UNIX long-format directory listing into an FTPFile. prepString reads the
 * lines and keeps those the inherited pattern matches. parse pulls the seven groups out with Perl5
 * substitutions to set type, name, link target, permissions, size and timestamp. The matcher and
 * pattern come from ListParser, built from getRegEx, and ListParser's versioning flag decides
 * whether repeated names are kept.
 */
package coldfusion.tagext.net;

import org.apache.commons.net.ftp.FTPFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

import org.apache.oro.text.regex.Perl5Substitution;
import org.apache.oro.text.regex.Util;

/**
 * Parses UNIX "ls -l" style listings, e.g.
 * "drwxr-xr-x   2 ftp  ftp   4096 Jan 12 10:05 pub" or
 * "-rw-r--r--   1 ftp  ftp    681 Mar  3  2007 readme.txt".
 * It is the last parser FtpHandler tries.
 */
public class FTPUnixEntryParser extends ListParser {
    /**
     * Groups are $1 the type letter, $2 the permissions, $3 the size, $4 the month, $5 the day,
     * $6 a year or an HH:MM time, and $7 the name (with " -> target" for links).
     */
    private static final String regEx =
            "^([bcdlfmpSs-])([rwxsStTL-]{9})[+.@]?\\s+\\d+\\s+(?:\\S+\\s+){1,2}?(\\d+)\\s+" +
            "([A-Za-z]{3})\\s+(\\d{1,2})\\s+(\\d{4}|\\d{1,2}:\\d{2})\\s(.+)$";

    /**
     * Matched ignoring case, the index of a listing month here is the Calendar month number,
     * January being 0.
     */
    private static final String[] MONTHS = {"jan", "feb", "mar", "apr", "may", "jun",
                                            "jul", "aug", "sep", "oct", "nov", "dec"};

    protected String getRegEx() {
        return regEx;
    }

    protected Vector prepString(BufferedReader reader) throws IOException {
        Vector v = new Vector();
        FTPFile f = null;
        String s = null;

        while ((s = reader.readLine()) != null) {
            // Trimming drops leading spaces, so the pattern's ^ anchor meets the type letter.
            s = s.trim();

            // "total N" headers and blank lines do not match and are skipped.
            if (s.equals("") || !super.matches(s)) {
                continue;
            }
            if ((f = this.parse(s)) == null) {
                continue;
            }
            // Without versioning, an entry whose name equals the one just added is dropped; only
            // back-to-back duplicates are caught, not repeats further apart.
            if (super.versioning || v.isEmpty() ||
                !((FTPFile) v.lastElement()).getName().equals(f.getName())) {
                v.addElement(f);
            }
        }

        return v;
    }

    protected FTPFile parse(String s) {
        // Each group is read by substituting the whole matched line with $n, which relies on the
        // line having matched, as prepString checks first.
        String type = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$1"), s);
        String perms = Util.substitute(super.matcher, super.pattern,
                                       new Perl5Substitution("$2"), s);
        String size = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$3"), s);
        String month = Util.substitute(super.matcher, super.pattern,
                                       new Perl5Substitution("$4"), s);
        String day = Util.substitute(super.matcher, super.pattern,
                                     new Perl5Substitution("$5"), s);
        String yearOrTime = Util.substitute(super.matcher, super.pattern,
                                            new Perl5Substitution("$6"), s);
        String name = Util.substitute(super.matcher, super.pattern,
                                      new Perl5Substitution("$7"), s);

        // Entries for the directory itself and its parent are left out, so parse returns null for
        // them.
        if (name == null || name.equals(".") || name.equals("..")) {
            return null;
        }

        FTPFile f = new FTPFile();
        f.setRawListing(s);

        switch (type.charAt(0)) {
        case 'd':
            f.setType(FTPFile.DIRECTORY_TYPE);
            break;
        case 'l':
            f.setType(FTPFile.SYMBOLIC_LINK_TYPE);
            // A link name reads "name -> target": the text after the four-character separator
            // becomes the link and the text before it the name.
            int arrow = name.indexOf(" -> ");
            if (arrow >= 0) {
                f.setLink(name.substring(arrow + 4));
                name = name.substring(0, arrow);
            }
            break;
        // Both '-' and 'f' mean a plain file; the other letters the pattern allows (b, c, m, p, S,
        // s) end as UNKNOWN_TYPE.
        case '-':
        case 'f':
            f.setType(FTPFile.FILE_TYPE);
            break;
        default:
            f.setType(FTPFile.UNKNOWN_TYPE);
        }
        f.setName(name);

        // permissions come in owner, group and world triplets of r, w and x
        int[] access = {FTPFile.USER_ACCESS, FTPFile.GROUP_ACCESS, FTPFile.WORLD_ACCESS};
        for (int i = 0; i < 3; i++) {
            f.setPermission(access[i], FTPFile.READ_PERMISSION, perms.charAt(i * 3) != '-');
            f.setPermission(access[i], FTPFile.WRITE_PERMISSION, perms.charAt(i * 3 + 1) != '-');
            // Capital S and T mark a special bit set without execute, so they, like '-', leave
            // execute off; any other letter turns it on.
            char x = perms.charAt(i * 3 + 2);
            f.setPermission(access[i], FTPFile.EXECUTE_PERMISSION, x != '-' && x != 'S' && x != 'T');
        }

        try {
            // A size that does not parse leaves the size unset, and the entry is still returned.
            f.setSize(Long.parseLong(size));
        }
        catch (NumberFormatException e) {
        }

        int monthIndex = -1;
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].equalsIgnoreCase(month)) {
                monthIndex = i;
                break;
            }
        }
        // An unknown month leaves the timestamp unset.
        if (monthIndex >= 0) {
            try {
                Calendar now = Calendar.getInstance();
                Calendar cal = Calendar.getInstance();
                // clear() zeroes every field, milliseconds included, so only the fields set below
                // count.
                cal.clear();
                int dayOfMonth = Integer.parseInt(day);
                int colon = yearOrTime.indexOf(':');
                if (colon < 0) {
                    cal.set(Integer.parseInt(yearOrTime), monthIndex, dayOfMonth, 0, 0, 0);
                }
                else {
                    // A time instead of a year means within the last six months, so a date
                    // that would lie in the future belongs to the previous year.
                    int year = now.get(Calendar.YEAR);
                    cal.set(year, monthIndex, dayOfMonth,
                            Integer.parseInt(yearOrTime.substring(0, colon)),
                            Integer.parseInt(yearOrTime.substring(colon + 1)), 0);
                    // Example: on 10 Jan, "Dec 30 12:00" first lands on 30 Dec of this year, which
                    // is after tomorrow, so it moves to last year; the one-day margin keeps an
                    // entry dated tomorrow in the current year.
                    now.add(Calendar.DAY_OF_MONTH, 1);
                    if (cal.after(now)) {
                        cal.set(Calendar.YEAR, year - 1);
                    }
                }
                // A bad day, hour or minute number skips the timestamp, but the entry is still
                // returned.
                f.setTimestamp(cal);
            }
            catch (NumberFormatException e) {
            }
        }

        return f;
    }
}
