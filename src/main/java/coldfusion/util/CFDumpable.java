package coldfusion.util;

/**
 * An object that cfdump shows as a labelled table of its metadata.
 */
public interface CFDumpable {

    /** The heading of the dump, e.g. "File : a.txt". */
    String getLabel();

    /** The values to show, usually a struct. */
    Object getMetadata();
}
