package coldfusion.document;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The fonts the PDF decoder (used to print PDFs and to turn their pages into images) may use when
 * a PDF does not embed its fonts: the font directories of the system, of the server and of the
 * administrator. The decoder takes them as the directory list of its "org.jpedal.fontdirs" system
 * property, kept up to date here, and through its setFontDirs method where it has one.
 */
public final class JPedalFontRegistry {

    public static final String FONT_DIRS_PROPERTY = "org.jpedal.fontdirs";

    private static final Set directories = new LinkedHashSet();
    private static final Set files = new LinkedHashSet();
    private static boolean initialized;

    private JPedalFontRegistry() {
    }

    /** Registers the fonts that come with the Java runtime. Later calls do nothing. */
    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        File jreFonts = new File(new File(System.getProperty("java.home", ""), "lib"), "fonts");
        if (jreFonts.isDirectory()) {
            addDirectory(jreFonts);
        }
        publish();
    }

    /** Makes the registered fonts known to a decoder before it opens a document. */
    public static void init(Object decoder) {
        init();
        String[] dirs;
        synchronized (JPedalFontRegistry.class) {
            publish();
            dirs = (String[]) directories.toArray(new String[directories.size()]);
        }
        if (decoder != null) {
            try {
                Method m = decoder.getClass().getMethod("setFontDirs", new Class[] {String[].class});
                m.invoke(decoder, new Object[] {dirs});
            } catch (NoSuchMethodException e) {
                // the decoder reads the system property only
            } catch (Exception e) {
                throw new IllegalStateException("The fonts could not be given to the PDF decoder: " + e.getMessage());
            }
        }
    }

    /** Registers the usual font directories of the operating system that exist here. */
    public static synchronized void registerDirectories() {
        String os = System.getProperty("os.name", "").toLowerCase();
        String home = System.getProperty("user.home", "");
        List candidates = new ArrayList();
        if (os.startsWith("windows")) {
            String windir = System.getenv("windir");
            candidates.add((windir != null ? windir : "C:\\Windows") + File.separator + "Fonts");
        } else if (os.startsWith("mac")) {
            candidates.add("/Library/Fonts");
            candidates.add("/System/Library/Fonts");
            candidates.add(home + "/Library/Fonts");
        } else {
            candidates.add("/usr/share/fonts");
            candidates.add("/usr/local/share/fonts");
            candidates.add("/usr/X11R6/lib/X11/fonts");
            candidates.add(home + "/.fonts");
            candidates.add(home + "/.local/share/fonts");
        }
        for (Iterator it = candidates.iterator(); it.hasNext();) {
            File dir = new File((String) it.next());
            if (dir.isDirectory()) {
                addDirectory(dir);
            }
        }
        publish();
    }

    /** Registers a directory of fonts and the directories below it. */
    public static synchronized void registerDirectory(String dir) {
        File d = new File(dir);
        if (d.isDirectory()) {
            addDirectory(d);
            publish();
        }
    }

    /**
     * Registers one font file; "file.ttc,1" names a face of a collection. A file that does not
     * exist raises IllegalArgumentException.
     */
    public static synchronized void register(String fontFile) {
        String path = fontFile;
        int comma = path.indexOf(',');
        if (comma > 0) {
            path = path.substring(0, comma);
        }
        File f = new File(path);
        if (!f.isFile()) {
            throw new IllegalArgumentException("Font file not found: " + path);
        }
        files.add(f.getAbsolutePath());
        if (f.getAbsoluteFile().getParentFile() != null) {
            directories.add(f.getAbsoluteFile().getParentFile().getAbsolutePath());
        }
        publish();
    }

    public static synchronized List getFontDirectories() {
        return new ArrayList(directories);
    }

    public static synchronized List getFontFiles() {
        return new ArrayList(files);
    }

    private static void addDirectory(File dir) {
        String path;
        try {
            // canonical, so linked directories are not walked twice
            path = dir.getCanonicalPath();
        } catch (java.io.IOException e) {
            path = dir.getAbsolutePath();
        }
        if (!directories.add(path)) {
            return;
        }
        File[] subs = dir.listFiles();
        if (subs != null) {
            for (int i = 0; i < subs.length; i++) {
                if (subs[i].isDirectory()) {
                    addDirectory(subs[i]);
                }
            }
        }
    }

    private static void publish() {
        StringBuffer sb = new StringBuffer();
        for (Iterator it = directories.iterator(); it.hasNext();) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append((String) it.next()).append(File.separatorChar);
        }
        try {
            System.setProperty(FONT_DIRS_PROPERTY, sb.toString());
        } catch (SecurityException e) {
            // the decoder then uses its own font search
        }
    }
}
