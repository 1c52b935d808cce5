// Stand-in for the search engine's collection index (not available from a registry): the
// documents of one collection, kept in a Lucene index in the collection directory.
package com.verity.k2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Bits;

/**
 * The documents of one collection, by key (ignoring case). They live in the Lucene index in the
 * directory k2index of the collection directory: the stored fields of each document, and its
 * words (title, body, custom1 and custom2, as K2Query.tokenize splits them) in the field
 * CONTENTS that searches read. Changes are seen at once by this index and written by save.
 */
public class K2Index
{
    /** The name of the index directory in the collection directory. */
    public static final String INDEX_FILE = "k2index";
    /** The field of the words searches match. */
    static final String CONTENTS = "contents";
    private static final String ID = "id";

    /** One indexed document. */
    public static class Document
    {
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

        org.apache.lucene.document.Document toLucene()
        {
            org.apache.lucene.document.Document doc = new org.apache.lucene.document.Document();
            doc.add(new StringField(ID, key.toLowerCase(), Field.Store.NO));
            String[] names = { "key", "type", "title", "url", "custom1", "custom2", "custom3", "custom4", "author",
                "category", "mimeType", "body" };
            String[] values = { key, type, title, url, custom1, custom2, custom3, custom4, author, category, mimeType,
                body };
            for (int i = 0; i < names.length; i++) {
                doc.add(new StoredField(names[i], values[i] == null ? "" : values[i]));
            }
            doc.add(new StoredField("size", size));
            doc.add(new StoredField("modified", modified));
            StringBuffer words = new StringBuffer();
            String[] text = { title, body, custom1, custom2 };
            for (int i = 0; i < text.length; i++) {
                List w = K2Query.tokenize(text[i]);
                for (int j = 0; j < w.size(); j++) {
                    words.append(w.get(j)).append(' ');
                }
            }
            doc.add(new TextField(CONTENTS, words.toString(), Field.Store.NO));
            return doc;
        }

        static Document of(org.apache.lucene.document.Document doc)
        {
            Document d = new Document();
            d.key = doc.get("key");
            d.type = doc.get("type");
            d.title = doc.get("title");
            d.url = doc.get("url");
            d.custom1 = doc.get("custom1");
            d.custom2 = doc.get("custom2");
            d.custom3 = doc.get("custom3");
            d.custom4 = doc.get("custom4");
            d.author = doc.get("author");
            d.category = doc.get("category");
            d.mimeType = doc.get("mimeType");
            d.body = doc.get("body");
            d.size = doc.getField("size").numericValue().longValue();
            d.modified = doc.getField("modified").numericValue().longValue();
            return d;
        }
    }

    private final File directory;
    private final File indexDirectory;
    private FSDirectory store;
    private IndexWriter writer;

    K2Index(File directory)
    {
        this.directory = directory;
        this.indexDirectory = new File(directory, INDEX_FILE);
    }

    public File getDirectory()
    {
        return directory;
    }

    /** Whether the directory holds an index. */
    public synchronized boolean exists() throws IOException
    {
        return writer != null || (indexDirectory.isDirectory() && DirectoryReader.indexExists(store()));
    }

    private FSDirectory store() throws IOException
    {
        if (store == null) {
            store = FSDirectory.open(indexDirectory.toPath());
        }
        return store;
    }

    private IndexWriter writer() throws IOException
    {
        if (writer == null) {
            if (!indexDirectory.isDirectory() && !indexDirectory.mkdirs()) {
                throw new IOException("The collection directory " + directory + " cannot be created");
            }
            IndexWriterConfig config = new IndexWriterConfig(new WhitespaceAnalyzer());
            config.setOpenMode(IndexWriterConfig.OpenMode.CREATE_OR_APPEND);
            writer = new IndexWriter(store(), config);
        }
        return writer;
    }

    /** A reader of what the index holds now, changes not yet saved included; null for none. */
    private DirectoryReader reader() throws IOException
    {
        if (writer != null) {
            return DirectoryReader.open(writer);
        }
        return exists() ? DirectoryReader.open(store()) : null;
    }

    /** Writes the changes to the index (creating an empty index if there is none). */
    public synchronized void save() throws IOException
    {
        IndexWriter w = writer();
        w.commit();
        w.close();
        writer = null;
    }

    /** Lets go of the index without writing what is not saved. */
    synchronized void close() throws IOException
    {
        if (writer != null) {
            writer.rollback();
            writer = null;
        }
        if (store != null) {
            store.close();
            store = null;
        }
    }

    public synchronized int size() throws IOException
    {
        DirectoryReader r = reader();
        if (r == null) {
            return 0;
        }
        try {
            return r.numDocs();
        } finally {
            r.close();
        }
    }

    public synchronized void put(Document d) throws IOException
    {
        writer().updateDocument(new Term(ID, d.key.toLowerCase()), d.toLucene());
    }

    public synchronized Document get(String key) throws IOException
    {
        List found = key == null ? new ArrayList() : find(new TermQuery(new Term(ID, key.toLowerCase())));
        return found.isEmpty() ? null : (Document) ((Object[]) found.get(0))[0];
    }

    public synchronized boolean remove(String key) throws IOException
    {
        if (get(key) == null) {
            return false;
        }
        writer().deleteDocuments(new Term(ID, key.toLowerCase()));
        return true;
    }

    /** Removes the documents whose key starts with prefix (ignoring case); how many were removed. */
    public synchronized int removeByPrefix(String prefix) throws IOException
    {
        Query q = new PrefixQuery(new Term(ID, prefix.toLowerCase()));
        int n = find(q).size();
        if (n > 0) {
            writer().deleteDocuments(q);
        }
        return n;
    }

    public synchronized void clear() throws IOException
    {
        writer().deleteAll();
    }

    public synchronized Collection documents() throws IOException
    {
        List all = new ArrayList();
        DirectoryReader r = reader();
        if (r == null) {
            return all;
        }
        try {
            Bits live = MultiFields.getLiveDocs(r);
            for (int i = 0; i < r.maxDoc(); i++) {
                if (live == null || live.get(i)) {
                    all.add(Document.of(r.document(i)));
                }
            }
        } finally {
            r.close();
        }
        return all;
    }

    /** The documents matching the query, best first: {Document, Float Lucene score} each. */
    public synchronized List search(K2Query query) throws IOException
    {
        return find(query.toQuery());
    }

    private List find(Query q) throws IOException
    {
        List hits = new ArrayList();
        DirectoryReader r = reader();
        if (r == null) {
            return hits;
        }
        try {
            IndexSearcher searcher = new IndexSearcher(r);
            ScoreDoc[] docs = searcher.search(q, Math.max(1, r.maxDoc())).scoreDocs;
            for (int i = 0; i < docs.length; i++) {
                hits.add(new Object[] { Document.of(searcher.doc(docs[i].doc)), Float.valueOf(docs[i].score) });
            }
        } finally {
            r.close();
        }
        return hits;
    }
}
