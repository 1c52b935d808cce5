/*
 * Implements an image tag that either generates a captcha image from text or loads an image from
 * an Image object, byte array, base64 string or path, optionally transforms it, and then writes it
 * to a file, writes it to the browser or stores it in a page variable. Attribute setters fill
 * fields, and doStartTag branches on the trimmed action. performWrite is the one place that writes
 * the working image to disk; direct writes use it, and so do temp-file writes through
 * writeTempImageFile. Temp images go to two folders under the runtime temp cache directory, with
 * static flags so each folder is cleaned and created on first use. Each temp file written is
 * submitted to CFFileServlet for cleanup after the runtime's image expiry time.
 */
package coldfusion.tagext.io;

import coldfusion.image.CaptchaMaker;
import coldfusion.image.Image;
import coldfusion.image.ImageException;
import coldfusion.runtime.CFVariableLexer;
import coldfusion.runtime.NeoException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.util.CFFileServlet;
import coldfusion.util.Utils;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;

public class ImageTag extends GenericTag {
    /**
     * Accepts an Image, a byte[] or a String; a String is a path unless isBase64 is set. Any other
     * type makes doStartTag throw InvalidInputException.
     */
    private Object source = null;
    private String destination = null;
    private String shortDestination = null;
    /**
     * Compared case-insensitively after trimming in doStartTag, except in the final write check,
     * which compares the untrimmed value.
     */
    private String action = "read";
    private String name = null;
    private String height = null;
    private String width = null;
    private boolean overwrite = false;
    private String format = null;
    private float angle = 0f;
    private String structname = null;
    private int thickness = 1;
    private String color = "#000000";
    private boolean isBase64 = false;
    private int fontSize = 24;
    private String fonts = null;
    /**
     * Working image built in doStartTag; every action operates on it and performWrite writes it
     * out.
     */
    private Image img = null;
    private float quality = 0.75f;
    private String text = null;
    /**
     * Holds 0, 1 or 2 as mapped by setDifficulty, and is passed unchanged to createCaptcha.
     */
    private int difficulty = 0;
    /**
     * Filled by setAttributecollection with lowercased keys and string values, which are emitted
     * as extra attributes on the generated img elements.
     */
    private Map extraAttributes = null;

    private static final String TEMP_CAPTCHA_FOLDER = "CFFileServlet/_cf_captcha";
    public static final String TEMP_IMAGE_FOLDER = "CFFileServlet/_cf_image";
    /**
     * Static flags shared by every tag instance, so the temp folder cleanup and mkdirs run only on
     * the first request that needs each folder.
     */
    private static boolean captchCleanupInitialized = false;
    private static boolean imgCleanupInitialized = false;

    /**
     * Supplies the random long in temp file names; getTempImageFile and getCaptchaFile draw again
     * until the name is not taken.
     */
    private static final Random rand = new SecureRandom();

    /**
     * Maps low, medium and high, ignoring case, to 0, 1 and 2; any other word throws
     * UnsupportedCaptchaDifficultyException.
     */
    public void setDifficulty(String difficulty) {
        if (difficulty.equalsIgnoreCase("low")) {
            this.difficulty = 0;
        } else if (difficulty.equalsIgnoreCase("medium")) {
            this.difficulty = 1;
        } else if (difficulty.equalsIgnoreCase("high")) {
            this.difficulty = 2;
        } else
            throw new UnsupportedCaptchaDifficultyException(this);
    }

    public void setAngle(double angle) {
        this.angle = (float) angle;
    }

