// Stand-in for the PDF toolkit API (not available from a registry): the fonts the toolkit may embed when it lays out text: the TrueType/OpenType files of the configured font directories (the system's font directories when none are configured).
package com.adobe.internal.pdftoolkit.core.fontset;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.util.autodetect.FontFileFinder;

public class PDFFontSet {

    private final List<String> userDirs;
    private final List<String> systemDirs;
    private final List<String> fontFiles;
    private List<File> files;

    /** Directories and single font files; null system directories mean the platform's own. */
    public PDFFontSet(List<String> userDirs, List<String> fontFiles, List<String> systemDirs) {
        this.userDirs = userDirs == null ? Collections.<String>emptyList() : new ArrayList<String>(userDirs);
        this.fontFiles = fontFiles == null ? Collections.<String>emptyList() : new ArrayList<String>(fontFiles);
        this.systemDirs = systemDirs == null ? null : new ArrayList<String>(systemDirs);
    }

    /** The font files of the set, user fonts first. */
    public synchronized List<File> getFontFiles() {
        if (files == null) {
            List<File> found = new ArrayList<File>();
            for (String f : fontFiles) {
                addFont(found, new File(f));
            }
            for (String d : userDirs) {
                scan(found, new File(d));
            }
            if (systemDirs != null) {
                for (String d : systemDirs) {
                    scan(found, new File(d));
                }
            } else {
                for (URI uri : new FontFileFinder().find()) {
                    addFont(found, new File(uri));
                }
            }
            files = found;
        }
        return files;
    }

    /**
     * A font file that has glyphs for every character of text, preferring one whose file name
     * contains the family name; null when there is none.
     */
    public File findFont(String family, String text) {
        String want = family == null ? "" : family.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        List<File> ordered = new ArrayList<File>();
        for (File f : getFontFiles()) {
            String n = f.getName().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9.]", "");
            if (want.length() > 0 && n.startsWith(want)) {
                ordered.add(0, f);
            } else {
                ordered.add(f);
            }
        }
        for (File f : ordered) {
            if (covers(f, text)) {
                return f;
            }
        }
        return null;
    }

    private static boolean covers(File file, String text) {
        TrueTypeFont ttf = null;
        try {
            ttf = new OTFParser(false, true).parse(file);
            if (ttf.getTableMap().containsKey("CFF ")) {
                return false; // PDFBox embeds TrueType outlines only
            }
            CmapLookup cmap = ttf.getUnicodeCmapLookup(false);
            if (cmap == null) {
                return false;
            }
            for (int i = 0; i < text.length(); ) {
                int cp = text.codePointAt(i);
                i += Character.charCount(cp);
                if (!Character.isWhitespace(cp) && cmap.getGlyphId(cp) == 0) {
                    return false;
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (ttf != null) {
                try {
                    ttf.close();
                } catch (IOException e) {
                    // the font was only read
                }
            }
        }
    }

    private static void scan(List<File> found, File dir) {
        File[] list = dir.listFiles();
        if (list == null) {
            addFont(found, dir);
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                scan(found, f);
            } else {
                addFont(found, f);
            }
        }
    }

    private static void addFont(List<File> found, File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (f.isFile() && (n.endsWith(".ttf") || n.endsWith(".otf")) && !found.contains(f)) {
            found.add(f);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (File f : getFontFiles()) {
            sb.append(sb.length() == 0 ? "" : ", ").append(f.getPath());
        }
        return "PDFFontSet[" + getFontFiles().size() + " fonts: " + sb + "]";
    }
}
