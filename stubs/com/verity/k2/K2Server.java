// Stand-in for the search server (not available from a registry): it runs inside this JVM, opens
// the collection indexes by directory and reads the text of files to index.
package com.verity.k2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * The search server of this machine. Collections are directories; their indexes are opened once
 * and shared, and read again when their file changed on disk.
 */
public final class K2Server
{
    /** Files larger than this are indexed by name only. */
    private static final long MAX_TEXT_FILE = 20L * 1024 * 1024;

    private static final Map indexes = new HashMap();

    private K2Server()
    {
    }

    private static File canonical(String path) throws IOException
    {
        if (path == null || path.trim().length() == 0) {
            throw new IOException("No collection directory was given");
        }
        return new File(path.trim()).getCanonicalFile();
    }

    /** The index of the collection in directory path (empty when it has none yet). */
    public static K2Index open(String path) throws IOException
    {
        File dir = canonical(path);
        synchronized (indexes) {
            K2Index index = (K2Index) indexes.get(dir.getPath());
            if (index == null) {
                index = new K2Index(dir);
                indexes.put(dir.getPath(), index);
            }
            return index;
        }
    }

    /** Drops the open index of directory path, for instance after the collection was deleted. */
    public static void close(String path)
    {
        try {
            File dir = canonical(path);
            K2Index index;
            synchronized (indexes) {
                index = (K2Index) indexes.remove(dir.getPath());
            }
            if (index != null) {
                index.close();
            }
        } catch (IOException e) {
            // nothing was open under that name
        }
    }

    // ---- reading files

    /**
     * A document for the file: its text (the visible text of HTML and CFML pages, the text of
     * PDF documents, plain text otherwise; binary files give none), title, size and date.
     */
    public static K2Index.Document readFile(File f) throws IOException
    {
        K2Index.Document d = new K2Index.Document();
        d.key = f.getCanonicalPath();
        d.type = "FILE";
        d.size = f.length();
        d.modified = f.lastModified();
        String name = f.getName().toLowerCase();
        d.title = f.getName();
        if (name.endsWith(".pdf")) {
            d.mimeType = "application/pdf";
            PDDocument pdf = PDDocument.load(f);
            try {
                d.body = new PDFTextStripper().getText(pdf);
                PDDocumentInformation info = pdf.getDocumentInformation();
                if (info != null) {
                    if (info.getTitle() != null && info.getTitle().trim().length() > 0) {
                        d.title = info.getTitle().trim();
                    }
                    if (info.getAuthor() != null) {
                        d.author = info.getAuthor();
                    }
                    if (info.getSubject() != null) {
                        d.category = info.getSubject();
                    }
                }
            } finally {
                pdf.close();
            }
            return d;
        }
        if (f.length() > MAX_TEXT_FILE) {
            d.mimeType = "application/octet-stream";
            return d;
        }
        String text = readText(f);
        if (text == null) {
            d.mimeType = "application/octet-stream";
            return d;
        }
        boolean markup = name.endsWith(".htm") || name.endsWith(".html") || name.endsWith(".cfm")
                || name.endsWith(".cfml") || name.endsWith(".dbm") || name.endsWith(".dbml")
                || name.endsWith(".xhtml") || name.endsWith(".shtml");
        if (markup) {
            d.mimeType = "text/html";
            Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(text);
            if (t.find() && t.group(1).trim().length() > 0) {
                d.title = entities(t.group(1).replaceAll("\\s+", " ").trim());
            }
            Matcher a = Pattern.compile("(?is)<meta\\s+name=\"author\"\\s+content=\"([^\"]*)\"").matcher(text);
            if (a.find()) {
                d.author = entities(a.group(1));
            }
            d.body = htmlText(text);
        } else {
            d.mimeType = name.endsWith(".xml") ? "text/xml" : "text/plain";
            d.body = text;
        }
        return d;
    }

    /** The file as text (UTF-8, else ISO-8859-1); null when it looks binary. */
    private static String readText(File f) throws IOException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream((int) Math.max(16, f.length()));
        InputStream in = new FileInputStream(f);
        try {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                buf.write(b, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] bytes = buf.toByteArray();
        for (int i = 0; i < Math.min(bytes.length, 4096); i++) {
            if (bytes[i] == 0) {
                return null;
            }
        }
        try {
            return Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, "ISO-8859-1");
        }
    }

    /** The visible text of an HTML page. */
    public static String htmlText(String html)
    {
        String s = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", " ");
        s = s.replaceAll("(?s)<!--.*?-->", " ");
        s = s.replaceAll("(?is)<cf[^>]*>|</cf[^>]*>", " ");
        s = s.replaceAll("(?s)<[^>]*>", " ");
        return entities(s).replaceAll("[ \\t\\x0B\\f\\r]+", " ").replaceAll("\\s*\\n\\s*", "\n").trim();
    }

    private static String entities(String s)
    {
        return s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }
}