    public void setQuality(double quality) {
        this.quality = (float) quality;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setStructname(String structname) {
        this.structname = structname;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    /**
     * Rejects zero and negative sizes, which matters because the captcha's default width and
     * height are computed from fontSize.
     */
    public void setFontSize(int fontSize) {
        if (fontSize <= 0) {
            throw new IllegalArgumentException();
        }
        this.fontSize = fontSize;
    }

    public void setFonts(String fonts) {
        this.fonts = fonts;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setIsBase64(boolean isBase64) {
        this.isBase64 = isBase64;
    }

    public void setDestination(String destination) {
        // The check reads action as it stands when this setter runs, so a blank destination is
        // accepted only if action was already set to captcha.
        if (!action.trim().equalsIgnoreCase("captcha")) {
            if (destination == null) {
                throw new InvalidDestinationException(this);
            }

            if (destination.trim().length() == 0) {
                throw new InvalidDestinationException(this);
            }
        }
        // We need a short version for printing to .cfm pages and a full path
        // version for writing files to disk
        shortDestination = destination;
        // Resolved against the page context so that performWrite and the overwrite check use a
        // full file path.
        this.destination = Utils.getFileFullPath(destination, pageContext, true);
    }

    public void setSource(Object source) {
        if (source == null) {
            throw new InvalidSourceException(this);
        }

        this.source = source;
    }

    /**
     * A null action falls back to read, the same value as the default and as release.
     */
    public void setAction(String action) {
        if (action != null) {
            this.action = action;
        } else {
            this.action = "read";
        }
    }

    /**
     * Blank names are rejected here; doStartTag also checks that the name is a valid variable name
     * before storing the image.
     */
    public void setName(String name) {
        if (name == null || name.trim().length() == 0) {
            throw new InvalidNameException(this);
        }

        this.name = name;
    }

    /**
     * Zero is allowed; only negative values throw.
     */
    public void setThickness(int thickness) {
        if (thickness < 0) {
            throw new NegativeThicknessException(this);
        }

        this.thickness = thickness;
    }

    /**
     * Each call replaces any earlier collection with a new Hashtable. Keys are lowercased so that
     * the later containsKey("alt") check matches any spelling, and values are stored via toString.
     */
    public void setAttributecollection(Map map) {
        if (map != null) {
            this.extraAttributes = new Hashtable();
            for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                this.extraAttributes.put(key.toLowerCase(), map.get(key).toString());
            }
        }
    }

    public int doStartTag() throws JspException {
        onTagStart();

        String trimmedAction = action.trim();

        // The captcha path needs no source and always returns SKIP_BODY; every other action
        // requires a source.
        if (trimmedAction.equalsIgnoreCase("captcha")) {

            if (null == width) {
                // The default width scales with text length and fontSize, e.g. 4 characters at
                // size 24 gives round(1.5*4*24*0.72 + 1) = round(104.68) = 105.
                width = Integer.toString((int) Math.round((1.5 * text.length() * fontSize * 0.72) + 1));
            }
            if (null == height) {
                // The default height depends only on fontSize, e.g. size 24 gives round(2*24*0.72
                // + 1) = round(35.56) = 36.
                height = Integer.toString((int) Math.round((2 * fontSize * 0.72) + 1));
            }

            int w;
            try {
                // Caller-supplied strings that do not parse as integers become
                // InvalidNumberException naming the attribute.
                w = Integer.parseInt(width);
            } catch (NumberFormatException e) {
                throw new InvalidNumberException(this, "width");
            }

            int h;
            try {
                h = Integer.parseInt(height);
            } catch (NumberFormatException e) {
                throw new InvalidNumberException(this, "height");
            }
            CaptchaMaker cm = new CaptchaMaker(w, h, text, fontSize, fonts);
            img = new Image(cm.createCaptcha(difficulty));

            try {
                StringBuffer sb = new StringBuffer("<img src=\"");
                // With a non-blank destination the image goes to that path, subject to overwrite,
                // and the img src echoes the destination as given. Otherwise it goes to a unique
                // PNG in the captcha temp folder, the src is the context-relative URL, and the
                // file is scheduled for cleanup.
                if (destination != null && !destination.trim().equals("")) {
                    performWrite(action, destination, pageContext);
                    sb.append(shortDestination);
                } else {
                    File captchaFile = getCaptchaFile();
                    writeTempImageFile(captchaFile);
                    sb.append(getTempImgURI(captchaFile.getName(), TEMP_CAPTCHA_FOLDER));
                    CFFileServlet.submitTaskForCleanup(captchaFile, getTempImgExpiryTime());
                }
                sb.append("\"");
                String key, value;
                if (extraAttributes != null) {
                    for (Iterator iter = extraAttributes.keySet().iterator(); iter.hasNext();) {
                        key = (String) iter.next();
                        // src is skipped because the generated src has already been written.
                        if ("src".equalsIgnoreCase(key)) {
                            continue;
                        }
                        value = extraAttributes.get(key).toString();
                        sb.append(" " + key + "=\"" + value + "\"");
                    }
                }
                // An empty alt is added only when the caller supplied none.
                if (extraAttributes == null || !extraAttributes.containsKey("alt")) {
                    sb.append(" alt=\"\"");
                }
                // The parsed numbers are emitted, whether they came from attributes or from the
                // defaults above.
                sb.append(" height=\"" + h + "\" width=\"" + w + "\" />");
                out.println(sb.toString());
            } catch (Exception e) {

                // Any failure while writing or printing, including an existing destination without
                // overwrite, is rethrown as ImageActionException carrying the cause's toString.
                throw new ImageActionException(this, action, e.toString());
            }

            onTagEnd();
            return SKIP_BODY;
        }

        if (source != null) {

            if (source instanceof Image) {
                img = new Image((Image) source); // We have to clone the Image object
            } else if (source instanceof byte[]) {
                img = new Image((byte[]) source);
            } else if (source instanceof String) {

                if (isBase64) {
                    Image tempImg = new Image();
                    tempImg.readBase64((String) source);
                    img = tempImg;
                } else {
                    // The source is a path to an image
                    img = new Image((String) source, pageContext);
                }

            } else {
                throw new InvalidInputException(this);
            }

            // A non-null result from the conversion replaces the current image, so all later steps
            // work on the converted data.
            BufferedImage cmykImg = img.convertCMYKToRGB();

            if (null != cmykImg) {
                img.setCurrentImage(cmykImg);
            }

            if (img == null) {
                throw new UnableToCreateCFImageException(this);
            }

            // Quality rendering hints are set for every action other than read, write, info and
            // writetobrowser, and only when a current image exists.
            if (!(trimmedAction.equalsIgnoreCase("read") || trimmedAction.equalsIgnoreCase("write") ||
                    trimmedAction.equalsIgnoreCase("info") || trimmedAction.equalsIgnoreCase("writetobrowser")) &&
                    img.getCurrentImage() != null) {
                // All the image processing tasks require setting these
                img.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
                img.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                img.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                img.setRenderingHint(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
                img.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
                img.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                img.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
                img.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            }

            if (trimmedAction.equalsIgnoreCase("writetobrowser")) {
                if (format == null || format.trim().length() == 0) {
                    // An empty or blank format falls back to PNG, which also becomes the temp file
                    // extension.
                    format = "PNG";
                } // set default
                writeImageToBrowser(format);
            } else if (trimmedAction.equalsIgnoreCase("resize")) {
                // Width and height are passed as the raw attribute strings.
                img.resize(width, height, Image.HIGHESTQUALITY);
            } else if (trimmedAction.equalsIgnoreCase("border")) {
                img.addBorder(thickness, "CONSTANT", color);
            } else if (trimmedAction.equalsIgnoreCase("rotate")) {
                // Rotates about the centre using integer division, e.g. a 101x50 image turns about
                // (50, 25).
                img.rotate(img.getWidth() / 2, img.getHeight() / 2, angle, "bicubic");
            } else if (trimmedAction.equalsIgnoreCase("info")) {
                // The info result is stored as a page attribute under structname, which must be a
                // valid variable name.
                if (!CFVariableLexer.isValidVariableName(structname)) {
                    throw new IllegalArgumentException();
                }
                pageContext.setAttribute(structname, img.info());
            } else if (!(trimmedAction.equalsIgnoreCase("read") || trimmedAction.equalsIgnoreCase("write") || trimmedAction.equalsIgnoreCase("convert"))) {
                throw new UnsupportedImageActionException(this, action);
            }

            if (trimmedAction.equalsIgnoreCase("convert")) {
                img.convertCMYKToRGB();
            }

            // read action is not a valid option to write the image out
            if (!action.equalsIgnoreCase("info") && !action.equalsIgnoreCase("writetobrowser") && !action.equalsIgnoreCase("read")) {
                performWrite(action, destination, pageContext);
            }

            if (name != null) {
                if (!CFVariableLexer.isValidVariableName(name)) {
                    throw new IllegalArgumentException();
                }
                // The variable receives a new Image built from the working image.
                pageContext.setAttribute(name, new Image(img));
            }
            this.onTagEnd();
            return SKIP_BODY;
        }

        // Reached when the action is not captcha and no source was set.
        throw new InvalidInputException(this);
    }

    /**
     * Returns attributes to their defaults so a pooled tag instance can be reused.
     */
    public void release() {
        source = null;
        destination = null;
        action = "read";
        name = null;
        height = null;
        width = null;
        overwrite = false;
        angle = 0f;
        structname = null;
        thickness = 1;
        img = null;
        color = "black";
        isBase64 = false;
        format = "PNG";
        fontSize = 24;
        fonts = null;
        text = null;
    }

    private void writeImageToBrowser(String format) {
        // The image is written to a uniquely named file in the image temp folder. The element
        // printed points at its context-relative URL, adds caller attributes except src, and adds
        // the raw height and width strings only when set. The file is then queued for cleanup.
        File imageFile = getTempImageFile(format);
        try {
            writeTempImageFile(imageFile);
            out.print("<img src=\"" + getTempImgURI(imageFile.getName(), TEMP_IMAGE_FOLDER) + "\"");
            String key, value;
            if (extraAttributes != null) {
                for (Iterator iter = extraAttributes.keySet().iterator(); iter.hasNext();) {
                    key = (String) iter.next();
                    if ("src".equalsIgnoreCase(key)) {
                        continue;
                    }
                    value = extraAttributes.get(key).toString();
                    out.print(" " + key + "=\"" + value + "\"");
                }
            }
            if (height != null) {
                out.print(" height=\"" + height + "\"");
            }
            if (width != null) {
                out.print(" width=\"" + width + "\"");
            }
            if (extraAttributes == null || !extraAttributes.containsKey("alt")) {
                out.print(" alt=\"\"");
            }
            out.println(" />");
            CFFileServlet.submitTaskForCleanup(imageFile, getTempImgExpiryTime());
        } catch (Exception e) {
            // Any failure, including one wrapped by doPrivileged, is reported as
            // ImageActionException.
            throw new ImageActionException(this, action, e.toString());
        }
    }

    /**
     * A null destination is a silent no-op, and a blank one throws IllegalArgumentException.
     * Without overwrite an existing file throws FileOverwriteException; otherwise the image is
     * written with the quality setting.
     */
    private void performWrite(String action, String destinationFile, PageContext pageContext) throws FileTag.FileOverwriteException {
        if (img != null) {
            if (destinationFile != null) {
                if (destinationFile.trim().length() == 0)
                    throw new IllegalArgumentException("The name of the destination file is invalid.");
                if (!overwrite) {
                    if ((new File(destinationFile)).exists()) {
                        throw new FileOverwriteException(this, destinationFile);
                    }
                }
                img.write(destinationFile, quality, pageContext);
            }
        } else {
            throw new ImageActionException(this, action, "Internal error: Missing image to write");
        }
    }

    /**
     * Find a temporary file for writing an image.
     */
    private File getTempImageFile(String format) {
        File tempDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_IMAGE_FOLDER);
        // Only the first call for this folder removes expired files and creates the directory;
        // later calls assume it exists.
        if (!imgCleanupInitialized) {
            CFFileServlet.cleanupTempCache(tempDir, getTempImgExpiryTime());
            tempDir.mkdirs();
            imgCleanupInitialized = true;
        }

        File imgFile;
        String imgFileName;
        // find a name for temp img file; make sure the file name is unique.
        do {
            // Names look like _cfimg followed by a random long, a dot and the format, e.g.
            // _cfimg-42.PNG for format PNG.
            imgFileName = "_cfimg" + rand.nextLong() + "." + format;
            imgFile = new File(tempDir, imgFileName);

        } while (imgFile.exists());
        return imgFile;

    }

    /**
     * Find a temporary file for writing a captcha image.
     */
    private File getCaptchaFile() {
        File tempDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), TEMP_CAPTCHA_FOLDER);
        if (!captchCleanupInitialized) {
            CFFileServlet.cleanupTempCache(tempDir, getTempImgExpiryTime());
            tempDir.mkdirs();
            captchCleanupInitialized = true;
        }

        File captchaFile;
        String captchaFileName;
        // find a name for temp img file; make sure the file name is unique.
        do {
            // Captcha files are always PNG, whatever the format attribute.
            captchaFileName = "_captcha_img" + rand.nextLong() + ".png";
            captchaFile = new File(tempDir, captchaFileName);

        } while (captchaFile.exists());
        return captchaFile;

    }

