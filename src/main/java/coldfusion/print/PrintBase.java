/*
 * Shared base for print jobs: it resolves a PrintService by name or falls back to the system
 * default, checks the request attributes against that service, picks a job name and media, and
 * builds an AWT Paper sized from the requested media. The instance state ties these steps
 * together: attributeSet, docFlavor, printer and the fidelity flag. setAttributeSet must run
 * before setFidelity, and setFidelity before checkAttributesForFidelity, getPaper and setMedia,
 * since those three read the flag. PrintJobWatcher listens to a DocPrintJob's events and blocks
 * the caller until the job ends, and the nested exceptions carry the details of each failure.
 */
package coldfusion.print;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Array;
import coldfusion.util.RB;

import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.File;
import java.util.ArrayList;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Fidelity;
import javax.print.attribute.standard.JobName;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaName;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.MediaTray;
import javax.print.event.PrintJobAdapter;
import javax.print.event.PrintJobEvent;
import javax.servlet.jsp.PageContext;

/**
 * This is the base class for printing.
 */
class PrintBase {
    /**
     * Null when the object is built through the type-only constructor.
     */
    PageContext pageContext;
    String type;

    // Source of data to be printed.
    Object source;

    // Password for the source document
    String password = null;

    // Printer name
    String printer = null;

    // Print Request Attributes
    PrintRequestAttributeSet attributeSet = null;

    // Source data flavor
    DocFlavor docFlavor = null;

    // Logger
    Logger logger = CFLogs.PRINT_LOG;

    // True if debug enabled
    boolean isDebug = false;

    // True if 'fidelity' is set
    private boolean fidelity = false;

    // True if 'fidelity' attribute is removed.
    private boolean isFidelityRemoved = false;

    /**
     * Cached default printer name, filled by the first getDefaultPrinter call that finds a default
     * service.
     */
    private String defaultPrinter = null;

    public static final String DEFAULT_PRINT_JOB_NAME = "ColdFusion Print Job";

    /**
     * Only the "pdf" type sets a flavor; other types leave docFlavor null, so service lookups then
     * match services of any flavor. type must be non-null or equals throws.
     */
    protected PrintBase(PageContext pc, String type) {
        this.pageContext = pc;
        this.type = type;

        if(this.type.equals("pdf")) {
            docFlavor = DocFlavor.SERVICE_FORMATTED.PAGEABLE;
        } 

        // check if debug set in system properties
        if(Boolean.getBoolean("cfprint.debug")) {
            isDebug = true;
            logger.setPriority("debug");
        }
    }

    protected PrintBase(PageContext pc, String type, Object src, String pass) {
        this(pc, type);
        this.source = src;
        this.password = pass;
    }

    protected PrintBase(String type) {
        this(null, type);
    }

    /**
     * Fidelity is on only when the attribute set holds Fidelity.FIDELITY_TRUE, compared by
     * reference to that shared constant. Call again after replacing the attribute set, or the flag
     * keeps its old value.
     */
    protected void setFidelity() {
        if(attributeSet != null) {
            // The static Class cache is filled on first use and reused afterwards, so this looks
            // up the Fidelity category.
            Fidelity myFidelity = (Fidelity)attributeSet.get((fidelityClass == null) ? (fidelityClass = classForName("javax.print.attribute.standard.Fidelity")) : fidelityClass);
            fidelity = (myFidelity != null && myFidelity == Fidelity.FIDELITY_TRUE);
        } else {
            fidelity = false;
        }
    }
    
    /**
     * When no default service exists, the cache stays null and the lookup is repeated on the next
     * call.
     */
    protected String getDefaultPrinter() {
        if(defaultPrinter == null) {
            PrintService defaultPrintService = PrintServiceLookup.lookupDefaultPrintService();
            if(defaultPrintService != null) {
                defaultPrinter = defaultPrintService.getName();
            }
        }
        return defaultPrinter;
    }
    
    /**
     * Collects the names of services that accept docFlavor; the list is empty if there are none.
     */
    protected ArrayList getAllPrinters () {
        ArrayList pList = new ArrayList();
        PrintService[] service = PrintServiceLookup.lookupPrintServices(docFlavor, null);
        for(int i =0; i< service.length; i++) {
            pList.add(service[i].getName());
        }
        return pList;
    }

