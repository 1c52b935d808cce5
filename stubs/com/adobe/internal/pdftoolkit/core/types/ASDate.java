// Stand-in for the PDF toolkit API (not available from a registry): a PDF date; its text form is the PDF date string (D:YYYYMMDDHHmmSS+HH'mm').
package com.adobe.internal.pdftoolkit.core.types;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFParseException;

import java.util.Calendar;

import org.apache.pdfbox.util.DateConverter;

public final class ASDate {

    private final Calendar calendar;

    /** Now. */
    public ASDate() {
        calendar = Calendar.getInstance();
    }

    /** Parses a PDF date string or one of the common date forms PDFBox accepts. */
    public ASDate(String date) throws PDFParseException {
        Calendar c = date == null ? null : DateConverter.toCalendar(date.trim());
        if (c == null) {
            throw new PDFParseException("Not a valid date: " + date);
        }
        calendar = c;
    }

    public ASDate(Calendar calendar) {
        this.calendar = calendar;
    }

    public Calendar getCalendar() {
        return (Calendar) calendar.clone();
    }

    public String toString() {
        return DateConverter.toString(calendar);
    }
}
