/*
 * Holds one raster image plus the drawing state that CFML drawing calls share, and carries out the
 * image operations on it. Constructors, readFrom and readBase64 fill the image from bytes, a file
 * or URL, a BufferedImage or a blank canvas. Every operation that produces a new raster hands it
 * to replace, which drops the cached Graphics2D. Drawing goes through graphics(), which builds
 * that Graphics2D lazily from the stored color, stroke, composite, transform and hints, while each
 * setter also pushes its change into a live one. Pixel and geometry operations build new rasters
 * of workType, and encoding adapts the raster with forFormat before ImageIO writes it.
 */
package coldfusion.image;

import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.util.Utils;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.color.ColorSpace;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.AttributedString;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.servlet.jsp.PageContext;

/**
 * The CFML image object: a java.awt.image.BufferedImage with its source, the drawing state the
 * drawing functions share (color, background, transparency, stroke, axis transform, hints), and
 * the operations of the Image* functions and cfimage. Works on a headless AWT.
 */
public class Image {

    /** The interpolation the resize functions use when none is given. */
    public static final String HIGHESTQUALITY = "highestQuality";

    /**
     * Null until a constructor or readBase64 sets it; current() turns a null here into
     * EmptyImageException, so every operation that goes through current() fails on an empty
     * object.
     */
    private BufferedImage image;

    // the full path or URL the image was read from, or null
    private String source;
    // the format of the source, lower case (jpeg, png, gif, ...), or null
    private String format;
    // the encoded bytes the image was built from, kept for its metadata
    private byte[] sourceBytes;

    /**
     * Lazy caches for getExifMetadata and getIptcMetadata: filled on the first request and cleared
     * by readBase64 when the pixels come from new bytes.
     */
    private Struct exifData;
    private Struct iptcData;

    // drawing state
    private Color color = Color.WHITE;
    /**
     * Null means no background was set: clearRect then fills with transparent or black, and
     * blankLike leaves the new raster's zeroed pixels.
     */
    private Color background = null;
    /**
     * When non-null, graphics() and setXorMode put the Graphics2D in XOR mode with this color;
     * null keeps ordinary paint mode.
     */
    private Color xorColor = null;
    /**
     * Opacity of later drawing, 1 being fully opaque; setTranparency derives it (25 percent gives
     * 0.75), and graphics() applies it as a SRC_OVER composite.
     */
    private float alpha = 1f;
    private boolean antiAliasing = true;
    private Stroke stroke = new BasicStroke(1f);
    /**
     * Accumulated transform of the drawing axis; the axis methods compose onto it, so
     * translateAxis(10, 0) followed by rotateAxis(90) rotates about the translated origin.
     */
    private AffineTransform axis = new AffineTransform();
    /**
     * Hints given through setRenderingHint, replayed in insertion order on every newly built
     * Graphics2D so that they survive replace().
     */
    private final Map<RenderingHints.Key, Object> hints = new LinkedHashMap<RenderingHints.Key, Object>();

    /**
     * Cached drawing context of the current raster: null until graphics() first builds it, and
     * null again after replace() disposes it.
     */
    private Graphics2D graphics;

    public Image() {
    }

    /** A copy of another image, with its own pixels and drawing state. */
    public Image(Image other) {
        // The pixels are copied into a new raster, so drawing on the copy leaves the other image
        // untouched. The remaining fields are shared references, except axis and hints, which get
        // their own copies. graphics stays null, so the copy builds its own context.
        if (other.image != null) {
            this.image = copyOf(other.image);
        }
        this.source = other.source;
        this.format = other.format;
        this.sourceBytes = other.sourceBytes;
        this.exifData = other.exifData;
        this.iptcData = other.iptcData;
        this.color = other.color;
        this.background = other.background;
        this.xorColor = other.xorColor;
        this.alpha = other.alpha;
        this.antiAliasing = other.antiAliasing;
        this.stroke = other.stroke;
        this.axis = new AffineTransform(other.axis);
        this.hints.putAll(other.hints);
    }

    /** An image decoded from its encoded bytes (any format ImageIO reads). */
    public Image(byte[] bytes) {
        // A null array is rejected before any reading is attempted.
        if (bytes == null) {
            throw new ImageReader.UnableToCreateImageException();
        }
        this.image = ImageReader.readImage(bytes);
        // Kept so that the metadata methods read EXIF and IPTC from these bytes; source stays
        // null, so write() needs a destination.
        this.sourceBytes = bytes;
        // The format comes from the ImageIO reader that recognizes the bytes, not from a name;
        // JPEG bytes give jpeg.
        this.format = detectFormat(bytes);
    }

    /** An image read from a file (relative to the running page) or an http(s) URL. */
    public Image(String source, PageContext pageContext) {
        readFrom(source, pageContext);
    }

    public Image(BufferedImage image) {
        // Rejects null so that an Image built this way always holds a raster; its source, format
        // and metadata stay null.
        if (image == null) {
            throw new ImageReader.UnableToCreateImageException();
        }
        this.image = image;
    }

    public Image(String source, int width, int height, String type) {
        this(source, width, height, type, null);
    }

    /**
     * With a source, the image is read from it. Without one, a blank image of the given size and
     * type (rgb, argb or grayscale), filled with canvasColor when it is given.
     */
    public Image(String source, int width, int height, String type, String canvasColor) {
        // A non-blank source wins, and width, height, type and canvasColor are then ignored.
        if (source != null && source.trim().length() > 0) {
            readFrom(source.trim(), null);
            return;
        }
        // The size is checked before the type, so a bad size is reported even when the type is
        // also wrong.
        if (width <= 0) {
            throw new InvalidImageDimensionException("width", String.valueOf(width));
        }
        if (height <= 0) {
            throw new InvalidImageDimensionException("height", String.valueOf(height));
        }
        // Type matching ignores case and surrounding spaces, and null or blank means rgb; "ARGB "
        // therefore selects TYPE_INT_ARGB.
        String t = type == null ? "rgb" : type.trim().toLowerCase(Locale.ENGLISH);
        int imageType;
        if (t.length() == 0 || t.equals("rgb")) {
            imageType = BufferedImage.TYPE_INT_RGB;
        } else if (t.equals("argb")) {
            imageType = BufferedImage.TYPE_INT_ARGB;
        } else if (t.equals("grayscale") || t.equals("gray") || t.equals("greyscale")) {
            imageType = BufferedImage.TYPE_BYTE_GRAY;
        } else {
            throw new InvalidImageTypeException(type);
        }
        // A new BufferedImage starts with all pixels zero: black for rgb and grayscale, fully
        // transparent for argb.
        this.image = new BufferedImage(width, height, imageType);
        // The fill uses the Src composite, so the color's own alpha is stored as it is; a
        // transparent canvas color therefore stays transparent on an argb image instead of
        // blending.
        if (canvasColor != null && canvasColor.trim().length() > 0) {
            Color c = parseColor(canvasColor);
            Graphics2D g = image.createGraphics();
            g.setComposite(AlphaComposite.Src);
            g.setColor(c);
            g.fillRect(0, 0, width, height);
            g.dispose();
        }
    }

    private void readFrom(String src, PageContext pageContext) {
        // A blank source fails before any read, so no field is changed.
        if (src == null || src.trim().length() == 0) {
            throw new ImageReader.ImageReadingException("The image source is empty.");
        }
        this.image = ImageReader.readImage(src, pageContext);
        // A URL source is kept verbatim, while a file path is expanded to its full path, so that
        // write() with no destination can later write back to the same file.
        if (isUrl(src)) {
            this.source = src;
        } else {
            this.source = Utils.getFileFullPath(src, pageContext, true);
        }
        // For a URL the extension is taken from the path part only, so a query string such as ?v=2
        // does not become the format. A path photos/a.JPG gives jpeg through normalizeFormat.
        this.format = normalizeFormat(extensionOf(isUrl(src) ? pathOfUrl(src) : src));
    }

    // ---------------------------------------------------------------- accessors

    public BufferedImage getCurrentImage() {
        return image;
    }

    public void setCurrentImage(BufferedImage image) {
        // Going through replace disposes any cached Graphics2D, so later drawing targets the new
        // raster rather than the old one.
        replace(image);
    }

    /** The full path or URL the image was read from, or null. */
    public String getSource() {
        return source;
    }

    public int getWidth() {
        // Throws EmptyImageException through current() when no image is loaded.
        return current().getWidth();
    }

    public int getHeight() {
        return current().getHeight();
    }

    public void setRenderingHint(RenderingHints.Key key, Object value) {
        // Stored first so that a Graphics2D rebuilt after replace() also gets the hint. graphics()
        // applies the antialiasing flag after these hints, so an antialiasing hint set here is
        // overridden by that flag.
        hints.put(key, value);
        if (graphics != null) {
            graphics.setRenderingHint(key, value);
        }
    }

    public String toString() {
        if (image == null) {
            return "coldfusion.image.Image [empty]";
        }
        return "coldfusion.image.Image [width=" + image.getWidth() + ", height=" + image.getHeight()
                + (source != null ? ", source=" + source : "") + "]";
    }