    /**
     * When no printer was set, the default printer name is stored into printer, so later calls
     * reuse it; with neither set, NoDefaultPrinterException is thrown.
     */
    protected PrintService getPrintService() throws CFPrintException {
        
        if(printer == null) {
            printer = getDefaultPrinter();
            if(printer == null) {
                throw new NoDefaultPrinterException(this);
            }
        }

        PrintService myPrintService = null;

        PrintService[] service = PrintServiceLookup.lookupPrintServices(docFlavor, null);

        ArrayList printerList = new ArrayList();
        // Names must match exactly, case included. When no match is found the loop never breaks,
        // so printerList then holds every service name for the exception message.
        for(int i=0; i< service.length; i++) {
            printerList.add(service[i].getName());
            if(service[i].getName().equals(printer)) {
                myPrintService = service[i];
                break;
            }
        }
       if(myPrintService == null) {
           throw new PrinterUnavailableException(this, printer, PrintUtil.toDisplayString(printerList));
       }
        return myPrintService;
    }

    /**
     * Returns null when there is no attribute set or when the service reports no unsupported
     * attributes; otherwise returns the category names of the rejected attributes.
     */
    protected ArrayList getUnsupportedAttributes(PrintService printService) {

        ArrayList attrList = null;

        if(attributeSet != null) {
            AttributeSet unsupportedAttributes = printService.getUnsupportedAttributes(docFlavor, attributeSet);

            if(unsupportedAttributes != null) {
                
                Attribute[] attrArray = unsupportedAttributes.toArray();
                attrList = new ArrayList(attrArray.length);
                
                for(int i=0; i< attrArray.length; i++) {
                    attrList.add(attrArray[i].getName());
                }
                logger.debug(RB.getString(this, "cfprint.UnsupportedAttributes" , printer, type, attrList));
            }
        }
        return attrList;
    }

    /**
     * Checks if all attributes in attributeSet is supported by printService.
     * Throws an exception is not supported and 'fidelity' is set to true
     */
    void checkAttributesForFidelity(PrintService printService) throws CFPrintRequestAttributeException {
        // Unsupported attributes are checked only under fidelity; without it they pass silently
        // here.
        if(fidelity) {

            // Removing the 'fidelity' attribute else an unsupported exception is thrown.
            if(!printService.isAttributeCategorySupported(Fidelity.FIDELITY_TRUE.getClass())) {
                logger.debug("cfprint: removing fidelity from attributeSet");
                isFidelityRemoved = attributeSet.remove(Fidelity.FIDELITY_TRUE.getClass());
            }
            ArrayList attrList = getUnsupportedAttributes(printService);
            if(attrList != null) {
                throw new CFPrintRequestAttributeException(this, PrintUtil.toCFAttributeNames(attrList), printService.getName());
            }
        }
    }
    
    /**
     * Sets the "JobName" attribute. If not already specified, sets to 
     * the file name, if the source was a file name, or just to "ColdFusion Print Job"
     */
    protected String setJobNameAttribute(PrintService printService) {
        if(attributeSet != null) {
            Attribute attr = attributeSet.get((jobNameClass == null) ? (jobNameClass = classForName("javax.print.attribute.standard.JobName")) : jobNameClass); 
            
            if(attr == null) {
                String jobNameStr = null;
                if(source instanceof String) {
                    jobNameStr = new File((String)source).getName();
                }
                if(jobNameStr == null) {
                    jobNameStr = DEFAULT_PRINT_JOB_NAME;
                }
                JobName jobName = new JobName(jobNameStr, null);
                
                if(printService.isAttributeValueSupported(jobName, docFlavor, attributeSet)) {
                    attributeSet.add(jobName);
                }
                return jobNameStr;
            } else {
                return attr.toString();
            }
        } else {
            return DEFAULT_PRINT_JOB_NAME;
        }
    }

    /**
     * Starts from the printer's default page. A requested media is looked up in the supported
     * list, and its index then selects the matching MediaPrintableArea, so both supported arrays
     * must line up index for index. An unsupported media throws under fidelity; otherwise it is
     * dropped and the default paper is returned.
     */
    protected Paper getPaper (PrintService printService) throws PrinterException {
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setPrintService(printService);

        Paper paper = printerJob.defaultPage().getPaper();
        // The imageable area is widened to the full sheet first, so the paper returned when no
        // media adjusts it has no margins.
        paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());

