/*
 * Reports what one print service supports as a ColdFusion Struct. getInfo resolves the named
 * printer through a PrintBase, walks each attribute category the service supports, and hands every
 * non-null set of supported values, with its default, to addSupportedAttributeValue. That method
 * dispatches on the runtime type of the values and writes a comma-joined list or a nested Struct
 * under a fixed key. Defaults for every category gather in one shared "defaults" sub-struct via
 * setDefaultValue. Printable areas are merged into the "paper" struct by position, so they only
 * appear if the Media category was handled first.
 */
package coldfusion.print;

import coldfusion.log.CFLogs;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.print.attribute.PrintRequestAttribute;
import javax.print.attribute.standard.Chromaticity;
import javax.print.attribute.standard.CopiesSupported;
import javax.print.attribute.standard.Destination;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.Finishings;
import javax.print.attribute.standard.JobHoldUntil;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.JobPriority;
import javax.print.attribute.standard.JobSheets;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.NumberUp;
import javax.print.attribute.standard.OrientationRequested;
import javax.print.attribute.standard.PageRanges;
import javax.print.attribute.standard.PresentationDirection;
import javax.print.attribute.standard.PrintQuality;
import javax.print.attribute.standard.PrinterResolution;
import javax.print.attribute.standard.RequestingUserName;
import javax.print.attribute.standard.SheetCollate;
import javax.print.attribute.standard.Sides;
import javax.servlet.jsp.PageContext;

/**
 * Provides detailed attributes one can set to print
 */
public class PrinterInfo {
    String defaultPrinter = null;
    /**
     * Unit labels passed to MediaSize and MediaPrintableArea toString, so each paper size is shown
     * in inches and in millimetres.
     */
    private static final String INCH_DISPLAY_STR = "in";
    private static final String MM_DISPLAY_STR = "mm";
    
    /**
     * package-private constructor
     */
    PrinterInfo() {
    }
    
    /**
     * returns true if this is the default printer false if not
     */
    public boolean isDefaultPrinter(String printer) {
        // getDefaultPrinter never returns null, so a null argument just yields false; when no
        // default printer exists, an empty printer name matches.
        return getDefaultPrinter().equals(printer);
    }
    
    /**
     * returns the name of the default printer, or an empty string if there is none
     */
    public static String getDefaultPrinter() {
        PrintBase pr = new PrintBase("pdf");
        String defaultPrinter = pr.getDefaultPrinter();
        // Mapping a missing default to "" keeps isDefaultPrinter from dereferencing null.
        return defaultPrinter != null ? defaultPrinter : "";
    }
    
    /**
     * returns an array of printers
     * @return printer array
     */
    public static Object[] getPrinters() {
        PrintBase pr = new PrintBase("pdf");
        ArrayList pList = pr.getAllPrinters();
        // With no printers installed the result is [""] rather than an empty array, so callers
        // always get at least one element.
        if (pList.size() == 0) pList.add("");
        return pList.toArray();
    }
    
    /**
     * Builds a Struct holding "printer" (the resolved service name), one key per recognised
     * category, and a "defaults" sub-struct when any default was found.
     */
    public static Struct getInfo(final PageContext pageContext, final String printer) {
        Struct result = new Struct();
        PrintBase pr = new PrintBase(pageContext, "pdf");
        // The printer must be set before getPrintService so that the lookup resolves this name
        // rather than another service.
        pr.setPrinter(printer);
        PrinterInfo info = new PrinterInfo();
        PrintService printService = pr.getPrintService();
        result.put("printer", printService.getName());
        Class[] classes = printService.getSupportedAttributeCategories();
        for (int i = 0; i < classes.length; i++) {
            // A null attribute set asks for every value supported for the PrintBase flavor;
            // categories that yield null are skipped entirely.
            Object obj = printService.getSupportedAttributeValues(classes[i], pr.getDocFlavor(), null);
            if (obj != null) {
                try {
                    Object defaultObj = printService.getDefaultAttributeValue(classes[i]);
                    // Defaults that are not Attribute instances are discarded; a null defaultAttr
                    // makes setDefaultValue record nothing for the category.
                    Attribute defaultAttr = (defaultObj == null || !(defaultObj instanceof Attribute)) ? null : (Attribute) defaultObj;
                    // An exception from one category is only logged at debug level and the loop
                    // continues, so the Struct may be partial.
                    info.addSupportedAttributeValue(obj, defaultAttr, result);
                } catch (Exception e) {
                    // in the case we get an exception while reading an attribute
                    // do not break. Log the exception and continue parsing
                    CFLogs.PRINT_LOG.debug(e);
                }
            }
        }
        return result;
    }
    