    /**
     * Returns a URI String referring to a temp image in the server temp cache.
     */
    private String getTempImgURI(String imgFileName, String tempFolderName) {
        // Joins the context path, folder and file name, e.g. context /app gives
        // /app/CFFileServlet/_cf_image/_cfimgN.png; with a null context path the URI starts at the
        // slash.
        String imgURI = "";
        HttpServletRequest req = (HttpServletRequest) pageContext.getRequest();
        if (req.getContextPath() != null) {
            imgURI = req.getContextPath();
        }
        imgURI = imgURI + "/" + tempFolderName + "/" + imgFileName;
        return imgURI;
    }

    private int getTempImgExpiryTime() {
        // The same expiry value drives both the first-use folder cleanup and the per-file cleanup
        // scheduling.
        return ServiceFactory.getRuntimeService().getCFImageExpiryTime();
    }

    /**
     * Write the current image to the given temporary file, as a privileged
     * action when a security manager is installed.
     */
    private void writeTempImageFile(final File tempFile) throws Exception {
        if (System.getSecurityManager() == null) {
            // With no security manager the write runs directly; otherwise checked exceptions from
            // performWrite come back wrapped by doPrivileged.
            performWrite(action, tempFile.getAbsolutePath(), pageContext);
        } else {
            AccessController.doPrivileged(new PrivilegedExceptionAction() {
                public Object run() throws Exception {

                    performWrite(action, tempFile.getAbsolutePath(), pageContext);
                    return null;
                }
            });
        }

    }