        Media myMedia = (attributeSet != null) ? (Media) attributeSet.get((mediaClass == null) ? (mediaClass = classForName("javax.print.attribute.standard.Media")) : mediaClass) : null;

        if(myMedia != null) {
            Media[] media = getSupportedMedia(printerJob);
            int mediaIndex = -1;
            if(media != null) {
                for(int i =0; i< media.length; i++) {
                    if(myMedia.equals(media[i])) {
                        mediaIndex = i;
                        break;
                    }
                }
            }
            // Reaching here means the media was not among the service's supported values, or the
            // service reported none.
            if(mediaIndex == -1) {
                if(fidelity) {
                    throw new CFPrintRequestAttributeException(this, ((mediaClass == null) ? (mediaClass = classForName("javax.print.attribute.standard.Media")) : mediaClass).getName(), printerJob.getPrintService().getName());
                } else {
                    // This media is not supported; Ignore this since fidelity is false
                    myMedia = null;
                }
            }

            // Only a MediaSizeName changes the paper size; MediaName and MediaTray keep the
            // default paper.
            if(myMedia instanceof MediaSizeName) {
                MediaSize mediaSize = MediaSize.getMediaSizeForName((MediaSizeName)myMedia);

                if(mediaSize != null) {
                    // Paper Size
                    float[] paperSize = mediaSize.getSize(MediaPrintableArea.INCH);

                    // MediaPrintableArea
                    MediaPrintableArea[] printableArea = getSupportedMediaPrintableArea(printerJob.getPrintService());
                    float[] printArea = null;
                    // The supported printable area is taken at the same index as the matched
                    // media; if the arrays are shorter or missing, the else branch supplies an
                    // area instead.
                    if(printableArea != null && mediaIndex >= 0 && mediaIndex < printableArea.length) {
                        printArea = printableArea[mediaIndex].getPrintableArea(MediaPrintableArea.INCH);
                        MediaPrintableArea myMediaPrintableArea = (MediaPrintableArea)attributeSet.get((mediaPrintableAreaClass == null) ? (mediaPrintableAreaClass = classForName("javax.print.attribute.standard.MediaPrintableArea")) : mediaPrintableAreaClass);
                        if(myMediaPrintableArea != null) {
                            float[] myPrintArea = myMediaPrintableArea.getPrintableArea(MediaPrintableArea.INCH);
                            // Example: a supported area with x 0.25 and width 8 gives maxX 8.25. A
                            // request with x 0.5 and width 7.5 gives myMaxX 8.0, which fits, so it
                            // is used. A request with x 0.5 and width 8 gives 8.5, which is
                            // ignored, and the supported area stays.
                            float maxX = printArea[0] + printArea[2];
                            float myMaxX = myPrintArea[0] + myPrintArea[2];
                            float maxY = printArea[1] + printArea[3];
                            float myMaxY = myPrintArea[1] + myPrintArea[3];

                            // Note: If the MediaPrintableArea specified is outside the
                            // supported printable area, ignore this
                            if(myPrintArea[0] >= printArea[0] && myMaxX <= maxX 
                                    && myPrintArea[1] >= printArea[1] && myMaxY<= maxY ) {
                                printArea[0] = myPrintArea[0];
                                printArea[2] = myPrintArea[2];
                                printArea[1] = myPrintArea[1];
                                printArea[3] = myPrintArea[3];
                            }
                        }
                    } else {
                        // With no printable area for this media, the area starts at the origin and
                        // takes the default paper's width and height.
                        printArea = new float[4];
                        printArea[0] =0;
                        printArea[1] =0;
                        printArea[2] = (float)paper.getWidth();
                        printArea[3] = (float)paper.getHeight();
                    }

                    // printArea[0] -- x, printArea[1] -- y, printArea[2] -- width, printArea[3] -- height
                    paper.setSize(paperSize[0]*72f, paperSize[1]*72f);
                    paper.setImageableArea(printArea[0]*72f, printArea[1]*72f, printArea[2]*72f, printArea[3]*72f);
                }                
            } else if (myMedia instanceof MediaName) {
                // no paper adjustment for named media
            } else if (myMedia instanceof MediaTray) {
                // no paper adjustment for a media tray
            }
        }        

