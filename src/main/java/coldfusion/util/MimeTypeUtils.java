/*
 * Maps a file name's extension to a MIME type. A static table, filled once when the class loads,
 * is consulted first; extensions it lacks are passed to the JDK's file name map. guessMimeType
 * strips any directory part, takes the text after the last dot and lower-cases it before either
 * lookup.
 */
package coldfusion.util;

import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Guesses a MIME type from a file name's extension.
 */
public class MimeTypeUtils
{
    /**
     * Keys are lower-case extensions without the dot. The static block is the only writer;
     * guessMimeType only reads.
     */
    private static final Map types = new HashMap();

    static
    {
        // Each row is {extension, type}. put keeps the last row for an extension, so a repeated
        // extension further down would override an earlier row.
        String[][] table = {
            {"txt", "text/plain"}, {"text", "text/plain"}, {"log", "text/plain"}, {"csv", "text/csv"},
            {"htm", "text/html"}, {"html", "text/html"}, {"cfm", "text/html"}, {"css", "text/css"},
            {"js", "application/javascript"}, {"json", "application/json"}, {"xml", "text/xml"},
            {"xsl", "text/xml"}, {"rtf", "application/rtf"}, {"ics", "text/calendar"},
            {"vcf", "text/x-vcard"}, {"eml", "message/rfc822"},
            {"rss", "application/rss+xml"}, {"atom", "application/atom+xml"},
            {"gif", "image/gif"}, {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"jpe", "image/jpeg"},
            {"png", "image/png"}, {"bmp", "image/bmp"}, {"tif", "image/tiff"}, {"tiff", "image/tiff"},
            {"ico", "image/x-icon"}, {"svg", "image/svg+xml"}, {"webp", "image/webp"},
            {"mp3", "audio/mpeg"}, {"m4a", "audio/mp4"}, {"wav", "audio/x-wav"}, {"ogg", "audio/ogg"},
            {"mid", "audio/midi"}, {"midi", "audio/midi"}, {"aif", "audio/x-aiff"}, {"aiff", "audio/x-aiff"},
            {"mp4", "video/mp4"}, {"m4v", "video/mp4"}, {"mpg", "video/mpeg"}, {"mpeg", "video/mpeg"},
            {"mov", "video/quicktime"}, {"avi", "video/x-msvideo"}, {"wmv", "video/x-ms-wmv"},
            {"flv", "video/x-flv"}, {"webm", "video/webm"},
            {"swf", "application/x-shockwave-flash"}, {"pdf", "application/pdf"},
            {"ps", "application/postscript"}, {"eps", "application/postscript"},
            {"zip", "application/zip"}, {"gz", "application/x-gzip"}, {"tgz", "application/x-gzip"},
            {"tar", "application/x-tar"}, {"jar", "application/java-archive"},
            {"doc", "application/msword"}, {"dot", "application/msword"},
            {"xls", "application/vnd.ms-excel"}, {"ppt", "application/vnd.ms-powerpoint"},
            {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
            {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
            {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
            {"odt", "application/vnd.oasis.opendocument.text"},
            {"ods", "application/vnd.oasis.opendocument.spreadsheet"},
            {"odp", "application/vnd.oasis.opendocument.presentation"},
            {"msg", "application/vnd.ms-outlook"}, {"exe", "application/octet-stream"},
            {"bin", "application/octet-stream"}, {"class", "application/octet-stream"}
        };
        for (int i = 0; i < table.length; i++)
            types.put(table[i][0], table[i][1]);
    }

    private MimeTypeUtils()
    {
    }

    /**
     * The MIME type for the file name's extension (case ignored), or null when it is not known.
     */
    public static String guessMimeType(String fileName)
    {
        if (fileName == null)
            return null;
        // The later of the last '/' and the last '\' is taken, so Unix and Windows paths both
        // work; with neither, slash is -1 and substring(0) keeps the whole name. Example:
        // "C:\docs\a.PDF" gives slash 7 and name "a.PDF".
        int slash = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
        String name = fileName.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        // A name without a dot, or with a trailing dot as in "report.", has no extension.
        // ".htaccess" has its dot at 0 and gives the extension "htaccess".
        if (dot < 0 || dot == name.length() - 1)
            return null;
        // Locale.ENGLISH keeps lower-casing independent of the default locale, where a rule such
        // as the Turkish dotless i would change the key.
        String ext = name.substring(dot + 1).toLowerCase(Locale.ENGLISH);
        String type = (String) types.get(ext);
        if (type != null)
            return type;
        // The base name "x." only gives the JDK map a file name that carries the extension; its
        // null for an unknown type is returned as is.
        FileNameMap fileNameMap = URLConnection.getFileNameMap();
        return fileNameMap.getContentTypeFor("x." + ext);
    }
}
