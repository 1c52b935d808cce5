// Stand-in for the PDF toolkit API (not available from a registry): the kind of security a document has.
package com.adobe.internal.pdftoolkit.pdf.document;

public enum PDFEncryptionType {
    None, Password, PKI, Other
}
