package coldfusion.util;

import coldfusion.runtime.Struct;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes initialization (.ini) files: "[section]" headers followed by "entry=value"
 * lines; lines starting with ";" or "#" are comments. Section and entry names match without
 * regard to case. As with the platform's profile functions, a missing file reads as empty and is
 * created when an entry is set.
 */
public class IniUtils {

    private final File file;
    private final List<String> lines = new ArrayList<String>();
    private IOException readError;
    private Charset charset = StandardCharsets.UTF_8;
    private boolean bom;

    public IniUtils(String path) {
        this.file = new File(path);
        if (file.isFile()) {
            try {
                byte[] bytes = Files.readAllBytes(file.toPath());
                String text;
                try {
                    text = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(bytes)).toString();
                } catch (CharacterCodingException e) {
                    // not UTF-8: read and write it back byte for byte
                    charset = StandardCharsets.ISO_8859_1;
                    text = new String(bytes, charset);
                }
                if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
                    text = text.substring(1);
                    bom = true;
                }
                BufferedReader in = new BufferedReader(new StringReader(text));
                String line;
                while ((line = in.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException e) {
                readError = e;
            }
        }
    }

    private void checkRead() throws IOException {
        if (readError != null) {
            throw readError;
        }
    }

    // the section name when the line is a header, else null
    private static String sectionName(String line) {
        String t = line.trim();
        if (t.length() >= 2 && t.charAt(0) == '[') {
            int end = t.indexOf(']');
            if (end > 0) {
                return t.substring(1, end).trim();
            }
        }
        return null;
    }

    private static boolean isComment(String t) {
        return t.length() == 0 || t.charAt(0) == ';' || t.charAt(0) == '#';
    }

    // the entry name when the line is an entry, else null
    private static String entryName(String line) {
        String t = line.trim();
        if (isComment(t) || sectionName(t) != null) {
            return null;
        }
        int eq = t.indexOf('=');
        return eq < 0 ? t : t.substring(0, eq).trim();
    }

    private static String entryValue(String line) {
        int eq = line.indexOf('=');
        return eq < 0 ? "" : line.substring(eq + 1).trim();
    }

    private int findSection(String section) {
        for (int i = 0; i < lines.size(); i++) {
            String s = sectionName(lines.get(i));
            if (s != null && s.equalsIgnoreCase(section)) {
                return i;
            }
        }
        return -1;
    }

    // index of the line after the last line of the section that starts at header
    private int sectionEnd(int header) {
        int i = header + 1;
        while (i < lines.size() && sectionName(lines.get(i)) == null) {
            i++;
        }
        return i;
    }

    /** The value of the entry, or "" when the file, section or entry is missing. */
    public String getProfileString(String section, String entry) throws IOException {
        checkRead();
        int header = findSection(section);
        if (header < 0) {
            return "";
        }
        int end = sectionEnd(header);
        for (int i = header + 1; i < end; i++) {
            String name = entryName(lines.get(i));
            if (name != null && name.equalsIgnoreCase(entry)) {
                return entryValue(lines.get(i));
            }
        }
        return "";
    }

    /**
     * A struct with one key per section, whose value is the comma-separated list of the section's
     * entry names.
     */
    public FastHashtable getProfileSections() {
        if (readError != null) {
            throw new UncheckedIOException(readError);
        }
        Struct sections = new Struct();
        String current = null;
        StringBuffer names = null;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            String s = sectionName(line);
            if (s != null) {
                if (current != null) {
                    sections.put(current, names.toString());
                }
                current = s;
                names = new StringBuffer();
                Object earlier = sections.get(s);
                if (earlier instanceof String && ((String) earlier).length() > 0) {
                    names.append((String) earlier);
                }
                continue;
            }
            String name = entryName(line);
            if (current != null && name != null && name.length() > 0) {
                if (names.length() > 0) {
                    names.append(',');
                }
                names.append(name);
            }
        }
        if (current != null) {
            sections.put(current, names.toString());
        }
        return sections;
    }

    /**
     * Sets the entry, adding the section and entry when missing, and writes the file back.
     */
    public void setProfileString(String section, String entry, String value) throws IOException {
        checkRead();
        if (value == null) {
            value = "";
        }
        String newLine = entry + "=" + value;
        int header = findSection(section);
        if (header < 0) {
            if (!lines.isEmpty() && lines.get(lines.size() - 1).trim().length() > 0) {
                lines.add("");
            }
            lines.add("[" + section + "]");
            lines.add(newLine);
        } else {
            int end = sectionEnd(header);
            int found = -1;
            for (int i = header + 1; i < end; i++) {
                String name = entryName(lines.get(i));
                if (name != null && name.equalsIgnoreCase(entry)) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                // the entry keeps its spelling
                lines.set(found, entryName(lines.get(found)) + "=" + value);
            } else {
                // after the section's last non-blank line
                int at = end;
                while (at > header + 1 && lines.get(at - 1).trim().length() == 0) {
                    at--;
                }
                lines.add(at, newLine);
            }
        }
        save();
    }

    private void save() throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
        String nl = System.getProperty("line.separator", "\n");
        Writer out = new OutputStreamWriter(new FileOutputStream(file), charset);
        try {
            if (bom) {
                out.write('\uFEFF');
            }
            for (int i = 0; i < lines.size(); i++) {
                out.write(lines.get(i));
                out.write(nl);
            }
        } finally {
            out.close();
        }
    }
}
