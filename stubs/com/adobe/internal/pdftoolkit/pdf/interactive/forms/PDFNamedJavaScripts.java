// Stand-in for the PDF toolkit API (not available from a registry): the document-level scripts, by name.
package com.adobe.internal.pdftoolkit.pdf.interactive.forms;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.types.ASString;
import com.adobe.internal.pdftoolkit.pdf.interactive.action.PDFActionJavaScript;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDJavascriptNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionJavaScript;

public final class PDFNamedJavaScripts {

    private final PDJavascriptNameTreeNode tree;

    public PDFNamedJavaScripts(PDJavascriptNameTreeNode tree) {
        this.tree = tree;
    }

    /** Adds (or replaces) the script under the name. */
    public void add(ASString name, PDFActionJavaScript script) throws PDFInvalidParameterException, PDFIOException {
        if (name == null || script == null) {
            throw new PDFInvalidParameterException("A named script needs a name and a script");
        }
        try {
            List<PDNameTreeNode<PDActionJavaScript>> kids = tree.getKids();
            if (kids != null && !kids.isEmpty()) {
                PDJavascriptNameTreeNode leaf = new PDJavascriptNameTreeNode();
                Map<String, PDActionJavaScript> one = new HashMap<String, PDActionJavaScript>();
                one.put(name.toString(), script.getPDAction());
                leaf.setNames(one);
                List<PDNameTreeNode<PDActionJavaScript>> all = new ArrayList<PDNameTreeNode<PDActionJavaScript>>(kids);
                all.add(leaf);
                tree.setKids(all);
            } else {
                Map<String, PDActionJavaScript> names = tree.getNames();
                Map<String, PDActionJavaScript> all = names == null ? new HashMap<String, PDActionJavaScript>()
                        : new HashMap<String, PDActionJavaScript>(names);
                all.put(name.toString(), script.getPDAction());
                tree.setNames(all);
            }
        } catch (IOException e) {
            throw new PDFIOException("The document's scripts could not be read: " + e.getMessage(), e);
        }
    }
}