    /**
     * Thrown by doStartTag for unrecognised actions; the action field keeps the value as given,
     * untrimmed.
     */
    public static class UnsupportedImageActionException extends ImageException {
        public String action = null;

        public UnsupportedImageActionException(ImageTag imageTag, String action) {
            super();
            this.imageTag = imageTag;
            this.action = action;
        }

        private final ImageTag imageTag;
    }

    /**
     * Wraps failures in the captcha and browser output and a missing image in performWrite; mesg
     * holds the failure text.
     */
    public static class ImageActionException extends ImageException {
        public String action = null;
        public String mesg = null;

        public ImageActionException(ImageTag imageTag, String action, String message) {
            super();
            this.imageTag = imageTag;
            this.action = action;
            this.mesg = message;
        }

        private final ImageTag imageTag;
    }

    /**
     * attribName is width or height, whichever failed to parse in the captcha path.
     */
    public static class InvalidNumberException extends ImageException {
        public String attribName = null;

        public InvalidNumberException(ImageTag imageTag, String attribName) {
            super();
            this.imageTag = imageTag;
            this.attribName = attribName;
        }

        private final ImageTag imageTag;
    }

    public static class InvalidArgumentException extends ImageException {
        public String mesg = null;

        public InvalidArgumentException(ImageTag imageTag, String message) {
            super();
            this.imageTag = imageTag;
            this.mesg = message;
        }

