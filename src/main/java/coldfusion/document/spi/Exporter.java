package coldfusion.document.spi;

import coldfusion.document.DocumentSection;

/**
 * Lays the content of a section out on a writer: the section's pages hold the blocks of its HTML,
 * in order.
 */
public interface Exporter
{
    void export(DocumentSection section, DocumentWriter writer) throws Exception;
}