    /** width, height, source and the color model of the image. */
    public Struct info() {
        // Raises EmptyImageException for an empty object rather than returning partial info.
        BufferedImage img = current();
        Struct info = new Struct();
        info.put("width", Integer.valueOf(img.getWidth()));
        info.put("height", Integer.valueOf(img.getHeight()));
        // An image built from bytes or from a BufferedImage reports an empty string as its source.
        info.put("source", source == null ? "" : source);
        ColorModel cm = img.getColorModel();
        Struct model = new Struct();
        model.put("colormodel_type", cm.getClass().getSimpleName());
        model.put("colorspace", colorSpaceName(cm.getColorSpace()));
        model.put("alpha_channel_support", Boolean.valueOf(cm.hasAlpha()));
        model.put("alpha_premultiplied", Boolean.valueOf(cm.isAlphaPremultiplied()));
        model.put("transparency", transparencyName(cm.getTransparency()));
        model.put("pixel_bits", Integer.valueOf(cm.getPixelSize()));
        model.put("num_components", Integer.valueOf(cm.getNumComponents()));
        model.put("num_color_components", Integer.valueOf(cm.getNumColorComponents()));
        // One entry per component, numbered from 1; an ARGB model gets bits_component_1 to
        // bits_component_4, each of them 8.
        for (int i = 0; i < cm.getNumComponents(); i++) {
            model.put("bits_component_" + (i + 1), Integer.valueOf(cm.getComponentSize(i)));
        }
        // Only palette images report map_size, the number of palette entries.
        if (cm instanceof IndexColorModel) {
            model.put("map_size", Integer.valueOf(((IndexColorModel) cm).getMapSize()));
        }
        info.put("colormodel", model);
        return info;
    }

    private static String colorSpaceName(ColorSpace cs) {
        // Maps the AWT color space family to a readable label; any unlisted family falls back to
        // its numeric type.
        switch (cs.getType()) {
        case ColorSpace.TYPE_RGB:
            return "Any of the family of RGB color spaces";
        case ColorSpace.TYPE_GRAY:
            return "Any of the family of GRAY color spaces";
        case ColorSpace.TYPE_CMYK:
            return "Any of the family of CMYK color spaces";
        case ColorSpace.TYPE_CMY:
            return "Any of the family of CMY color spaces";
        case ColorSpace.TYPE_YCbCr:
            return "Any of the family of YCbCr color spaces";
        default:
            return "Color space type " + cs.getType();
        }
    }

    private static String transparencyName(int t) {
        // Anything other than OPAQUE or BITMASK is reported as TRANSLUCENT.
        switch (t) {
        case java.awt.Transparency.OPAQUE:
            return "OPAQUE";
        case java.awt.Transparency.BITMASK:
            return "BITMASK";
        default:
            return "TRANSLUCENT";
        }
    }

    // ---------------------------------------------------------------- reading and writing

    /** The image encoded in a format (null: the format it was read in, else PNG). */
    public byte[] getImageBytes(String fmt) {
        // Format choice: a given name is normalized (jpg to jpeg, tif to tiff); otherwise the
        // format the image was read in is used, and PNG when that is unknown, as for a blank
        // canvas. JPEG output uses quality 0.75.
        String f = fmt == null || fmt.trim().length() == 0 ? (format != null ? format : "png") : normalizeFormat(fmt);
        try {
            // forFormat first adapts the raster to what the target writer accepts, for example by
            // flattening alpha onto white for JPEG.
            return encode(forFormat(current(), f), f, 0.75f);
        } catch (IOException e) {
            throw new ImageOperationException("encode", e.toString());
        }
    }

