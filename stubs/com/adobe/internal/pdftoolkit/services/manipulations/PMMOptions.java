// Stand-in for the PDF toolkit API (not available from a registry): what page manipulations carry over from the source documents.
package com.adobe.internal.pdftoolkit.services.manipulations;

public final class PMMOptions {

    private final boolean bookmarks;

    private PMMOptions(boolean bookmarks) {
        this.bookmarks = bookmarks;
    }

    /** Bookmarks (and the other document parts PDFBox merges) come along. */
    public static PMMOptions newInstanceAll() {
        return new PMMOptions(true);
    }

    /** Only the pages come along. */
    public static PMMOptions newInstanceNone() {
        return new PMMOptions(false);
    }

    boolean keepBookmarks() {
        return bookmarks;
    }
}
