package coldfusion.pdf;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.InputStreamByteReader;
import com.adobe.internal.io.RandomAccessFileByteReader;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Utility class to provide a set of constants for XML attribute and element names, and to provide other assorted
 * methods used by other classes in this package
 * 
 * 
 */
public class PDFDocUtil {
    
    // List of PDFDocument operations in XML.

    public static final String CFPDF = "CFPDF";
    
    public static final String CFPDFPARAM = "CFPDFPARAM";
    
    public static final String POPULATE = "POPULATE";
    
    public static final String ADDWATERMARK = "ADDWATERMARK";
    
    public static final String MERGE = "MERGE";
    
    public static final String MODIFY = "MODIFY";
    
    public static final String READ = "READ";
    
    public static final String WRITE = "WRITE";

    public static final String SIGN = "SIGN";

    public static final String REMOVESIGNATURE = "REMOVESIGNATURE";
    
    public static final String VERIFYSIGNATURE = "VERIFYSIGNATURE";
    
    public static final String ENCRYPT = "ENCRYPT";
    
    public static final String PROTECT = "PROTECT";
    
    public static final String DECRYPT = "DECRYPT";
    
    public static final String USAGERIGHTS = "USAGERIGHTS";
    
    public static final String GETINFO = "GETINFO";

    public static final String SETINFO = "SETINFO";

    public static final String LIST = "LIST";

    public static final String REMOVEWATERMARK = "REMOVEWATERMARK";

    public static final String DELETEPAGES = "DELETEPAGES";

    public static final String PROCESSDDX = "PROCESSDDX";

    public static final String THUMBNAIL = "THUMBNAIL";

    public static final String BOOKMARK  = "BOOKMARK";

    public static final String ATTACHMENT = "ATTACHMENT";

    public static final String WATERMARK = "WATERMARK";

    public static final String LINK      = "LINK";

    public static final String TEXT      = "TEXT";

    public static final String IMAGE     = "IMAGE";
    
    // List of DDX attributes in PDF XML
    
    public static final String TYPE      = "TYPE";
    
    public static final String NAME      = "NAME";

    public static final String TIME      = "TIME";
    
    public static final String SOURCE    = "source";
    
    public static final String DIRECTORY = "directory";
    
    public static final String DESTINATION = "destination";

    public static final String PAGES = "pages";
    
    public static final String FULL = "FULL";

    public static final String LINEAR = "LINEAR";

    public static final String INCREMENTAL = "INCREMENTAL";

    // PDF Permissions

    public static final String ALLOW_PRINT_HIGH = "AllowPrinting";
    
    public static final String ALLOW_PRINT_LOW = "AllowDegradedPrinting";
    
    public static final String ALLOW_MODIFY = "AllowModifyContents";
    
    public static final String ALLOW_COPY = "AllowCopy";
    
    /**
     * The values differ from the constant names. setPermissions matches these values, ignoring
     * case.
     */
    public static final String ALLOW_ADD = "AllowModifyAnnotations";
    
    public static final String ALLOW_SECURE = "AllowSecure";
    
    public static final String ALLOW_ASSEMBLE = "AllowAssembly";
    
    /**
     * A permissions list that grants extraction must spell this value.
     */
    public static final String ALLOW_EXTRACT = "AllowScreenReaders";
    
    public static final String ALLOW_FILLIN = "AllowFillIn";

    public static final String ALL = "ALL";
    
    /**
     * Same value as ENCRYPT_NONE. The encrypt method skips its owner-password and permissions
     * pairing check for this method name.
     */
    public static final String NONE = "NONE";
    
    // PDF Encryption types 
    
    public static final String ENCRYPT_RC4_40 = "RC4_40";
    
    /**
     * The encrypt method matches RC4_40 exactly and the other method names ignoring case. A null
     * method also selects RC4_128.
     */
    public static final String ENCRYPT_RC4_128 = "RC4_128";
    
    public static final String ENCRYPT_RC4_128M = "RC4_128M";

    public static final String ENCRYPT_AES_128 = "AES_128";

    // Parameter to decrypt documents
    public static final String ENCRYPT_NONE = "NONE";

    // Common schema
    public static final String restrictedDDX = "coldfusion/pdf/coldfusion_ddx.xsd";

    /**
     * Class loader resource names, so they carry no leading slash. DDXHelper serves them for
     * schema ids ending in coldfusion_ddx.xsd and xml.xsd.
     */
    public static final String xmlSchema = "coldfusion/pdf/xml.xsd";

    // PDF Image formats.
    public static final String FORMAT_JPEG = "jpeg";

    public static final String FORMAT_JPG = "jpg";

    public static final String FORMAT_PNG = "png";

    public static final String FORMAT_TIFF = "tiff";

    public static final String FORMAT_TIF = "tif";

    /**
     * The default format is jpg.
     */
    public static final String FORMAT_DEFAULT = "jpg";
    
    //Default Thumbnail scaling percent.
    public static final int SCALE_DEFAULT = 25;
    
    // PDF Image Resolution.
    public static final String RESOLUTION_LOW = "low";
    
    public static final String RESOLUTION_HIGH = "high";
    
    /**
     * Images default to high resolution.
     */
    public static final String RESOLUTION_DEFAULT = RESOLUTION_HIGH;
    
    // Default thumbnail directory.
    public static final String THUMBNAIL_DIR = "thumbnails";
    
    public static final String THUMBNAIL_IMAGE_PREFIX = "thumbnail";

    /**
     * Produces a <code>ByteReader</code> from a file.
     *
     * @param   relativeFileName  The name of the file from which to retrieve the <code>ByteReader</code>
     * @return  the <code>ByteReader</code> for the specified file.
     */
    public static ByteReader getRAFByteReader(String relativeFileName) {

	// The returned reader holds the open file. A missing or unreadable file surfaces as a
	// RuntimeException.
	RandomAccessFile raf = getRandomAccessFile(relativeFileName);
	return new RandomAccessFileByteReader(raf);
    }

    /**
     * Any failure, including a missing file, returns null, so callers must check the result.
     */
    public static ByteReader getInputStreamByteReader(String relativeFileName) {

	InputStreamByteReader reader = null;
	try {
	    FileInputStream fstream = new FileInputStream(relativeFileName);
	    DataInputStream in = new DataInputStream(fstream);
	    reader = new InputStreamByteReader(in);
	} catch (Exception ex) {
	}
	return reader;
    }

    /**
     * Returns the file specified by the given relative pathname, opened read-only. An <code>IOException</code> is
     * rethrown wrapped in a <code>RuntimeException</code>.
     *
     * @param   relativePathname  The relative pathname of the file to access
     * @return  the file specified by the given relative pathname
     */

    public static RandomAccessFile getRandomAccessFile(String relativePathname) {

	try {
	    // Read-only mode. A relative name resolves against the process working directory. Opening
	    // fails with an IOException when the file is absent, and that exception is wrapped.
	    return new RandomAccessFile(relativePathname, "r");
	} catch (IOException e) {
	    throw new RuntimeException(e);
	}
    }
}
