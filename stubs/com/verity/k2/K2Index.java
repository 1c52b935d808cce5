// Stand-in for the search engine's collection index (not available from a registry): a plain term
// index of the documents of one collection, kept in memory and saved in the collection directory.
package com.verity.k2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The documents of one collection, by key, with the terms of each. The index lives in the file
 * k2index.dat of the collection directory; save writes it, and an index whose file changed on
 * disk is read again by K2Server.open.
 */
public class K2Index
{
    public static final String INDEX_FILE = "k2index.dat";
    private static final int FORMAT = 1;

    /** One indexed document. */
    public static class Document implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public String key = "";
        public String type = "CUSTOM";
        public String title = "";
        public String url = "";
        public String custom1 = "";
        public String custom2 = "";
        public String custom3 = "";
        public String custom4 = "";
        public String author = "";
        public String category = "";
        public String mimeType = "";
        public String body = "";
        public long size;
        public long modified;

        // term -> occurrences, built from the title and body
        transient Map terms;

        Map terms()
        {
            if (terms == null) {
                terms = new HashMap();
                count(terms, title);
                count(terms, body);
                count(terms, custom1);
                count(terms, custom2);
            }
            return terms;
        }

        private static void count(Map terms, String text)
        {
            List words = K2Query.tokenize(text);
            for (int i = 0; i < words.size(); i++) {
                Object w = words.get(i);
                Integer n = (Integer) terms.get(w);
                terms.put(w, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
            }
        }
    }

    private final File directory;
    private final File file;
    private final LinkedHashMap documents = new LinkedHashMap();
    private long stamp = -1;

    K2Index(File directory)
    {
        this.directory = directory;
        this.file = new File(directory, INDEX_FILE);
    }

    public File getDirectory()
    {
        return directory;
    }

    /** Whether the directory holds an index file. */
    public boolean exists()
    {
        return file.isFile();
    }

    boolean isStale()
    {
        long now = file.isFile() ? file.lastModified() + file.length() : -1;
        return now != stamp;
    }

    /** Reads the index file; no file means no documents. */
    synchronized void load() throws IOException
    {
        documents.clear();
        if (file.isFile()) {
            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                int format = in.readInt();
                if (format != FORMAT) {
                    throw new IOException("The index " + file + " has an unknown format " + format);
                }
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    Document d = (Document) in.readObject();
                    documents.put(d.key.toLowerCase(), d);
                }
            } catch (ClassNotFoundException e) {
                throw new IOException("The index " + file + " cannot be read: " + e.getMessage());
            } catch (RuntimeException e) {
                throw new IOException("The index " + file + " is damaged: " + e);
            } finally {
                in.close();
            }
        }
        stamp = file.isFile() ? file.lastModified() + file.length() : -1;
    }

    /** Writes the index file (creating the directory if needed). */
    public synchronized void save() throws IOException
    {
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("The collection directory " + directory + " cannot be created");
        }
        File temp = new File(directory, INDEX_FILE + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FORMAT);
            out.writeInt(documents.size());
            for (Iterator i = documents.values().iterator(); i.hasNext();) {
                out.writeObject(i.next());
            }
        } finally {
            out.close();
        }
        if (file.exists() && !file.delete()) {
            temp.delete();
            throw new IOException("The index " + file + " cannot be replaced");
        }
        if (!temp.renameTo(file)) {
            throw new IOException("The index " + file + " cannot be written");
        }
        stamp = file.lastModified() + file.length();
    }

    public synchronized int size()
    {
        return documents.size();
    }

    public synchronized void put(Document d)
    {
        documents.put(d.key.toLowerCase(), d);
    }

    public synchronized Document get(String key)
    {
        return key == null ? null : (Document) documents.get(key.toLowerCase());
    }

    public synchronized boolean remove(String key)
    {
        return key != null && documents.remove(key.toLowerCase()) != null;
    }

    /** Removes the documents whose key starts with prefix (ignoring case); how many were removed. */
    public synchronized int removeByPrefix(String prefix)
    {
        String p = prefix.toLowerCase();
        int n = 0;
        for (Iterator i = documents.keySet().iterator(); i.hasNext();) {
            if (((String) i.next()).startsWith(p)) {
                i.remove();
                n++;
            }
        }
        return n;
    }

    public synchronized void clear()
    {
        documents.clear();
    }

    public synchronized Collection documents()
    {
        return new ArrayList(documents.values());
    }
}