        return paper;
    }
    
    // Sets the media attribute to attribute set if supported 
    // by printService
    protected void setMedia(PrintService printService, String media) throws CFPrintException {
        if(media != null) {
            Object obj = printService.getSupportedAttributeValues((mediaClass == null) ? (mediaClass = classForName("javax.print.attribute.standard.Media")) : mediaClass, docFlavor, attributeSet);
            Array mediaStrings = new Array(1);
            // Strings are gathered as the loop goes, and a match returns early, so a complete
            // comma-separated list exists only on the failing path that uses it.
            if(obj != null && (obj instanceof Media[])) {
                Media[] mediaList = (Media[])obj;
                for(int i = 0; i< mediaList.length; i++) {
                    mediaStrings.add(mediaList[i].toString());
                    if(mediaList[i].toString().equals(media)) {
                        attributeSet.add(mediaList[i]);
                        return;
                    }
                }
            }
            if(fidelity) {
                throw new CFPrintInvalidMediaException(this, printService.getName(), media, Array.ArrayToList(mediaStrings, ","));
            }
        }
    }

    // Null if the print service reports no Media values
    Media[] getSupportedMedia(PrinterJob printJob) {
        Object obj = printJob.getPrintService().getSupportedAttributeValues((mediaClass == null) ? (mediaClass = classForName("javax.print.attribute.standard.Media")) : mediaClass, docFlavor, null);
        return (obj instanceof Media[]) ? (Media[])obj: null;
    }

    /**
     * Same query for printable areas; getPaper indexes this array in step with getSupportedMedia.
     */
    MediaPrintableArea[] getSupportedMediaPrintableArea(PrintService service) {
        Object obj = service.getSupportedAttributeValues((mediaPrintableAreaClass == null) ? (mediaPrintableAreaClass = classForName("javax.print.attribute.standard.MediaPrintableArea")) : mediaPrintableAreaClass, docFlavor, null);
        return (obj instanceof MediaPrintableArea[]) ? (MediaPrintableArea[])obj: null;
    }

    public PrintRequestAttributeSet getAttributeSet() {
        return attributeSet;
    }

    public void setAttributeSet(PrintRequestAttributeSet attributeSet) {
        this.attributeSet = attributeSet;
    }

    public DocFlavor getDocFlavor() {
        return docFlavor;
    }

    public String getPrinter() {
        return printer;
    }

    public void setPrinter(String printer) {
        this.printer = printer;
    }

    /**
     * Lazily filled Class caches, shared by every instance.
     */
    static Class fidelityClass, jobNameClass, mediaClass, mediaPrintableAreaClass;

    /**
     * Turns the checked ClassNotFoundException into an Error, so the inline cache expressions need
     * no try block.
     */
    static Class classForName(String clsName) {
        try {
            return Class.forName(clsName);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Tracks one DocPrintJob. Canceled, completed, failed and no-more-events each end the wait
     * through allDone, while data-transfer-completed and requires-attention only log. lastEvent
     * holds the latest event type, and 0 means none has arrived yet.
     */
    static class PrintJobWatcher extends PrintJobAdapter {

        private boolean done;
        int lastEvent;
        private String printer;
        private String jobName;
        private int totalPages;
        private final PrintBase printBase;

        /**
         * Registers itself as a listener here, so it must be built before the job is printed, or
         * early events would not reach it.
         */
        PrintJobWatcher(PrintBase printBase, DocPrintJob docPrintJob, String jobName , int totalPages) {
            this.printBase = printBase;
            done = false;
            lastEvent = 0;
            this.jobName = jobName;
            printer = docPrintJob.getPrintService().getName();
            this.totalPages = totalPages;
            docPrintJob.addPrintJobListener(this);
            this.printBase.logger.info(RB.getString(this, "cfprint.PrintJobStart", printer, jobName));
        }

        public void printDataTransferCompleted(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            printBase.logger.info(RB.getString(this, "cfprint.PrintJobDataTransferCompleted", printer, jobName, String.valueOf(totalPages)));
        }

        public void printJobCanceled(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            printBase.logger.info(RB.getString(this, "cfprint.PrintJobCanceled", printer, jobName));
            allDone();
        }

        public void printJobCompleted(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            printBase.logger.info(RB.getString(this, "cfprint.PrintJobCompleted", printer, jobName));
            allDone();
        }

        public void printJobFailed(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            printBase.logger.error(RB.getString(this, "cfprint.PrintJobFailed", printer, jobName));
            allDone();
        }

        /**
         * lastEvent is not updated here, so the check still sees whether any earlier event
         * arrived.
         */
        public void printJobNoMoreEvents(PrintJobEvent pje) {
            // Log here only if no other event was seen, or when debugging
            if(lastEvent == 0 || printBase.logger.isDebugEnabled()) {
                printBase.logger.info(RB.getString(this, "cfprint.PrintJobNoMoreEvents", printer, jobName));
            }
            allDone();
        }

        public void printJobRequiresAttention(PrintJobEvent pje) {
            lastEvent = pje.getPrintEventType();
            printBase.logger.error(RB.getString(this, "cfprint.PrintJobRequiresAttention", printer));
        }

        /**
         * done is set under the monitor so the waiting thread sees it, and notify wakes the thread
         * blocked in waitForDone.
         */
        void allDone() {
            synchronized (this) {
                done = true;
                notify();
            }
        }

        /**
         * The loop handles spurious wakeups, and it returns at once if a terminal event already
         * set done. An interrupt restores the thread's interrupt flag and returns before the job
         * has ended.
         */
        public synchronized void waitForDone() {
            try {
                while (!done) {
                    wait();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Exception class to flag no permission for printing.
     */
    public static class  CFPrintSecurityAuthorizationException extends CFPrintException {
        /**
         * Holds the name of the missing permission.
         */
        public String permission;
        private final PrintBase printBase;

        CFPrintSecurityAuthorizationException(PrintBase printBase, String perm) {
            this.printBase = printBase;
            permission = perm;
        }
    }
    
    /**
     * Exception class to flag invalid start page / end page
     */
    public static class CFPrintInvalidPageRangeException extends CFPrintException {
        /**
         * The requested range and the page total, both kept as strings.
         */
        public String range;
        public String total;
        private final PrintBase printBase;
        
        public CFPrintInvalidPageRangeException(PrintBase printBase, String range, String total) {
            super();
            this.printBase = printBase;
            this.range = range;
            this.total = total;
        }
        
    }

    public static class CFPrintInvalidPageNumberException extends CFPrintException {
        /**
         * The requested page and the page total, both kept as strings.
         */
        public String page;
        public String total;
        private final PrintBase printBase;

        public CFPrintInvalidPageNumberException(PrintBase printBase, String page, String total) {
            this.printBase = printBase;
            this.page = page;
            this.total = total;
        }
        
    }

    /**
     * Exception class used in 'fidelity' test.
     */
    public static class CFPrintRequestAttributeException extends CFPrintException {
        /**
         * checkAttributesForFidelity fills attr with converted attribute names, and getPaper fills
         * it with the Media class name.
         */
        public String attr;
        public String printer;
        private final PrintBase printBase;

        public CFPrintRequestAttributeException(PrintBase printBase, String attr, String printer) {
            this.printBase = printBase;
            this.attr = attr;
            this.printer = printer;
        }
    }

    /**
     * Thrown by setMedia under fidelity; validMediaStrings is the comma-separated list of the
     * service's media strings.
     */
    public static class CFPrintInvalidMediaException extends CFPrintException {
        public String printer;
        public String invalidMedia;
        public String validMediaStrings;
        private final PrintBase printBase;

        public CFPrintInvalidMediaException(PrintBase printBase, String printer, String invalidMedia, String validMediaStrings) {
            this.printBase = printBase;
            this.printer = printer;
            this.invalidMedia = invalidMedia;
            this.validMediaStrings = validMediaStrings;
        }
    }

    /**
     * Thrown by getPrintService; printerList is the display form of every service name found.
     */
    public static class PrinterUnavailableException extends CFPrintException {
        public String printer;
        public String printerList;
        private final PrintBase printBase;

        public PrinterUnavailableException(PrintBase printBase, String printer, String printerList) {
            this.printBase = printBase;
            this.printer = printer;
            this.printerList = printerList;
        }
    }

    /**
     * Thrown by getPrintService when no printer was named and the system has no default service.
     */
    public static class NoDefaultPrinterException extends CFPrintException {
        private final PrintBase printBase;

        public NoDefaultPrinterException (PrintBase printBase) {
            this.printBase = printBase;
        }
    }

}
