package coldfusion.tagext.net;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileListParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

/**
 * The base class for the FTP server output parsers.
 */
public abstract class ListParser implements FTPFileListParser {
    /**
     * String to identify this class when writing diagnostic
     * messages directly to standard output.
     */
    private String prefix = new String("[" + this.getClass().getName() +
                                       "] ");
    /**
     * The compiler, matcher and pattern are built lazily on the first call to matches(), not in a
     * constructor.
     */
    private boolean initialized = false;
    private Perl5Compiler compiler = null;
    protected Pattern pattern = null;
    protected Perl5Matcher matcher = null;

    /**
     * This flag determines whether consecutive entries with the same name
     * are all kept.  If the value of this flag is true, every entry is kept.
     * If the value of this flag is false (the default), only the first of
     * consecutive entries with the same name is kept.
     */
    protected boolean versioning = false;

    /**
     * Initialize the list parser. This method must be called before the
     * list parser is used.
     */
    private void initialize() {
        // The flag makes compilation happen once per instance. Subclasses read the shared matcher
        // and pattern in parse().
        if (!initialized) {
            initialized = true;

            compiler = new Perl5Compiler();
            matcher = new Perl5Matcher();

            String regex = this.getRegEx();
            try {
                pattern = compiler.compile(regex);
            }
            catch (Exception e) {
                // If compilation fails, only this message is printed and pattern stays null.
                System.out.println(prefix +
                                   "Unable to compile regular expression: [" +
                                   regex + "]");
            }
        }
    }

    /**
     * Determine whether a given string matches the regular expression for
     * this type of parser.
     *
     * @param s The string to match
     * @return A boolean indicating whether the string matches the
     *         regular expression
     */
    public boolean matches(String s) {
        // Because initialization happens here, matches() must run before parse() on an instance.
        // Both prepString loops and both main methods keep that order.
        this.initialize();

        // Perl5Matcher.matches needs the whole trimmed line to fit the pattern, not just a prefix.
        return matcher.matches(s.trim(), pattern);
    }

    /**
     * Get the list of files from the string returned by the FTP server.
     *
     * @param in An InputStream object reading from a string containing a
     *           directory listing as returned by the FTP server
     * @exception IOException The input data could not be read
     * @return An array of FTPFile objects containing the files known to exist
     *         in the directory listed
     */
    public FTPFile[] parseFileList(InputStream in) throws IOException {
        // No charset is given, so the platform default encoding decodes the listing.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));

        Vector v = new Vector();

        v = this.prepString(reader);

        // Closing the reader also closes the caller's stream.
        reader.close();

        // Convert our vector into an array.
        int size = v.size();
        // An empty vector gives a zero-length array.
        FTPFile[] list = new FTPFile[size];
        for (int i = 0; i < size; i++) {
            list[i] = (FTPFile) v.elementAt(i);
        }

        return list;
    }

    // commons-net's FTPFileListParser also asks for the overload that names the encoding
    public FTPFile[] parseFileList(InputStream in, String encoding) throws IOException {
        return parseFileList(in);
    }

    /**
     * The groups in this expression are what the subclass's parse() pulls out with $n
     * substitutions.
     */
    protected abstract String getRegEx();

    /**
     * A null return means the line is left out of the listing.
     */
    protected abstract FTPFile parse(String s);

    /**
     * Reads every line and returns the FTPFile entries to keep, in listing order.
     */
    protected abstract Vector prepString(BufferedReader reader)
        throws IOException;

    /**
         * Returns the name of this parser.
         *
         * @return A string containing the name of the parser.
         */
        public String toString() {
            return this.getClass().getName();
        }
    }