    private void addSupportedAttributeValue(Object obj, Attribute defaultAttr, Struct result) {
        // CopiesSupported is a single range object rather than an array, so it is reported through
        // its own toString.
        if (obj instanceof CopiesSupported) {
            setDefaultValue("copies", null, defaultAttr, result);
            result.put("copies", obj.toString());
        } else if (obj instanceof Destination) {
            // destination is not reported
        } else if (obj instanceof JobHoldUntil) {
            setDefaultValue("jobholduntil", null, defaultAttr, result);
            result.put("jobholduntil", obj.toString());
        } else if (obj instanceof JobName) {
            // report the fixed ColdFusion job name
            setDefaultValue("jobname", "ColdFusion Print Job", defaultAttr, result);
            result.put("jobname", "ColdFusion Print Job");
        } else if (obj instanceof JobPriority) {
            setDefaultValue("jobpriority", null, defaultAttr, result);
            result.put("jobpriority", obj.toString());
        } else if (obj instanceof RequestingUserName) {
            setDefaultValue("requestingusername", null, defaultAttr, result);
            result.put("requestingusername", obj.toString());
        } else if (obj instanceof Chromaticity[]) {
            Chromaticity[] values = (Chromaticity[]) obj;
            // Only COLOR and MONOCHROME map to "yes"/"no"; other values give null and are dropped.
            // Sorting makes a printer with both report "no,yes" whatever order the service used.
            if (values.length > 0) {
                Array cfarray = new Array(1, values.length);
                for (int i=0; i < values.length; i++) {
                    String value = getCFColorValue(values[i]);
                    if (value != null) cfarray.add(value);
                }
                Collections.sort(cfarray);
                // With no default, the null cast passes, getCFColorValue returns null, and
                // setDefaultValue does nothing because defaultAttr is null.
                setDefaultValue("color", getCFColorValue((Chromaticity) defaultAttr), defaultAttr, result);
                result.put("color", Array.ArrayToList(cfarray, ","));
            }
        } else if (obj instanceof Fidelity[]) {
            Fidelity[] values = (Fidelity[]) obj;
            if (values.length > 0) {
                Array cfarray = new Array(1, values.length);
                for (int i=0; i < values.length; i++) {
                    String value = getCFFidelityValue(values[i]);
                    if (value != null) cfarray.add(value);
                }
                Collections.sort(cfarray);
                setDefaultValue("fidelity", getCFFidelityValue((Fidelity) defaultAttr), defaultAttr, result);
                result.put("fidelity", Array.ArrayToList(cfarray, ","));
            }
        } else if (obj instanceof Finishings[]) {
            setDefaultValue("finishings", null, defaultAttr, result);
            setAttribute("finishings", (Finishings[]) obj, result);
        } else if (obj instanceof JobSheets[]) {
            JobSheets[] values = (JobSheets[]) obj;
            if (values.length > 0) {
                Array cfarray = new Array(1, values.length);
                for (int i=0; i < values.length; i++) {
                    String value = getCFCoverpageValue(values[i]);
                    if (value != null) cfarray.add(value);
                }
                Collections.sort(cfarray);
                setDefaultValue("coverpage", getCFCoverpageValue((JobSheets) defaultAttr), defaultAttr, result);
                result.put("coverpage", Array.ArrayToList(cfarray, ","));
            }
        } else if (obj instanceof NumberUp[]) {
            setDefaultValue("numberup", null, defaultAttr, result);
            setAttribute("numberup", (NumberUp[]) obj, result);
        } else if (obj instanceof OrientationRequested[]) {
            setDefaultValue("orientation", null, defaultAttr, result);
            setAttribute("orientation", (OrientationRequested[]) obj, result);
        } else if (obj instanceof PageRanges[]) {
            setDefaultValue("pages", null, defaultAttr, result);
            setAttribute("pages", (PageRanges[]) obj, result);
        } else if (obj instanceof PresentationDirection[]) {
            setDefaultValue("presentationdirection", null, defaultAttr, result);
            setAttribute("presentationdirection", (PresentationDirection[]) obj, result);
        } else if (obj instanceof PrintQuality[]) {
            setDefaultValue("quality", null, defaultAttr, result);
            setAttribute("quality", (PrintQuality[]) obj, result);
        } else if (obj instanceof Sides[]) {
            setDefaultValue("sides", null, defaultAttr, result);
            setAttribute("sides", (Sides[]) obj, result);
        } else if (obj instanceof SheetCollate[]) {
            SheetCollate[] values = (SheetCollate[]) obj;
            if (values.length > 0) {
                Array cfarray = new Array(1, values.length);
                for (int i=0; i < values.length; i++) {
                    String value = getCFCollateValue(values[i]);
                    if (value != null) cfarray.add(value);
                }
                Collections.sort(cfarray);
                setDefaultValue("collate", getCFCollateValue((SheetCollate) defaultAttr), defaultAttr, result);
                result.put("collate", Array.ArrayToList(cfarray, ","));
            }
        } else if (obj instanceof Media[]) {
            Media[] values = (Media[]) obj;
            if (values.length > 0) {
                // Each supported media is keyed by its toString and holds its dimensions plus a
                // 1-based "index" recording its position in the supported array.
                Struct allMediaStruct = new Struct();
                for (int i=0; i < values.length; i++) {
                    Struct mediaDetailsStruct = new Struct();
                    if (values[i] instanceof MediaSizeName) {
                        // Only named media sizes have known dimensions; other Media values, or
                        // names without a registered size, get just the index entry.
                        MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName)values[i]);
                        if (mediaSize != null) {
                            mediaDetailsStruct.put(mediaSize.getName() + " (NA)", mediaSize.toString(MediaSize.INCH, INCH_DISPLAY_STR));
                            mediaDetailsStruct.put(mediaSize.getName() + " (ISO)", mediaSize.toString(MediaSize.MM, MM_DISPLAY_STR));
                        }
                    }
                    // The index links printable areas back to media by position: the third media
                    // gets index 3 and is matched with the printable area at array position 2.
                    mediaDetailsStruct.put("index", new Integer(i+1));
                    allMediaStruct.put(values[i].toString(), mediaDetailsStruct);
                }
                setDefaultValue("paper", null, defaultAttr, result);
                result.put("paper", allMediaStruct);
            }
        } else if (obj instanceof MediaPrintableArea[]) {
            MediaPrintableArea[] values = (MediaPrintableArea[]) obj;
            // If Media has not been handled yet, "paper" is absent and every printable area is
            // silently dropped.
            Struct allMediaStruct = (Struct) result.get("paper");
            if (allMediaStruct != null) {
                for (int i= 0; i< values.length; i++) {
                    if (values[i] != null) {
                        // For each printable area the whole paper struct is scanned for the entry
                        // whose index equals i+1, stopping at the first match.
                        Iterator iter = allMediaStruct.valuesIterator();
                        // for each pass, we need to loop thru allMediaStruct
                        // and add the printable area to the media with the same index
                        while (iter.hasNext()) {
                            Struct detailsStruct = (Struct)iter.next();
                            if (detailsStruct != null) {
                                Integer id = (Integer)detailsStruct.get("index");
                                if (id != null && id.intValue() == (i+1)) {
                                    // Area keys use the attribute's category name with " (NA)" or
                                    // " (ISO)", so they sit beside the size keys without
                                    // overwriting them.
                                    detailsStruct.put(values[i].getName() + " (NA)", values[i].toString(MediaSize.INCH, INCH_DISPLAY_STR));
                                    detailsStruct.put(values[i].getName() + " (ISO)", values[i].toString(MediaSize.MM, MM_DISPLAY_STR));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } else if (obj instanceof PrinterResolution[]) {
            // printer resolution is not reported
        } else {
            // Boolean.getBoolean reads the system property cfprint.debug; unrecognised categories
            // are only reported when it is set to true.
            if (Boolean.getBoolean("cfprint.debug")) {
                // A null name makes setDefaultValue fall back to the default attribute's own
                // category name.
                setDefaultValue(null, null, defaultAttr, result);
                result.put(obj.toString() + " (debug)", "class name: " + obj.getClass().getName());
            }
        }
    }
    
    /**
     * Maps a Chromaticity to "yes" or "no"; any other value, including null, gives null, which
     * callers drop from the list.
     */
    String getCFColorValue(Chromaticity c) {
        String value = null;
        if (c == Chromaticity.COLOR) value = "yes"; else if (c == Chromaticity.MONOCHROME) value = "no";
        return value;
    }
    /**
     * Fidelity true maps to "yes" and false to "no"; anything else gives null.
     */
    String getCFFidelityValue(Fidelity f) {
        String value = null;
        if (f == Fidelity.FIDELITY_TRUE) value = "yes"; else if (f == Fidelity.FIDELITY_FALSE) value = "no";
        return value;
    }
    /**
     * Collated maps to "yes" and uncollated to "no"; anything else gives null.
     */
    String getCFCollateValue(SheetCollate s) {
        String value = null;
        if (s == SheetCollate.COLLATED) value = "yes"; else if (s == SheetCollate.UNCOLLATED) value = "no";
        return value;
    }
    String getCFCoverpageValue(JobSheets s) {
        String value = null;
        // A standard cover sheet maps to "yes" and no sheet to "no"; any other JobSheets value
        // gives null.
        if (s == JobSheets.NONE) value = "no"; else if (s == JobSheets.STANDARD) value = "yes"; 
        return value;
    }
    /**
     * Joins each value's toString with commas; the key is written only when at least one value
     * exists, so an empty category leaves no entry.
     */
    void setAttribute(String name, Object[] obj, Struct result) {
        PrintRequestAttribute[] values = (PrintRequestAttribute[]) obj;
        Array cfarray = new Array(1, values.length);
        for (int i=0; i< values.length; i++) {
            cfarray.add(values[i].toString());
        }
        if (values.length > 0) {
            result.put(name, Array.ArrayToList(cfarray, ","));
        }
    }
    
    /**
     * Adds one entry to the shared "defaults" sub-struct, creating it on first use. A null default
     * attribute records nothing; a null name or value falls back to the attribute's category name
     * or toString. A repeated name overwrites the earlier default.
     */
    void setDefaultValue(String cfName, String cfValue, Attribute defaultAttribute, Struct result) {
        if (defaultAttribute != null) {
            coldfusion.runtime.Struct defaultStruct = (Struct) result.get("defaults");
            if (defaultStruct == null) {
                defaultStruct = new coldfusion.runtime.Struct();
                result.put("defaults", defaultStruct);
            }
            if (cfName == null) cfName = defaultAttribute.getName();
            if (cfValue == null) cfValue = defaultAttribute.toString();
            defaultStruct.put(cfName, cfValue);
        }
    }
}
