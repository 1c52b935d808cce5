// Stand-in for the PDF toolkit API (not available from a registry): the document information dictionary (title, author, dates, ...).
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.core.types.ASDate;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocumentInformation;

/**
 * Wraps a PDFBox information dictionary: the standard entries pass straight through to it, dates
 * convert between Calendar and ASDate, and getCustomProperties keeps the non-standard keys in the
 * order PDFBox lists them.
 */
public final class PDFDocumentInfo {

    private static final Set<String> STANDARD = new java.util.HashSet<String>(java.util.Arrays.asList(
            "Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate", "Trapped"));

    private final PDDocumentInformation info;

    PDFDocumentInfo(PDDocumentInformation info) {
        this.info = info;
    }

    /** A new, empty dictionary; PDFDocument.setDocumentInfo attaches it. */
    public static PDFDocumentInfo newInstance(PDFDocument document) {
        return new PDFDocumentInfo(new PDDocumentInformation());
    }

    PDDocumentInformation getPDInformation() {
        return info;
    }

    public String getTitle() {
        return info.getTitle();
    }

    public void setTitle(String title) {
        info.setTitle(title);
    }

    public String getAuthor() {
        return info.getAuthor();
    }

    public void setAuthor(String author) {
        info.setAuthor(author);
    }

    public String getSubject() {
        return info.getSubject();
    }

    public void setSubject(String subject) {
        info.setSubject(subject);
    }

    public String getKeywords() {
        return info.getKeywords();
    }

    public void setKeywords(String keywords) {
        info.setKeywords(keywords);
    }

    public String getCreator() {
        return info.getCreator();
    }

    public String getProducer() {
        return info.getProducer();
    }

    public ASDate getCreationDate() {
        Calendar c = info.getCreationDate();
        return c == null ? null : new ASDate(c);
    }

    public void setCreationDate(ASDate date) {
        info.setCreationDate(date.getCalendar());
    }

    public ASDate getModificationDate() {
        Calendar c = info.getModificationDate();
        return c == null ? null : new ASDate(c);
    }

    public void setModificationDate(ASDate date) {
        info.setModificationDate(date.getCalendar());
    }

    /** True, False or Unknown; null when not set. */
    public String getTrapped() {
        return info.getTrapped();
    }

    public void setTrapped(String trapped) {
        info.setTrapped(trapped);
    }

    /** The entries beyond the standard ones, by name. */
    public Map<String, String> getCustomProperties() {
        Map<String, String> custom = new LinkedHashMap<String, String>();
        for (String key : info.getMetadataKeys()) {
            if (!STANDARD.contains(key)) {
                custom.put(key, info.getCustomMetadataValue(key));
            }
        }
        return custom;
    }
}
