// Stand-in for the PDF toolkit API (not available from a registry): stamps content (another page, or a form) onto pages as a marked watermark artifact, and removes such stamps.
package com.adobe.internal.pdftoolkit.services.xobjhandler;

import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPage;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.documentinterchange.markedcontent.PDPropertyList;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentGroup;
import org.apache.pdfbox.pdmodel.graphics.optionalcontent.PDOptionalContentProperties;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

public final class PageContentXObject {

    private static final COSName ARTIFACT = COSName.getPDFName("Artifact");
    private static final COSName PAGINATION = COSName.getPDFName("Pagination");
    private static final COSName USAGE = COSName.getPDFName("Usage");
    private static final COSName AS = COSName.getPDFName("AS");

    private PageContentXObject() {
    }

    /** Stamps stampPage (of any document) onto page. */
    public static void applyPageContent(PDFPage page, PDFPage stampPage, XObjectApplyOptions apply, XObjectUseOptions use)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDDocument doc = page.getDocument().getPDDocument();
        COSDictionary key = stampPage.getPDPage().getCOSObject();
        PDFormXObject form = apply.imported.get(key);
        try {
            if (form == null) {
                form = new LayerUtility(doc).importPageAsForm(stampPage.getDocument().getPDDocument(), stampPage.getPDPage());
                apply.imported.put(key, form);
            }
        } catch (IOException e) {
            throw new PDFIOException("The stamp page could not be copied: " + e.getMessage(), e);
        }
        place(page, form, apply, use);
    }

    static void place(PDFPage target, PDFormXObject form, XObjectApplyOptions apply, XObjectUseOptions use)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDDocument doc = target.getDocument().getPDDocument();
        PDPage page = target.getPDPage();
        try {
            if (!use.isPrintOn() || !use.isViewOn()) {
                form.getCOSObject().setItem(COSName.OC, group(doc, use));
            }
            COSDictionary props = new COSDictionary();
            props.setItem(COSName.TYPE, PAGINATION);
            props.setName(COSName.SUBTYPE, use.getContentType().name());
            PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
            gs.setStrokingAlphaConstant((float) apply.getOpacity());
            gs.setNonStrokingAlphaConstant((float) apply.getOpacity());
            PDRectangle box = form.getBBox();
            double cx = box == null ? 0 : box.getLowerLeftX() + box.getWidth() / 2;
            double cy = box == null ? 0 : box.getLowerLeftY() + box.getHeight() / 2;
            AffineTransform at = AffineTransform.getTranslateInstance(apply.getX(), apply.getY());
            at.rotate(Math.toRadians(apply.getRotation()), cx, cy);
            boolean fg = use.isForeground();
            PDPageContentStream cs = new PDPageContentStream(doc, page,
                    fg ? PDPageContentStream.AppendMode.APPEND : PDPageContentStream.AppendMode.PREPEND, true, fg);
            try {
                cs.beginMarkedContent(ARTIFACT, PDPropertyList.create(props));
                cs.saveGraphicsState();
                cs.setGraphicsStateParameters(gs);
                cs.transform(new Matrix(at));
                cs.drawForm(form);
                cs.restoreGraphicsState();
                cs.endMarkedContent();
            } finally {
                cs.close();
            }
        } catch (IOException e) {
            throw new PDFIOException("The stamp could not be added to the page: " + e.getMessage(), e);
        }
    }

    // The optional content group that keeps a watermark off print or screen.
    private static PDOptionalContentGroup group(PDDocument doc, XObjectUseOptions use) {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();
        PDOptionalContentProperties ocp = catalog.getOCProperties();
        if (ocp == null) {
            ocp = new PDOptionalContentProperties();
            catalog.setOCProperties(ocp);
        }
        String print = use.isPrintOn() ? "ON" : "OFF";
        String view = use.isViewOn() ? "ON" : "OFF";
        String name = use.getContentType().name();
        for (PDOptionalContentGroup g : ocp.getOptionalContentGroups()) {
            COSDictionary usage = g.getCOSObject().getCOSDictionary(USAGE);
            if (name.equals(g.getName()) && usage != null
                    && print.equals(state(usage, "Print", "PrintState")) && view.equals(state(usage, "View", "ViewState"))) {
                return g;
            }
        }
        PDOptionalContentGroup g = new PDOptionalContentGroup(name);
        COSDictionary usage = new COSDictionary();
        usage.setItem("Print", usageEntry("PrintState", print, name));
        usage.setItem("View", usageEntry("ViewState", view, null));
        g.getCOSObject().setItem(USAGE, usage);
        ocp.addGroup(g);
        COSDictionary d = ocp.getCOSObject().getCOSDictionary(COSName.D);
        if (d != null) {
            COSArray as = d.getCOSArray(AS);
            if (as == null) {
                as = new COSArray();
                d.setItem(AS, as);
            }
            as.add(autoState("Print", g));
            as.add(autoState("View", g));
        }
        return g;
    }

    private static String state(COSDictionary usage, String event, String key) {
        COSDictionary e = usage.getCOSDictionary(COSName.getPDFName(event));
        return e == null ? "ON" : e.getNameAsString(key, "ON");
    }

    private static COSDictionary usageEntry(String key, String value, String subtype) {
        COSDictionary e = new COSDictionary();
        if (subtype != null) {
            e.setName(COSName.SUBTYPE, subtype);
        }
        e.setName(key, value);
        return e;
    }

    private static COSDictionary autoState(String event, PDOptionalContentGroup g) {
        COSDictionary as = new COSDictionary();
        as.setName("Event", event);
        COSArray ocgs = new COSArray();
        ocgs.add(g);
        as.setItem("OCGs", ocgs);
        COSArray category = new COSArray();
        category.add(COSName.getPDFName(event));
        as.setItem("Category", category);
        return as;
    }

    /**
     * Takes every marked artifact of the given kind out of the page's content; false when the
     * page has none.
     */
    public static boolean removeAppliedContent(PDFPage target, XObjectContentType type)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDDocument doc = target.getDocument().getPDDocument();
        PDPage page = target.getPDPage();
        try {
            PDFStreamParser parser = new PDFStreamParser(page);
            parser.parse();
            List<Object> tokens = parser.getTokens();
            List<Object> kept = new ArrayList<Object>(tokens.size());
            PDResources resources = page.getResources();
            boolean removed = false;
            int operandStart = 0;
            for (int i = 0; i < tokens.size(); i++) {
                Object t = tokens.get(i);
                if (!(t instanceof Operator)) {
                    continue;
                }
                String op = ((Operator) t).getName();
                if ("BDC".equals(op) && isStamp(tokens.subList(operandStart, i), resources, type)) {
                    int depth = 1;
                    int j = i + 1;
                    for (; j < tokens.size() && depth > 0; j++) {
                        Object u = tokens.get(j);
                        if (u instanceof Operator) {
                            String name = ((Operator) u).getName();
                            if ("BDC".equals(name) || "BMC".equals(name)) {
                                depth++;
                            } else if ("EMC".equals(name)) {
                                depth--;
                            }
                        }
                    }
                    removed = true;
                    i = j - 1;
                } else {
                    kept.addAll(tokens.subList(operandStart, i + 1));
                }
                operandStart = i + 1;
            }
            kept.addAll(tokens.subList(Math.min(operandStart, tokens.size()), tokens.size()));
            if (removed) {
                PDStream stream = new PDStream(doc);
                OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE);
                try {
                    new ContentStreamWriter(out).writeTokens(kept);
                } finally {
                    out.close();
                }
                page.setContents(stream);
            }
            return removed;
        } catch (IOException e) {
            throw new PDFIOException("The page content could not be read: " + e.getMessage(), e);
        }
    }

    private static boolean isStamp(List<Object> operands, PDResources resources, XObjectContentType type) {
        if (operands.size() != 2 || !ARTIFACT.equals(operands.get(0))) {
            return false;
        }
        Object props = operands.get(1);
        COSBase dict = null;
        if (props instanceof COSDictionary) {
            dict = (COSDictionary) props;
        } else if (props instanceof COSName && resources != null) {
            PDPropertyList list = resources.getProperties((COSName) props);
            dict = list == null ? null : list.getCOSObject();
        }
        return dict instanceof COSDictionary
                && type.name().equals(((COSDictionary) dict).getNameAsString(COSName.SUBTYPE));
    }
}
