// Stand-in for the PDF toolkit API (not available from a registry): the document's name dictionary.
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFNamedJavaScripts;

import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;

public final class PDFNameDictionary {

    private final PDDocumentNameDictionary names;

    PDFNameDictionary(PDDocumentNameDictionary names) {
        this.names = names;
    }

    /** The document-level scripts, a tree created when the document has none. */
    public PDFNamedJavaScripts getNamedJavaScripts() {
        PDJavascriptNameTreeNode js = names.getJavaScript();
        if (js == null) {
            js = new PDJavascriptNameTreeNode();
            names.setJavascript(js);
        }
        return new PDFNamedJavaScripts(js);
    }
}
