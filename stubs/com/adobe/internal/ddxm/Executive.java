// Stand-in for the document assembly (DDX) API (not available from a registry): runs DDX page assembly with PDFBox. Each result element
// <PDF result="name"> is assembled from <PDF source="key" pages="..."/> children (and <PDFGroup> around them);
// other DDX elements (tables of contents, headers, watermarks, ...) are not carried out and fail their result.
package com.adobe.internal.ddxm;

import com.adobe.internal.ddxm.io.Document;
import com.adobe.internal.pdfm.PDFM7Factory;
import com.adobe.service.ddxm.client.Environment;
import com.adobe.service.ddxm.client.Output;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Logger;

import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Executive {

    /** Sets the fonts the PDF services lay text out with. */
    public static void initFonts(List<String> userFontDirs, List<String> fontFiles, List<String> systemFontDirs) {
        PDFM7Factory.setFonts(userFontDirs, fontFiles, systemFontDirs);
    }

    /**
     * Assembles every result of the DDX from the named inputs. Without failOnError a failing
     * result is reported in the output's throwables and the others still run.
     */
    public Output execute(InputSource ddx, Map<?, ?> inputs, Environment env) throws JAXBException, ValidationException, IOException {
        Logger log = Logger.getAnonymousLogger();
        log.setLevel(env.getLogLevel());
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            root = f.newDocumentBuilder().parse(ddx).getDocumentElement();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new ValidationException("The DDX is not well-formed: " + e.getMessage());
        }
        if (!"DDX".equals(root.getLocalName())) {
            throw new ValidationException("The DDX root element must be DDX, not " + root.getLocalName());
        }
        Output output = new Output();
        for (Element result : children(root)) {
            String name = result.getAttribute("result");
            if (!"PDF".equals(result.getLocalName()) || name.length() == 0) {
                // DDX also defines result elements other than PDF, such as PackageFiles, but this
                // stub assembles only PDF results. It refuses any other element here, outside the
                // try, so one such element stops the whole run with a ValidationException even
                // without failOnError. The results assembled before it are then not returned.
                throw new ValidationException("Only <PDF result=\"...\"> results can be assembled, not <" + result.getLocalName() + ">");
            }
            try {
                output.getDocuments().put(name, new Document(name, assemble(result, inputs)));
                log.fine("DDX result " + name + " assembled");
            } catch (Exception e) {
                log.severe("DDX result " + name + " failed: " + e.getMessage());
                if (env.isFailOnError()) {
                    throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
                }
                output.getThrowables().put(name, e);
            }
        }
        return output;
    }

    private static byte[] assemble(Element result, Map<?, ?> inputs) throws IOException, ValidationException {
        PDDocument out = new PDDocument(MemoryUsageSetting.setupMainMemoryOnly());
        try {
            add(out, result, inputs);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.save(bytes);
            return bytes.toByteArray();
        } finally {
            out.close();
        }
    }

    private static void add(PDDocument out, Element parent, Map<?, ?> inputs) throws IOException, ValidationException {
        for (Element e : children(parent)) {
            if ("PDFGroup".equals(e.getLocalName())) {
                add(out, e, inputs);
            } else if ("PDF".equals(e.getLocalName()) && e.hasAttribute("source")) {
                PDDocument src = load(e.getAttribute("source"), inputs);
                try {
                    if (e.hasAttribute("pages")) {
                        TreeSet<Integer> keep = pages(e.getAttribute("pages"), src.getNumberOfPages());
                        for (int i = src.getNumberOfPages() - 1; i >= 0; i--) {
                            if (!keep.contains(i + 1)) {
                                src.removePage(i);
                            }
                        }
                    }
                    new PDFMergerUtility().appendDocument(out, src);
                } finally {
                    src.close();
                }
            } else {
                throw new ValidationException("The DDX element <" + e.getLocalName() + "> is not supported by this assembler");
            }
        }
    }

    private static PDDocument load(String source, Map<?, ?> inputs) throws IOException, ValidationException {
        Object in = inputs.get(source);
        if (in == null) {
            for (Object key : inputs.keySet()) {
                if (String.valueOf(key).equalsIgnoreCase(source)) {
                    in = inputs.get(key);
                }
            }
        }
        if (!(in instanceof Document)) {
            throw new ValidationException("There is no input document named " + source);
        }
        Document d = (Document) in;
        return d.isAByteArray() ? PDDocument.load(d.getBytes())
                : PDDocument.load(d.getFile(), MemoryUsageSetting.setupMainMemoryOnly());
    }

    // Page numbers of a DDX page range list: "1-3,5", "last", "2-last", "even", "odd".
    private static TreeSet<Integer> pages(String spec, int count) throws ValidationException {
        TreeSet<Integer> pages = new TreeSet<Integer>();
        for (String part : spec.split(",")) {
            String p = part.trim().toLowerCase();
            if (p.equals("even") || p.equals("odd")) {
                for (int i = p.equals("even") ? 2 : 1; i <= count; i += 2) {
                    pages.add(i);
                }
                continue;
            }
            String[] ends = p.split("-", 2);
            try {
                int from = page(ends[0], count);
                int to = ends.length > 1 ? page(ends[1], count) : from;
                for (int i = Math.max(1, from); i <= Math.min(count, to); i++) {
                    pages.add(i);
                }
            } catch (NumberFormatException e) {
                throw new ValidationException("Not a page range: " + part);
            }
        }
        return pages;
    }

    private static int page(String s, int count) {
        s = s.trim();
        return s.equals("last") ? count : Integer.parseInt(s);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