        private final ImageTag imageTag;
    }

    public static class InvalidNameException extends ImageException {

        public InvalidNameException(ImageTag imageTag) {
            super();
            this.imageTag = imageTag;

        }

        private final ImageTag imageTag;
    }

    public static class InvalidDestinationException extends ImageException {

        public InvalidDestinationException(ImageTag imageTag) {
            super();
            this.imageTag = imageTag;

        }

        private final ImageTag imageTag;
    }

    public static class InvalidSourceException extends ImageException {

        public InvalidSourceException(ImageTag imageTag) {
            super();
            this.imageTag = imageTag;

        }

        private final ImageTag imageTag;
    }

    public static class NegativeThicknessException extends ImageException {

        public NegativeThicknessException(ImageTag imageTag) {
            super();
            this.imageTag = imageTag;

        }

        private final ImageTag imageTag;
    }

    /**
     * Extends NeoException rather than ImageException, and is thrown when no source is set or the
     * source has an unsupported type.
     */
    public static class InvalidInputException extends NeoException {

        public InvalidInputException(ImageTag imageTag) {
            super();
            this.imageTag = imageTag;

        }

        private final ImageTag imageTag;
    }

    public static class UnsupportedCaptchaDifficultyException extends ImageException {

        public UnsupportedCaptchaDifficultyException(ImageTag imageTag) {
            super();
            this.imageTag = imageTag;
        }

        private final ImageTag imageTag;
    }

    public static class UnsupportedCaptchaFormatException extends ImageException {

        public UnsupportedCaptchaFormatException(ImageTag imageTag) {
            super();
            this.imageTag = imageTag;
        }

        private final ImageTag imageTag;
    }

    /**
     * Thrown by doStartTag when no working image exists after the source is loaded.
     */
    public static class UnableToCreateCFImageException extends ImageException {

        public UnableToCreateCFImageException(ImageTag imageTag) {
            super();
            this.imageTag = imageTag;
        }

        private final ImageTag imageTag;
    }

    /**
     * destination holds the full path that already exists.
     */
    public static class FileOverwriteException extends ImageException {

        public String destination = null;

        public FileOverwriteException(ImageTag imageTag, String destination) {
            super();
            this.imageTag = imageTag;
            this.destination = destination;
        }

        private final ImageTag imageTag;
    }

}