    /**
     * Writes the image to a file; its extension gives the format. A null destination writes the
     * image back to the file it was read from. JPEG quality runs from 0 to 1.
     */
    public void write(String destination, float quality, PageContext pageContext) {
        // Fails early with EmptyImageException, before any destination is worked out.
        BufferedImage img = current();
        String dest = destination;
        // Without a destination the image goes back to its source file; an image read from a URL
        // or from bytes has nowhere to write, so that case raises MissingDestinationException.
        if (dest == null) {
            if (source == null || isUrl(source)) {
                throw new MissingDestinationException();
            }
            dest = source;
        } else if (!new File(dest).isAbsolute()) {
            // A relative destination is resolved through Utils.getFileFullPath with the page
            // context; an absolute one is used as given.
            dest = Utils.getFileFullPath(dest, pageContext);
        }
        // Checked after the destination, so a missing destination is reported first; 0.9 passes
        // and 1.5 fails.
        if (quality < 0f || quality > 1f) {
            throw new InvalidImageArgumentException("quality", String.valueOf(quality));
        }
        // The destination's extension decides the format, lower-cased but not normalized, so both
        // jpg and jpeg reach the writer check. Only when there is no extension do the read format
        // or PNG apply.
        String ext = extensionOf(dest);
        String fmt = ext.length() > 0 ? ext.toLowerCase(Locale.ENGLISH) : (format != null ? format : "png");
        // Fails before any file is touched when ImageIO has no writer for the format.
        if (!ImageIO.getImageWritersByFormatName(fmt).hasNext()) {
            throw new ImageReader.UnsupportedImageFormatException(fmt);
        }
        BufferedImage out = forFormat(img, fmt);
        boolean jpeg = fmt.equals("jpg") || fmt.equals("jpeg");
        // The metadata-keeping path runs only when forFormat returned the raster unchanged and the
        // image came from a local JPEG file that still exists; otherwise the plain write below is
        // used.
        if (jpeg && out == img && hasJpegSource()) {
            // the source's JPEG metadata (EXIF and the like) is carried over where it still fits
            File target = new File(dest);
            File temp = null;
            try {
                // Canonical paths decide whether source and target are one file, so different
                // spellings of the same path count as equal; sameFile falls back to absolute paths
                // when canonicalization fails.
                if (sameFile(new File(source), target)) {
                    // the source is read while writing: write beside it, then replace it
                    temp = File.createTempFile("cfimg", "." + fmt, target.getAbsoluteFile().getParentFile());
                    ImageWriter.writeImage(this, fmt, temp.getPath(), quality);
                    Files.move(temp.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    temp = null;
                } else {
                    ImageWriter.writeImage(this, fmt, dest, quality);
                }
                // Returning here skips the plain write. An ImageException or IOException above
                // falls through to it instead, and the finally block deletes any leftover temp
                // file.
                return;
            } catch (ImageException e) {
                // fall through to a plain write
            } catch (IOException e) {
                // fall through to a plain write
            } finally {
                if (temp != null) {
                    temp.delete();
                }
            }
        }
        // The plain write hands over the adapted raster, without the source's metadata.
        ImageWriter.writeImage(out, fmt, dest, quality);
    }

    private boolean hasJpegSource() {
        // format must be the normalized jpeg. An image read from photo.jpg qualifies; one whose
        // bytes came from readBase64 has no source and never does.
        return source != null && !isUrl(source) && "jpeg".equals(format) && new File(source).isFile();
    }

    private static boolean sameFile(File a, File b) {
        // Compares the source and the destination for write().
        try {
            return a.getCanonicalFile().equals(b.getCanonicalFile());
        } catch (IOException e) {
            return a.getAbsoluteFile().equals(b.getAbsoluteFile());
        }
    }

    /** Reads an image from Base64 text, with or without a data: URL prefix. */
    public void readBase64(String data) {
        // Null or blank input is rejected before decoding.
        if (data == null || data.trim().length() == 0) {
            throw new InvalidBase64ImageException("The Base64 data is empty.");
        }
        String s = data.trim();
        // The prefix check ignores case. For data:image/png;base64,XXXX everything after the first
        // comma is kept, and a data URL with no comma is rejected.
        if (s.regionMatches(true, 0, "data:", 0, 5)) {
            int comma = s.indexOf(',');
            if (comma < 0) {
                throw new InvalidBase64ImageException("The data URL has no data.");
            }
            s = s.substring(comma + 1);
        }
        byte[] bytes;
        try {
            // The MIME decoder skips line breaks and other characters outside the Base64 alphabet,
            // so wrapped text decodes; other malformed input becomes InvalidBase64ImageException.
            bytes = Base64.getMimeDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new InvalidBase64ImageException(e.getMessage());
        }
        // The new raster replaces the old one only after decoding succeeds, so a bad string leaves
        // the image as it was.
        BufferedImage img = ImageReader.readImage(bytes);
        replace(img);
        this.sourceBytes = bytes;
        this.format = detectFormat(bytes);
        // The image no longer comes from its old file or URL, so the source and the cached
        // metadata are reset; later metadata reads use the decoded bytes.
        this.source = null;
        this.exifData = null;
        this.iptcData = null;
    }

    /**
     * Writes the image as Base64 text to a file; inHTMLFormat prefixes it with
     * "data:image/&lt;format&gt;;base64,".
     */
    public void writeBase64(String destination, String fmt, boolean inHTMLFormat) {
        // Unlike write(), a destination is required here, and it is used as given, without
        // resolving it against the page.
        if (destination == null || destination.trim().length() == 0) {
            throw new MissingDestinationException();
        }
        // Uses the same format choice as getImageBytes, checked up front so that an unsupported
        // format fails before encoding.
        String f = fmt == null || fmt.trim().length() == 0 ? (format != null ? format : "png") : normalizeFormat(fmt);
        if (!ImageIO.getImageWritersByFormatName(f).hasNext()) {
            throw new ImageReader.UnsupportedImageFormatException(f);
        }
        byte[] bytes = getImageBytes(f);
        StringBuffer sb = new StringBuffer();
        if (inHTMLFormat) {
            // jpg becomes image/jpeg in the prefix; other format names go in as they are, as in
            // data:image/png;base64,.
            sb.append("data:image/").append(f.equals("jpg") ? "jpeg" : f).append(";base64,");
        }
        sb.append(Base64.getEncoder().encodeToString(bytes));
        OutputStream os = null;
        try {
            os = new FileOutputStream(destination);
            // Base64 text is pure ASCII, so US-ASCII writes one byte per character.
            os.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
        } catch (IOException e) {
            throw new ImageWriter.ImageWritingException(e, e.getMessage());
        } finally {
            if (os != null) {
                // A failure while closing is ignored; by then the data was written, or the earlier
                // error is already being thrown.
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static byte[] encode(BufferedImage img, String fmt, float quality) throws IOException {
        // Encodes in memory with the first ImageIO writer for the format.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Iterator writers = ImageIO.getImageWritersByFormatName(fmt);
        if (!writers.hasNext()) {
            throw new ImageReader.UnsupportedImageFormatException(fmt);
        }
        javax.imageio.ImageWriter writer = (javax.imageio.ImageWriter) writers.next();
        ImageOutputStream ios = ImageIO.createImageOutputStream(bytes);
        try {
            writer.setOutput(ios);
            ImageWriteParam param = writer.getDefaultWriteParam();
            // Only JPEG gets an explicit compression quality; for other formats a null param lets
            // the writer use its defaults.
            if ((fmt.equals("jpeg") || fmt.equals("jpg")) && param.canWriteCompressed()) {
                param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                param.setCompressionQuality(quality);
            } else {
                param = null;
            }
            // No metadata or thumbnails are passed, so the encoded bytes carry only pixels.
            writer.write(null, new IIOImage(img, null, null), param);
            ios.flush();
        } finally {
            // The writer and the stream are released even when writing throws.
            writer.dispose();
            ios.close();
        }
        return bytes.toByteArray();
    }

    /** The image in a form the format's writer takes: no alpha for JPEG and BMP, 1 bit for WBMP. */
    private static BufferedImage forFormat(BufferedImage img, String fmt) {
        String f = fmt.toLowerCase(Locale.ENGLISH);
        // WBMP writers take only 1-bit images: any other raster is drawn onto a white 1-bit
        // canvas, and the AWT conversion decides which pixels turn black.
        if (f.equals("wbmp")) {
            if (img.getType() == BufferedImage.TYPE_BYTE_BINARY) {
                return img;
            }
            BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            Graphics2D g = out.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return out;
        }
        // JPEG and BMP get an opaque RGB raster: an image with alpha, or a CMYK one, is drawn onto
        // white, so a transparent pixel comes out white.
        boolean noAlpha = f.equals("jpg") || f.equals("jpeg") || f.equals("bmp");
        int space = img.getColorModel().getColorSpace().getType();
        if (noAlpha && (img.getColorModel().hasAlpha() || space == ColorSpace.TYPE_CMYK)) {
            BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.drawImage(img, 0, 0, null);
            g.dispose();
            return out;
        }
        // A custom-layout raster without alpha is still redrawn as plain RGB for BMP.
        if (f.equals("bmp") && img.getType() == BufferedImage.TYPE_CUSTOM) {
            return toType(img, BufferedImage.TYPE_INT_RGB);
        }
        // Returned unchanged in every other case; write() relies on this identity to choose the
        // metadata-keeping path.
        return img;
    }

    /**
     * Asks ImageIO which reader recognizes the bytes; unrecognized data or an I/O error gives
     * null, which leaves the format unknown.
     */
    private static String detectFormat(byte[] bytes) {
        try {
            ImageInputStream iis = ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(bytes));
            try {
                Iterator readers = ImageIO.getImageReaders(iis);
                if (readers.hasNext()) {
                    javax.imageio.ImageReader r = (javax.imageio.ImageReader) readers.next();
                    return normalizeFormat(r.getFormatName());
                }
            } finally {
                iis.close();
            }
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * Trims and lower-cases a format name and folds jpg to jpeg and tif to tiff, so comparisons
     * elsewhere see one spelling; an empty name becomes null.
     */
    private static String normalizeFormat(String f) {
        if (f == null) {
            return null;
        }
        String s = f.trim().toLowerCase(Locale.ENGLISH);
        if (s.equals("jpg")) {
            return "jpeg";
        }
        if (s.equals("tif")) {
            return "tiff";
        }
        return s.length() == 0 ? null : s;
    }

    private static boolean isUrl(String s) {
        // Only http and https count as URLs, in any case; everything else is treated as a file
        // path.
        String l = s.toLowerCase(Locale.ENGLISH);
        return l.startsWith("http://") || l.startsWith("https://");
    }

    private static String pathOfUrl(String s) {
        // A malformed URL is returned whole, so extensionOf then works on the full text.
        try {
            return new URL(s).getPath();
        } catch (IOException e) {
            return s;
        }
    }

    private static String extensionOf(String path) {
        if (path == null) {
            return "";
        }
        // A dot counts only after the last slash or backslash, so a/b.png gives png while
        // dir.v2/file gives an empty string.
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        return dot > slash ? path.substring(dot + 1) : "";
    }

    // ---------------------------------------------------------------- metadata

    public Struct getExifMetadata(PageContext pageContext) {
        // Read once per image and cached; null is passed to ImageMetadata.readExif when the image
        // has neither bytes nor a source.
        if (exifData == null) {
            exifData = ImageMetadata.readExif(encodedSource());
        }
        return exifData;
    }

    public Struct getIptcMetadata(PageContext pageContext) {
        // Cached the same way as the EXIF struct, through ImageMetadata.readIptc.
        if (iptcData == null) {
            iptcData = ImageMetadata.readIptc(encodedSource());
        }
        return iptcData;
    }

    public String getExifTag(String tagName, PageContext pageContext) {
        return tagValue(getExifMetadata(pageContext), tagName);
    }

    public String getIptcTag(String tagName, PageContext pageContext) {
        return tagValue(getIptcMetadata(pageContext), tagName);
    }

    private static String tagValue(Struct data, String tagName) {
        // A null tag name is reported with an empty tag. Names are trimmed before the lookup, and
        // a tag absent from the struct raises MetadataTagNotFoundException.
        if (tagName == null) {
            throw new MetadataTagNotFoundException("");
        }
        Object v = data.get(tagName.trim());
        if (v == null) {
            throw new MetadataTagNotFoundException(tagName);
        }
        return v.toString();
    }

    private byte[] encodedSource() {
        // Bytes from construction or readBase64 take priority; otherwise the file or URL is read
        // once and kept in sourceBytes for later metadata calls.
        if (sourceBytes != null) {
            return sourceBytes;
        }
        if (source == null) {
            return null;
        }
        try {
            if (isUrl(source)) {
                // A URL source is downloaded again here, because readFrom kept only the decoded
                // raster and not the bytes.
                InputStream in = new URL(source).openStream();
                try {
                    sourceBytes = ImageMetadata.toBytes(in);
                } finally {
                    in.close();
                }
            } else {
                sourceBytes = Files.readAllBytes(new File(source).toPath());
            }
            return sourceBytes;
        } catch (IOException e) {
            // I/O failures surface as ImageReadingException carrying the exception text.
            throw new ImageReader.ImageReadingException(e.toString());
        }
    }

    // ---------------------------------------------------------------- drawing state

    public void setColor(String c) {
        // Each color setter parses first, so an invalid color throws before any state changes; a
        // live Graphics2D gets the new value at once, and a later one gets it from graphics().
        color = parseColor(c);
        if (graphics != null) {
            graphics.setColor(color);
        }
    }

    public void setBackground(String c) {
        background = parseColor(c);
        if (graphics != null) {
            graphics.setBackground(background);
        }
    }

    public void setXorMode(String c) {
        xorColor = parseColor(c);
        if (graphics != null) {
            graphics.setXORMode(xorColor);
        }
    }

    /** Transparency of later drawing, in percent: 0 is opaque, 100 invisible. */
    public void setTranparency(double percentage) {
        // A percentage outside 0 to 100 is rejected. 40 gives alpha 0.6, so later shapes cover 60
        // percent of what lies beneath.
        if (percentage < 0 || percentage > 100) {
            throw new InvalidImageArgumentException("percent", String.valueOf(percentage));
        }
        alpha = (float) (1.0 - percentage / 100.0);
        if (graphics != null) {
            graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        }
    }

    public void setAntiAliasing(String value) {
        // Accepts on, yes or true and off, no or false, in any case; null counts as blank and is
        // rejected.
        String v = value == null ? "" : value.trim().toLowerCase(Locale.ENGLISH);
        if (v.equals("on") || v.equals("yes") || v.equals("true")) {
            antiAliasing = true;
        } else if (v.equals("off") || v.equals("no") || v.equals("false")) {
            antiAliasing = false;
        } else {
            throw new InvalidImageArgumentException("antialias", value);
        }
        if (graphics != null) {
            applyAntiAliasing(graphics);
        }
    }

    /**
     * The stroke of later lines. Keys: width, endcaps (butt, round, square), lineJoins (round,
     * miter, bevel), miterLimit, dashArray (an array of lengths) and dash_phase. Null restores
     * the 1-pixel default.
     */
    public void setDrawingStroke(Struct attr) {
        // An empty struct resets the stroke to the default, just as null does.
        if (attr == null || attr.isEmpty()) {
            stroke = new BasicStroke(1f);
        } else {
            // Missing keys keep the defaults used here: width 1, square caps, miter joins, miter
            // limit 10 and no dash.
            float width = attr.get("width") != null ? Cast._float(attr.get("width")) : 1f;
            if (width < 0) {
                throw new InvalidImageArgumentException("width", String.valueOf(width));
            }
            int cap = BasicStroke.CAP_SQUARE;
            Object o = attr.get("endcaps");
            if (o != null) {
                String s = Cast._String(o).trim().toLowerCase(Locale.ENGLISH);
                if (s.equals("butt")) {
                    cap = BasicStroke.CAP_BUTT;
                } else if (s.equals("round")) {
                    cap = BasicStroke.CAP_ROUND;
                } else if (s.equals("square")) {
                    cap = BasicStroke.CAP_SQUARE;
                } else {
                    throw new InvalidImageArgumentException("endcaps", s);
                }
            }
            int join = BasicStroke.JOIN_MITER;
            o = attr.get("linejoins");
            if (o != null) {
                String s = Cast._String(o).trim().toLowerCase(Locale.ENGLISH);
                if (s.equals("round")) {
                    join = BasicStroke.JOIN_ROUND;
                } else if (s.equals("miter")) {
                    join = BasicStroke.JOIN_MITER;
                } else if (s.equals("bevel")) {
                    join = BasicStroke.JOIN_BEVEL;
                } else {
                    throw new InvalidImageArgumentException("linejoins", s);
                }
            }
            // BasicStroke requires a miter limit of at least 1, so a smaller value is reported
            // here as an argument error.
            float miter = attr.get("miterlimit") != null ? Cast._float(attr.get("miterlimit")) : 10f;
            if (miter < 1f) {
                throw new InvalidImageArgumentException("miterlimit", String.valueOf(miter));
            }
            float[] dash = null;
            o = attr.get("dasharray");
            if (o != null) {
                // dasharray may be a list or a comma string such as "4,2", which gives dashes 4
                // long with gaps 2 long; other value types are ignored.
                List list = o instanceof List ? (List) o : null;
                if (list == null && o instanceof String) {
                    list = java.util.Arrays.asList(((String) o).split(","));
                }
                if (list != null && !list.isEmpty()) {
                    dash = new float[list.size()];
                    boolean nonZero = false;
                    for (int i = 0; i < dash.length; i++) {
                        dash[i] = Cast._float(list.get(i));
                        if (dash[i] < 0) {
                            throw new InvalidImageArgumentException("dasharray", String.valueOf(dash[i]));
                        }
                        nonZero |= dash[i] > 0;
                    }
                    // An all-zero dash array is dropped, which gives a solid line, because
                    // BasicStroke rejects a dash array whose lengths are all zero.
                    if (!nonZero) {
                        dash = null;
                    }
                }
            }
            float phase = attr.get("dash_phase") != null ? Cast._float(attr.get("dash_phase")) : 0f;
            // dash_phase offsets the point in the dash pattern where each line starts.
            stroke = new BasicStroke(width, cap, join, miter, dash, phase);
        }
        if (graphics != null) {
            graphics.setStroke(stroke);
        }
    }

    public void translateAxis(int x, int y) {
        // Axis changes compose with earlier ones, and applyAxis then copies the result into any
        // live Graphics2D.
        axis.translate(x, y);
        applyAxis();
    }

    public void rotateAxis(double angle) {
        // Angles arrive in degrees, so 90 becomes pi/2 radians; a positive angle turns clockwise
        // because y points down in image coordinates.
        axis.rotate(Math.toRadians(angle));
        applyAxis();
    }

    public void rotateAxis(int x, int y, double angle) {
        // Rotates about (x, y) rather than about the current origin.
        axis.rotate(Math.toRadians(angle), x, y);
        applyAxis();
    }

    public void shearAxis(double shx, double shy) {
        axis.shear(shx, shy);
        applyAxis();
    }

    private void applyAxis() {
        if (graphics != null) {
            // Replaces the live transform with the whole accumulated axis rather than composing
            // onto it.
            graphics.setTransform(axis);
        }
    }

    private void applyAntiAliasing(Graphics2D g) {
        // Shape antialiasing and text antialiasing are set together from the single flag.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                antiAliasing ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                antiAliasing ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
    }

    private BufferedImage current() {
        // The single gate for an empty object: operations that reach the raster through current()
        // raise EmptyImageException instead of a NullPointerException.
        if (image == null) {
            throw new EmptyImageException();
        }
        return image;
    }

    private void replace(BufferedImage img) {
        // Disposing the old context makes the next graphics() call build one for the new raster
        // with the current drawing state.
        if (graphics != null) {
            graphics.dispose();
            graphics = null;
        }
        image = img;
    }

    /** The graphics of the image with the drawing state applied. */
    private Graphics2D graphics() {
        BufferedImage img = current();
        if (graphics == null) {
            int type = img.getType();
            // Palette, 1-bit, custom and 16-bit gray rasters are swapped for a workType copy
            // before the first drawing. This assigns image directly; no context exists yet, so
            // nothing needs disposing.
            if (type == BufferedImage.TYPE_BYTE_INDEXED || type == BufferedImage.TYPE_BYTE_BINARY
                    || type == BufferedImage.TYPE_CUSTOM || type == BufferedImage.TYPE_USHORT_GRAY) {
                // palette and odd layouts draw poorly: draw on a plain RGB(A) copy
                image = toType(img, workType(img));
            }
            Graphics2D g = image.createGraphics();
            // Order matters: stored hints come first, then the antialiasing flag overrides any
            // antialiasing hints, then color, stroke, composite, XOR mode and transform.
            for (Map.Entry<RenderingHints.Key, Object> e : hints.entrySet()) {
                g.setRenderingHint(e.getKey(), e.getValue());
            }
            applyAntiAliasing(g);
            g.setColor(color);
            if (background != null) {
                g.setBackground(background);
            }
            g.setStroke(stroke);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
            // Applied after the composite, so that setComposite does not replace the XOR mode.
            if (xorColor != null) {
                g.setXORMode(xorColor);
            }
            g.setTransform(axis);
            graphics = g;
        }
        return graphics;
    }

    // ---------------------------------------------------------------- drawing

    /** Fills a rectangle with the background color (transparent or black when none was set). */
    public void clearRect(int x, int y, int width, int height) {
        // Goes through graphics(), so the axis transform still places the rectangle. Paint mode
        // and the Src composite make the fill replace pixels instead of blending; on an ARGB image
        // with no background the area becomes fully transparent.
        Graphics2D g = graphics();
        java.awt.Composite comp = g.getComposite();
        Color c = g.getColor();
        g.setPaintMode();
        g.setComposite(AlphaComposite.Src);
        Color fill = background;
        if (fill == null) {
            fill = image.getColorModel().hasAlpha() ? new Color(0, 0, 0, 0) : Color.BLACK;
        }
        g.setColor(fill);
        g.fillRect(x, y, width, height);
        // Color, composite and XOR mode are restored, so later drawing is unaffected.
        g.setColor(c);
        g.setComposite(comp);
        if (xorColor != null) {
            g.setXORMode(xorColor);
        }
    }

    public void drawString(String str, int x, int y, Struct attr) {
        // Null or empty text draws nothing and does not create the graphics context.
        if (str == null || str.length() == 0) {
            return;
        }
        Graphics2D g = graphics();
        Font font = g.getFont();
        boolean underline = false;
        boolean strike = false;
        // With no attributes the context's current font is used. With any attributes, missing ones
        // default to the current font's name, size 10 and plain style.
        if (attr != null) {
            String name = attr.get("font") != null ? Cast._String(attr.get("font")) : font.getName();
            float size = attr.get("size") != null ? Cast._float(attr.get("size")) : 10f;
            if (size <= 0) {
                throw new InvalidImageArgumentException("size", String.valueOf(size));
            }
            int style = Font.PLAIN;
            if (attr.get("style") != null) {
                String s = Cast._String(attr.get("style")).trim().toLowerCase(Locale.ENGLISH);
                if (s.equals("bold")) {
                    style = Font.BOLD;
                } else if (s.equals("italic")) {
                    style = Font.ITALIC;
                } else if (s.equals("bolditalic")) {
                    style = Font.BOLD | Font.ITALIC;
                } else if (!s.equals("plain") && s.length() > 0) {
                    throw new InvalidImageArgumentException("style", s);
                }
            }
            // The font is built at size 1 and then derived to a float size, so a fractional size
            // such as 12.5 keeps its value.
            font = new Font(name, style, 1).deriveFont(size);
            underline = attr.get("underline") != null && Cast._boolean(attr.get("underline"));
            strike = attr.get("strikethrough") != null && Cast._boolean(attr.get("strikethrough"));
        }
        // An AttributedString carries underline and strikethrough along with the font.
        AttributedString text = new AttributedString(str);
        text.addAttribute(TextAttribute.FONT, font);
        if (underline) {
            text.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        }
        if (strike) {
            text.addAttribute(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
        }
        // (x, y) is the start of the text's baseline, in axis coordinates.
        g.drawString(text.getIterator(), x, y);
    }

    /**
     * Like the other shape methods, this draws with the current color, stroke, transparency, XOR
     * mode and axis.
     */
    public void drawRect(int x, int y, int width, int height, boolean filled) {
        if (filled) {
            graphics().fillRect(x, y, width, height);
        } else {
            graphics().drawRect(x, y, width, height);
        }
    }

    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight, boolean filled) {
        if (filled) {
            graphics().fillRoundRect(x, y, width, height, arcWidth, arcHeight);
        } else {
            graphics().drawRoundRect(x, y, width, height, arcWidth, arcHeight);
        }
    }

    public void draw3DRect(int x, int y, int width, int height, boolean raised, boolean filled) {
        if (filled) {
            graphics().fill3DRect(x, y, width, height, raised);
        } else {
            graphics().draw3DRect(x, y, width, height, raised);
        }
    }

    public void drawOval(int x, int y, int width, int height, boolean filled) {
        if (filled) {
            graphics().fillOval(x, y, width, height);
        } else {
            graphics().drawOval(x, y, width, height);
        }
    }

    public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle, boolean filled) {
        if (filled) {
            graphics().fillArc(x, y, width, height, startAngle, arcAngle);
        } else {
            graphics().drawArc(x, y, width, height, startAngle, arcAngle);
        }
    }

    public void drawPoint(int x, int y) {
        // A zero-length line marks one point with the current stroke, so a wide stroke gives a
        // larger dot.
        graphics().drawLine(x, y, x, y);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics().drawLine(x1, y1, x2, y2);
    }

    /** A polyline through the points; a closed polygon when isPolygon, filled when isFilled. */
    public void drawLines(int[] x, int[] y, boolean isPolygon, boolean isFilled) {
        // Mismatched arrays are rejected; equal lengths give one point per index.
        if (x.length != y.length) {
            throw new InvalidImageArgumentException("coordinates", x.length + " x values, " + y.length + " y values");
        }
        Graphics2D g = graphics();
        // isFilled wins over isPolygon, and a filled shape is always closed.
        if (isFilled) {
            g.fillPolygon(x, y, x.length);
        } else if (isPolygon) {
            g.drawPolygon(x, y, x.length);
        } else {
            g.drawPolyline(x, y, x.length);
        }
    }

    public void drawQuadraticCurve(double x1, double y1, double ctrlx, double ctrly, double x2, double y2) {
        graphics().draw(new QuadCurve2D.Double(x1, y1, ctrlx, ctrly, x2, y2));
    }

    public void drawCubicCurve(double x1, double y1, double ctrlx1, double ctrly1, double ctrlx2, double ctrly2,
            double x2, double y2) {
        graphics().draw(new CubicCurve2D.Double(x1, y1, ctrlx1, ctrly1, ctrlx2, ctrly2, x2, y2));
    }

    /** Draws another image over this one with its top left corner at (x, y). */
    public void paste(Image other, int x, int y) {
        // other must hold an image. It is drawn through this image's context, so transparency, XOR
        // mode and the axis transform apply to it.
        BufferedImage src = other.current();
        graphics().drawImage(src, x, y, null);
    }

    /** Draws another image over this one at its top left corner. */
    public void overlay(Image other) {
        paste(other, 0, 0);
    }

    // ---------------------------------------------------------------- regions

    public Image copyArea(int x, int y, int width, int height) {
        checkRegion(x, y, width, height);
        // getSubimage shares the source raster, so copyOf detaches the area before it becomes a
        // new Image.
        Image copy = new Image(copyOf(image.getSubimage(x, y, width, height)));
        // The copy keeps the format for encoding but has no source, so write() on it needs a
        // destination.
        copy.format = format;
        return copy;
    }

    /** Copies the area to (destX, destY) in this image; returns a copy of the area. */
    public Image copyArea(int x, int y, int width, int height, int destX, int destY) {
        // The area is copied first, so an overlapping destination receives the original pixels
        // rather than ones already moved.
        Image copy = copyArea(x, y, width, height);
        // A separate context with the Src composite pastes the area exactly and ignores this
        // image's drawing state. The cached context stays in use because the raster is not
        // replaced.
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(copy.image, destX, destY, null);
        g.dispose();
        return copy;
    }

    public void crop(int x, int y, int width, int height) {
        checkRegion(x, y, width, height);
        // copyOf detaches the subimage, so the result no longer shares the original raster.
        replace(copyOf(image.getSubimage(x, y, width, height)));
    }

    private void checkRegion(int x, int y, int width, int height) {
        BufferedImage img = current();
        // The region must lie wholly inside the image and have a positive size. On a 100x80 image,
        // x=90 with width 20 fails because 110 exceeds 100.
        if (width <= 0 || height <= 0 || x < 0 || y < 0 || x + width > img.getWidth() || y + height > img.getHeight()) {
            throw new ImageRegionException(x, y, width, height, img.getWidth(), img.getHeight());
        }
    }

    // ---------------------------------------------------------------- pixel operations

    /** The negative of the image; alpha is kept. */
    public void invert() {
        BufferedImage img = current();
        int w = img.getWidth(), h = img.getHeight();
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        for (int i = 0; i < px.length; i++) {
            // Keeps the alpha byte and flips the 24 color bits, so 0x80FF8000 becomes 0x80007FFF.
            px[i] = (px[i] & 0xFF000000) | (~px[i] & 0x00FFFFFF);
        }
        BufferedImage out = new BufferedImage(w, h, workType(img));
        out.setRGB(0, 0, w, h, px, 0, w);
        replace(out);
    }

    public void grayscale() {
        BufferedImage img = current();
        int w = img.getWidth(), h = img.getHeight();
        BufferedImage out;
        // Images with alpha are converted by hand to keep their transparency, with luminance 0.299
        // R + 0.587 G + 0.114 B; pure red 255,0,0 becomes 76 in all three channels. Opaque images
        // are drawn into an 8-bit gray raster instead.
        if (img.getColorModel().hasAlpha()) {
            int[] px = img.getRGB(0, 0, w, h, null, 0, w);
            for (int i = 0; i < px.length; i++) {
                int p = px[i];
                int l = (int) Math.round(0.299 * ((p >> 16) & 0xFF) + 0.587 * ((p >> 8) & 0xFF) + 0.114 * (p & 0xFF));
                px[i] = (p & 0xFF000000) | (l << 16) | (l << 8) | l;
            }
            out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            out.setRGB(0, 0, w, h, px, 0, w);
        } else {
            out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = out.createGraphics();
            g.drawImage(img, 0, 0, null);
            g.dispose();
        }
        replace(out);
    }

    /** A Gaussian blur of the given radius in pixels. */
    public void blur(int radius) {
        // A radius below 1 is rejected; gaussian derives sigma from the radius.
        if (radius < 1) {
            throw new InvalidImageArgumentException("blurRadius", String.valueOf(radius));
        }
        replace(gaussian(current(), radius));
    }

    /** Unsharp masking: a positive gain sharpens, a negative one blurs (-1 to 2). */
    public void sharpen(float gain) {
        if (gain < -1f || gain > 2f) {
            throw new InvalidImageArgumentException("gain", String.valueOf(gain));
        }
        // A gain of zero leaves the image as it is and skips the blur.
        if (gain == 0f) {
            return;
        }
        BufferedImage img = current();
        int w = img.getWidth(), h = img.getHeight();
        int[] src = img.getRGB(0, 0, w, h, null, 0, w);
        // The image minus its radius 1 blur is the detail, added back scaled by gain. A red of 100
        // whose blurred value is 80 becomes 110 with gain 0.5 and 90 with gain -0.5.
        int[] soft = gaussian(img, 1).getRGB(0, 0, w, h, null, 0, w);
        int[] px = new int[src.length];
        for (int i = 0; i < src.length; i++) {
            int a = src[i], b = soft[i];
            int r = clamp(((a >> 16) & 0xFF) + gain * (((a >> 16) & 0xFF) - ((b >> 16) & 0xFF)));
            int gr = clamp(((a >> 8) & 0xFF) + gain * (((a >> 8) & 0xFF) - ((b >> 8) & 0xFF)));
            int bl = clamp((a & 0xFF) + gain * ((a & 0xFF) - (b & 0xFF)));
            // The source alpha is kept; only the color channels are sharpened.
            px[i] = (a & 0xFF000000) | (r << 16) | (gr << 8) | bl;
        }
        BufferedImage out = new BufferedImage(w, h, workType(img));
        out.setRGB(0, 0, w, h, px, 0, w);
        replace(out);
    }

    private static int clamp(float v) {
        // Clamps to 0 to 255 and rounds half up: -3 gives 0, 300 gives 255 and 12.5 gives 13.
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    /** Separable Gaussian blur over premultiplied ARGB, edges extended. */
    private static BufferedImage gaussian(BufferedImage img, int radius) {
        int w = img.getWidth(), h = img.getHeight();
        // sigma is half the radius, and at least 0.5. With radius 2, sigma is 1 and the weights
        // exp(-i*i/2) for i = -2..2 are about 0.135, 0.607, 1, 0.607 and 0.135; dividing by their
        // sum, 2.484, makes them add up to 1.
        double sigma = Math.max(radius / 2.0, 0.5);
        float[] k = new float[2 * radius + 1];
        float sum = 0;
        for (int i = -radius; i <= radius; i++) {
            k[i + radius] = (float) Math.exp(-(i * i) / (2 * sigma * sigma));
            sum += k[i + radius];
        }
        for (int i = 0; i < k.length; i++) {
            k[i] /= sum;
        }
        int[] px = img.getRGB(0, 0, w, h, null, 0, w);
        int n = px.length;
        float[] a = new float[n], r = new float[n], g = new float[n], b = new float[n];
        // Colors are premultiplied by alpha before blurring, so fully transparent pixels, whose
        // color can be anything, add nothing; red 200 at alpha 128 enters as about 100.4.
        for (int i = 0; i < n; i++) {
            int p = px[i];
            float al = ((p >>> 24) & 0xFF) / 255f;
            a[i] = al * 255f;
            r[i] = ((p >> 16) & 0xFF) * al;
            g[i] = ((p >> 8) & 0xFF) * al;
            b[i] = (p & 0xFF) * al;
        }
        float[][] ch = { a, r, g, b };
        float[] tmp = new float[n];
        // Each channel is blurred in two one-dimensional passes, rows into tmp and then columns
        // back into the channel, which gives the same result as the full 2D kernel at far less
        // cost.
        for (int c = 0; c < 4; c++) {
            float[] d = ch[c];
            for (int y = 0; y < h; y++) {
                int row = y * w;
                for (int x = 0; x < w; x++) {
                    float s = 0;
                    for (int i = -radius; i <= radius; i++) {
                        // Indexes past an edge are clamped, so x = -2 reads column 0 and the edge
                        // pixel repeats.
                        int xx = x + i < 0 ? 0 : x + i >= w ? w - 1 : x + i;
                        s += k[i + radius] * d[row + xx];
                    }
                    tmp[row + x] = s;
                }
            }
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float s = 0;
                    for (int i = -radius; i <= radius; i++) {
                        int yy = y + i < 0 ? 0 : y + i >= h ? h - 1 : y + i;
                        s += k[i + radius] * tmp[yy * w + x];
                    }
                    d[y * w + x] = s;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            float al = a[i];
            int ai = clamp(al);
            // A pixel whose blurred alpha rounds to 0 becomes fully transparent black, which
            // avoids dividing by zero when unpremultiplying.
            if (ai == 0) {
                px[i] = 0;
                continue;
            }
            // Dividing by alpha/255 undoes the premultiplication, so 100.4 at alpha 128 returns to
            // about 200.
            float f = 255f / al;
            px[i] = (ai << 24) | (clamp(r[i] * f) << 16) | (clamp(g[i] * f) << 8) | clamp(b[i] * f);
        }
        // The result keeps alpha when the source had it; otherwise setRGB drops the alpha byte.
        BufferedImage out = new BufferedImage(w, h, workType(img));
        out.setRGB(0, 0, w, h, px, 0, w);
        return out;
    }

    /** The image converted to RGB when it is CMYK; otherwise null. The image is not changed. */
    public BufferedImage convertCMYKToRGB() {
        // Returns null for an empty object as well as for a non-CMYK image; the stored raster is
        // unchanged in both cases.
        if (image == null) {
            return null;
        }
        ColorSpace cs = image.getColorModel().getColorSpace();
        if (cs.getType() != ColorSpace.TYPE_CMYK) {
            return null;
        }
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        // ColorConvertOp with no hints converts from the source's color space to the destination's
        // RGB.
        new ColorConvertOp(null).filter(image, out);
        return out;
    }

    // ---------------------------------------------------------------- geometry

    /**
     * Resizes the image. A width or height may be a number of pixels, a percentage ("50%") or
     * empty, which keeps the aspect ratio from the other.
     */
    public void resize(String width, String height, String interpolation) {
        resize(width, height, interpolation, 1.0);
    }

    /** As resize; a blurFactor above 1 softens the result, below 1 sharpens it (0 to 10). */
    public void resize(String width, String height, String interpolation, double blurFactor) {
        BufferedImage img = current();
        // blurFactor is checked first. Both dimensions missing is an error, reported against
        // width.
        checkBlurFactor(blurFactor);
        int w0 = img.getWidth(), h0 = img.getHeight();
        boolean noW = isBlank(width), noH = isBlank(height);
        if (noW && noH) {
            throw new InvalidImageDimensionException("width", "");
        }
        // -1 marks a missing side, which is then derived from the other to keep the aspect ratio;
        // 400x300 with width 50% and no height gives 200x150.
        double w = noW ? -1 : dimension("width", width, w0);
        double h = noH ? -1 : dimension("height", height, h0);
        if (noW) {
            w = w0 * h / h0;
        } else if (noH) {
            h = h0 * w / w0;
        }
        // Rounded to whole pixels and never below 1, so a tiny percentage still yields a 1-pixel
        // image.
        int nw = Math.max(1, (int) Math.round(w));
        int nh = Math.max(1, (int) Math.round(h));
        BufferedImage out = scale(img, nw, nh, interpolation);
        replace(applyBlurFactor(out, blurFactor));
    }

    public void scaleToFit(String fitWidth, String fitHeight, String interpolation) {
        scaleToFit(fitWidth, fitHeight, interpolation, 1.0);
    }

    /** Scales the image, keeping its aspect ratio, to the largest size within the box. */
    public void scaleToFit(String fitWidth, String fitHeight, String interpolation, double blurFactor) {
        BufferedImage img = current();
        checkBlurFactor(blurFactor);
        int w0 = img.getWidth(), h0 = img.getHeight();
        boolean noW = isBlank(fitWidth), noH = isBlank(fitHeight);
        if (noW && noH) {
            throw new InvalidImageDimensionException("width", "");
        }
        // Each given side yields a scale factor, and the smaller one wins; a missing side sets no
        // limit. 400x300 into a 200x200 box gives factors 0.5 and 0.667, so 200x150. The box can
        // also enlarge: 100x50 into 400x400 gives 400x200.
        double sw = noW ? Double.MAX_VALUE : dimension("width", fitWidth, w0) / w0;
        double sh = noH ? Double.MAX_VALUE : dimension("height", fitHeight, h0) / h0;
        double s = Math.min(sw, sh);
        int nw = Math.max(1, (int) Math.round(w0 * s));
        int nh = Math.max(1, (int) Math.round(h0 * s));
        // When the image already has the fitting size, only the blur factor is applied and no
        // resample is done.
        if (nw == w0 && nh == h0) {
            replace(applyBlurFactor(img, blurFactor));
            return;
        }
        replace(applyBlurFactor(scale(img, nw, nh, interpolation), blurFactor));
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static double dimension(String name, String value, int original) {
        String v = value.trim();
        double d;
        try {
            // A trailing % scales the original side, so "25%" of 800 gives 200. Otherwise the
            // value is a pixel count, which may be fractional until it is rounded.
            if (v.endsWith("%")) {
                d = Double.parseDouble(v.substring(0, v.length() - 1).trim()) * original / 100.0;
            } else {
                d = Double.parseDouble(v);
            }
        } catch (NumberFormatException e) {
            throw new InvalidImageDimensionException(name, value);
        }
        // Written as !(d > 0) so that NaN is rejected along with zero and negatives; values beyond
        // the int range are rejected too.
        if (!(d > 0) || d > Integer.MAX_VALUE) {
            throw new InvalidImageDimensionException(name, value);
        }
        return d;
    }

    private static void checkBlurFactor(double blurFactor) {
        // blurFactor runs from 0 to 10, and 1 means no change.
        if (blurFactor < 0 || blurFactor > 10) {
            throw new InvalidImageArgumentException("blurFactor", String.valueOf(blurFactor));
        }
    }

    private static BufferedImage applyBlurFactor(BufferedImage img, double blurFactor) {
        // Above 1, the blur radius is blurFactor - 1, rounded: 2.6 gives radius 2, while 1.4
        // rounds to 0 and leaves the image untouched.
        if (blurFactor > 1.0) {
            int radius = (int) Math.round(blurFactor - 1.0);
            return radius < 1 ? img : gaussian(img, radius);
        }
        // Below 1, the image is sharpened with gain 1 - blurFactor (0.4 gives 0.6), through a
        // throwaway Image, so the sharpen code is reused without touching this object's state.
        if (blurFactor < 1.0) {
            Image tmp = new Image(img);
            tmp.sharpen((float) (1.0 - blurFactor));
            return tmp.image;
        }
        return img;
    }

    private static BufferedImage scale(BufferedImage img, int w, int h, String interpolation) {
        // An unknown interpolation name throws InvalidInterpolationException here, before any
        // work.
        String key = interpolationKey(interpolation);
        Object hint = interpolationHint(key);
        BufferedImage cur = img;
        int type = workType(img);
        // The three quality settings reduce by repeated bilinear halving before the final draw;
        // 1000x800 to 100x80 passes through 500x400, 250x200 and 125x100, then draws 100x80 with
        // bicubic.
        boolean progressive = key.equals("highestquality") || key.equals("highquality") || key.equals("mediumquality");
        if (progressive) {
            // halve in steps so that every source pixel contributes to a strong reduction
            int cw = cur.getWidth(), ch = cur.getHeight();
            // The loop continues while either side can still be halved without passing the target.
            // Each step is clamped to the target, and reaching it exactly returns at once, so
            // 200x160 to 100x80 is a single bilinear halving.
            while (cw / 2 >= w || ch / 2 >= h) {
                cw = Math.max(w, cw / 2);
                ch = Math.max(h, ch / 2);
                cur = draw(cur, cw, ch, RenderingHints.VALUE_INTERPOLATION_BILINEAR, type);
                if (cw == w && ch == h) {
                    return cur;
                }
            }
        }
        // Other settings, and the last step of the quality ones, are a single draw with the
        // requested hint.
        return draw(cur, w, h, hint, type);
    }

    private static BufferedImage draw(BufferedImage src, int w, int h, Object hint, int type) {
        BufferedImage out = new BufferedImage(w, h, type);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        // The Src composite copies alpha as it is rather than blending onto the zeroed raster.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static String interpolationKey(String interpolation) {
        // Null or blank interpolation means bilinear.
        if (interpolation == null || interpolation.trim().length() == 0) {
            return "bilinear";
        }
        return interpolation.trim().toLowerCase(Locale.ENGLISH);
    }

    private static Object interpolationHint(String key) {
        if (key.equals("nearest") || key.equals("highestperformance")) {
            return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
        }
        if (key.equals("bilinear") || key.equals("highperformance") || key.equals("mediumperformance")) {
            return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
        }
        // The quality names and the named filters all map to AWT's bicubic hint. Only the three
        // quality names also get the progressive halving in scale; the named filters do not.
        if (key.equals("bicubic") || key.equals("highestquality") || key.equals("highquality")
                || key.equals("mediumquality") || key.equals("bessel") || key.equals("blackman")
                || key.equals("hamming") || key.equals("hanning") || key.equals("hermite")
                || key.equals("lanczos") || key.equals("mitchell") || key.equals("quadratic")) {
            return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
        }
        throw new InvalidInterpolationException(key);
    }

    /**
     * Rotates the image by angle degrees (clockwise) about (x, y). The canvas grows to hold the
     * whole rotated image; uncovered corners are the background color (transparent or black).
     */
    public void rotate(float x, float y, float angle, String interpolation) {
        // transformToBounds shifts the rotated bounds back to the origin, so the whole rotated
        // image fits the new canvas wherever the pivot lies.
        AffineTransform at = AffineTransform.getRotateInstance(Math.toRadians(angle), x, y);
        transformToBounds(at, interpolation);
    }

    /** Shears the image; direction is horizontal (the default) or vertical. */
    public void shear(float shear, String direction, String interpolation) {
        String d = direction == null || direction.trim().length() == 0 ? "horizontal"
                : direction.trim().toLowerCase(Locale.ENGLISH);
        AffineTransform at;
        if (d.equals("horizontal")) {
            // Horizontal shear moves each point sideways by shear times its y, so shear 0.5 on a
            // 100x40 image slants it into a 120x40 canvas.
            at = AffineTransform.getShearInstance(shear, 0);
        } else if (d.equals("vertical")) {
            at = AffineTransform.getShearInstance(0, shear);
        } else {
            // Only horizontal and vertical are accepted, in any case.
            throw new InvalidImageArgumentException("direction", direction);
        }
        transformToBounds(at, interpolation);
    }

    /** Moves the image content by (xTrans, yTrans) within its canvas. */
    public void translate(int xTrans, int yTrans, String interpolation) {
        BufferedImage img = current();
        // The canvas keeps its size: content moved off one edge is lost, and the uncovered strip
        // shows the background color, or zero pixels when none is set.
        Object hint = interpolationHint(interpolationKey(interpolation));
        BufferedImage out = blankLike(img, img.getWidth(), img.getHeight());
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        g.drawImage(img, AffineTransform.getTranslateInstance(xTrans, yTrans), null);
        g.dispose();
        replace(out);
    }

    private void transformToBounds(AffineTransform at, String interpolation) {
        BufferedImage img = current();
        Object hint = interpolationHint(interpolationKey(interpolation));
        // The bounding box of the transformed image sets the new canvas. A 100x50 image rotated 90
        // degrees about (0, 0) spans x from -50 to 0 and y from 0 to 100, which gives a 50x100
        // canvas and a shift of 50 in x.
        Rectangle2D bounds = at.createTransformedShape(new Rectangle(0, 0, img.getWidth(), img.getHeight()))
                .getBounds2D();
        int w = Math.max(1, (int) Math.round(bounds.getWidth()));
        int h = Math.max(1, (int) Math.round(bounds.getHeight()));
        // The shift is applied after at and moves the box's corner to (0, 0), so nothing is
        // clipped.
        AffineTransform full = AffineTransform.getTranslateInstance(-bounds.getX(), -bounds.getY());
        full.concatenate(at);
        BufferedImage out = blankLike(img, w, h);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
        // Antialiasing smooths the edges of the rotated or sheared image.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.drawImage(img, full, null);
        g.dispose();
        replace(out);
    }

    private BufferedImage blankLike(BufferedImage img, int w, int h) {
        // Has the same workType as the source. With no background the new pixels stay zero:
        // transparent on ARGB, black otherwise.
        BufferedImage out = new BufferedImage(w, h, workType(img));
        if (background != null) {
            Graphics2D g = out.createGraphics();
            g.setColor(background);
            g.fillRect(0, 0, w, h);
            g.dispose();
        }
        return out;
    }

    /**
     * Flips or turns the image: vertical (top to bottom), horizontal (left to right), diagonal,
     * antidiagonal, or 90, 180, 270 degrees clockwise.
     */
    public void flip(String transpose) {
        BufferedImage img = current();
        int w = img.getWidth(), h = img.getHeight();
        String t = transpose == null ? "" : transpose.trim().toLowerCase(Locale.ENGLISH);
        AffineTransform at;
        int nw = w, nh = h;
        // Each matrix maps the source onto the nw by nh canvas. For 90, x' = h - y and y' = x, so
        // the top-left pixel lands at the top right of an h-wide canvas.
        if (t.equals("vertical")) {
            at = new AffineTransform(1, 0, 0, -1, 0, h);
        } else if (t.equals("horizontal")) {
            at = new AffineTransform(-1, 0, 0, 1, w, 0);
        } else if (t.equals("diagonal")) {
            // diagonal transposes: x' = y and y' = x, which swaps width and height.
            at = new AffineTransform(0, 1, 1, 0, 0, 0);
            nw = h;
            nh = w;
        } else if (t.equals("antidiagonal")) {
            at = new AffineTransform(0, -1, -1, 0, h, w);
            nw = h;
            nh = w;
        } else if (t.equals("90")) {
            at = new AffineTransform(0, 1, -1, 0, h, 0);
            nw = h;
            nh = w;
        } else if (t.equals("180")) {
            at = new AffineTransform(-1, 0, 0, -1, w, h);
        } else if (t.equals("270")) {
            at = new AffineTransform(0, -1, 1, 0, 0, w);
            nw = h;
            nh = w;
        } else {
            throw new InvalidImageArgumentException("transpose", transpose);
        }
        BufferedImage out = new BufferedImage(nw, nh, workType(img));
        Graphics2D g = out.createGraphics();
        // Nearest neighbour with the Src composite moves pixels exactly, so a flip never blends
        // colors or alpha.
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        g.setComposite(AlphaComposite.Src);
        g.drawImage(img, at, null);
        g.dispose();
        replace(out);
    }

    /**
     * Adds a border of the given thickness. type: zero (black or transparent), constant (the
     * color), copy (edge pixels repeated), reflect (mirrored) or wrap (tiled).
     */
    public void addBorder(int thickness, String type, String borderColor) {
        BufferedImage img = current();
        // Negative thickness is an error and zero returns at once. The type is checked only after
        // that, so an unknown type with thickness 0 passes.
        if (thickness < 0) {
            throw new InvalidImageArgumentException("thickness", String.valueOf(thickness));
        }
        if (thickness == 0) {
            return;
        }
        String t = type == null || type.trim().length() == 0 ? "constant" : type.trim().toLowerCase(Locale.ENGLISH);
        int w = img.getWidth(), h = img.getHeight();
        // The canvas grows by the thickness on each side, so 10x10 with thickness 2 becomes 14x14.
        int nw = w + 2 * thickness, nh = h + 2 * thickness;
        BufferedImage out = new BufferedImage(nw, nh, workType(img));
        // zero leaves the new raster's zeroed pixels as the border, transparent on ARGB and black
        // otherwise; constant first fills the whole canvas with the color, black when none is
        // given.
        if (t.equals("zero") || t.equals("constant")) {
            Graphics2D g = out.createGraphics();
            if (t.equals("constant")) {
                Color c = borderColor == null || borderColor.trim().length() == 0 ? Color.BLACK : parseColor(borderColor);
                g.setComposite(AlphaComposite.Src);
                g.setColor(c);
                g.fillRect(0, 0, nw, nh);
            }
            g.setComposite(AlphaComposite.Src);
            g.drawImage(img, thickness, thickness, null);
            g.dispose();
        } else if (t.equals("copy") || t.equals("reflect") || t.equals("wrap")) {
            // copy, reflect and wrap borders are built pixel by pixel: each output pixel takes the
            // source pixel that borderIndex picks for its row and column.
            int[] src = img.getRGB(0, 0, w, h, null, 0, w);
            int[] px = new int[nw * nh];
            for (int y = 0; y < nh; y++) {
                int sy = borderIndex(y - thickness, h, t);
                for (int x = 0; x < nw; x++) {
                    px[y * nw + x] = src[sy * w + borderIndex(x - thickness, w, t)];
                }
            }
            out.setRGB(0, 0, nw, nh, px, 0, nw);
        } else {
            throw new InvalidBorderTypeException(type);
        }
        replace(out);
    }

    private static int borderIndex(int i, int n, String type) {
        // Maps an index outside 0..n-1 back into range. With n = 3, i = -1 gives 0 for copy, 2 for
        // wrap and 0 for reflect, and i = 4 gives 2, 1 and 1.
        if (i >= 0 && i < n) {
            return i;
        }
        if (type.equals("copy")) {
            return i < 0 ? 0 : n - 1;
        }
        if (type.equals("wrap")) {
            // Java's % keeps the sign of i, so a negative remainder is shifted up by n.
            int m = i % n;
            return m < 0 ? m + n : m;
        }
        // reflect: ... 2 1 0 | 0 1 2 ... n-1 | n-1 n-2 ...
        int period = 2 * n;
        int m = i % period;
        if (m < 0) {
            m += period;
        }
        // Within a period of 2n the second half runs backwards: with n = 3, i = -2 gives m = 4 and
        // index 1.
        return m < n ? m : period - 1 - m;
    }

    // ---------------------------------------------------------------- helpers

    private static int workType(BufferedImage img) {
        // Picks the raster type for new images: alpha gives ARGB, 8-bit gray stays gray, and
        // everything else, palette and CMYK included, becomes RGB. A palette PNG with transparency
        // therefore becomes ARGB.
        ColorModel cm = img.getColorModel();
        if (cm.hasAlpha()) {
            return BufferedImage.TYPE_INT_ARGB;
        }
        if (img.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            return BufferedImage.TYPE_BYTE_GRAY;
        }
        return BufferedImage.TYPE_INT_RGB;
    }

    private static BufferedImage toType(BufferedImage img, int type) {
        BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), type);
        // CMYK sources go through ColorConvertOp; other sources are drawn with the Src composite,
        // so their alpha is copied rather than blended.
        if (img.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_CMYK) {
            new ColorConvertOp(null).filter(img, out);
            return out;
        }
        Graphics2D g = out.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return out;
    }

    private static BufferedImage copyOf(BufferedImage img) {
        ColorModel cm = img.getColorModel();
        // copyData fills a compatible raster, so the copy shares no pixel storage with img and
        // keeps its color model and premultiplication; properties are not carried over.
        java.awt.image.WritableRaster raster = img.copyData(img.getRaster().createCompatibleWritableRaster());
        return new BufferedImage(cm, raster, cm.isAlphaPremultiplied(), null);
    }

    /**
     * Keys are lower case because parseColor lower-cases its input before the lookup; transparent
     * is black with alpha 0.
     */
    private static final Map<String, Color> NAMED_COLORS = new HashMap<String, Color>();
    static {
        NAMED_COLORS.put("black", Color.BLACK);
        NAMED_COLORS.put("blue", Color.BLUE);
        NAMED_COLORS.put("cyan", Color.CYAN);
        NAMED_COLORS.put("darkgray", Color.DARK_GRAY);
        NAMED_COLORS.put("darkgrey", Color.DARK_GRAY);
        NAMED_COLORS.put("gray", Color.GRAY);
        NAMED_COLORS.put("grey", Color.GRAY);
        NAMED_COLORS.put("green", Color.GREEN);
        NAMED_COLORS.put("lightgray", Color.LIGHT_GRAY);
        NAMED_COLORS.put("lightgrey", Color.LIGHT_GRAY);
        NAMED_COLORS.put("magenta", Color.MAGENTA);
        NAMED_COLORS.put("orange", Color.ORANGE);
        NAMED_COLORS.put("pink", Color.PINK);
        NAMED_COLORS.put("red", Color.RED);
        NAMED_COLORS.put("white", Color.WHITE);
        NAMED_COLORS.put("yellow", Color.YELLOW);
        NAMED_COLORS.put("transparent", new Color(0, 0, 0, 0));
    }

    /**
     * A color from a name (black, blue, red, ...), a hex value (#RRGGBB, RRGGBB, 0xRRGGBB,
     * #RGB, #AARRGGBB) or a list of decimal components (R,G,B or R,G,B,A).
     */
    public static Color parseColor(String s) {
        if (s == null) {
            throw new InvalidColorException("");
        }
        String v = s.trim().toLowerCase(Locale.ENGLISH);
        Color named = NAMED_COLORS.get(v);
        if (named != null) {
            return named;
        }
        try {
            // A comma means decimal components: three give an opaque color and four add alpha, as
            // in "255,128,0,64". A component outside 0 to 255 makes Color throw, which ends in
            // InvalidColorException.
            if (v.indexOf(',') >= 0) {
                String[] parts = v.split(",");
                if (parts.length == 3 || parts.length == 4) {
                    int r = Integer.parseInt(parts[0].trim());
                    int g = Integer.parseInt(parts[1].trim());
                    int b = Integer.parseInt(parts[2].trim());
                    int a = parts.length == 4 ? Integer.parseInt(parts[3].trim()) : 255;
                    return new Color(r, g, b, a);
                }
                throw new InvalidColorException(s);
            }
            // Leading # signs and a 0x prefix are dropped, so #FF8800, ff8800 and 0xff8800 are the
            // same color.
            while (v.startsWith("#")) {
                v = v.substring(1);
            }
            if (v.startsWith("0x")) {
                v = v.substring(2);
            }
            // Three digits are doubled, so #f80 becomes ff8800.
            if (v.length() == 3) {
                v = "" + v.charAt(0) + v.charAt(0) + v.charAt(1) + v.charAt(1) + v.charAt(2) + v.charAt(2);
            }
            if (v.length() == 6) {
                // Six digits give an opaque color. Eight digits are read as AARRGGBB, so 80ff0000
                // is red at about half alpha; they go through Long because values above 7fffffff
                // do not fit parseInt.
                return new Color(Integer.parseInt(v, 16));
            }
            if (v.length() == 8) {
                return new Color((int) Long.parseLong(v, 16), true);
            }
        } catch (IllegalArgumentException e) {
            // not a number, or a component out of range
        }
        // Any other length, or digits that do not parse, ends here.
        throw new InvalidColorException(s);
    }

    // ---------------------------------------------------------------- exceptions

    /** The image object holds no image yet. */
    public static class EmptyImageException extends ImageException {
    }

    /** No destination to write to: none was given, and the image was not read from a file. */
    public static class MissingDestinationException extends ImageException {
    }

    /**
     * Carries the color text as given, before trimming or lower-casing.
     */
    public static class InvalidColorException extends ImageException {
        public String color;

        public InvalidColorException(String color) {
            this.color = color;
        }
    }

    /**
     * dimension names the rejected side and value its text. resize and scaleToFit pass an empty
     * value when neither side was given.
     */
    public static class InvalidImageDimensionException extends ImageException {
        public String dimension;
        public String value;

        public InvalidImageDimensionException(String dimension, String value) {
            this.dimension = dimension;
            this.value = value;
        }
    }

    public static class InvalidImageTypeException extends ImageException {
        public String type;

        public InvalidImageTypeException(String type) {
            this.type = type;
        }
    }

    public static class InvalidInterpolationException extends ImageException {
        public String interpolation;

        public InvalidInterpolationException(String interpolation) {
            this.interpolation = interpolation;
        }
    }

    public static class InvalidBorderTypeException extends ImageException {
        public String type;

        public InvalidBorderTypeException(String type) {
            this.type = type;
        }
    }

    /**
     * argument names the rejected parameter and value its text, which is null when the caller
     * passed null, as in setAntiAliasing(null).
     */
    public static class InvalidImageArgumentException extends ImageException {
        public String argument;
        public String value;

        public InvalidImageArgumentException(String argument, String value) {
            this.argument = argument;
            this.value = value;
        }
    }

    public static class ImageRegionException extends ImageException {
        public String region;
        public String imageSize;

        /**
         * Formats the failing region and the image size, giving for example x=90 y=0 width=20
         * height=10 and 100x80.
         */
        public ImageRegionException(int x, int y, int width, int height, int imageWidth, int imageHeight) {
            this.region = "x=" + x + " y=" + y + " width=" + width + " height=" + height;
            this.imageSize = imageWidth + "x" + imageHeight;
        }
    }

    /**
     * mesg holds the decoder's message or the reason the data was rejected.
     */
    public static class InvalidBase64ImageException extends ImageException {
        public String mesg;

        public InvalidBase64ImageException(String mesg) {
            this.mesg = mesg;
        }
    }

    /**
     * tag holds the requested name, or an empty string when the name was null.
     */
    public static class MetadataTagNotFoundException extends ImageException {
        public String tag;

        public MetadataTagNotFoundException(String tag) {
            this.tag = tag;
        }
    }

    /**
     * getImageBytes raises this when encoding fails, with operation encode and the IOException
     * text.
     */
    public static class ImageOperationException extends ImageException {
        public String operation;
        public String mesg;

        public ImageOperationException(String operation, String mesg) {
            this.operation = operation;
            this.mesg = mesg;
        }
    }
}
