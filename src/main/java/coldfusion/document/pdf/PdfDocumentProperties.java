/*
 * Holds PDF output options and turns them into iText writer calls on the document built by the
 * base class. Setters only store passwords, permissions, viewer preferences and the font mapper.
 * setEncryption passes the stored passwords and permissions to the writer. getWriter opens the
 * document once, so everything it reads must be set before its first call.
 */
package coldfusion.document.pdf;

import coldfusion.document.DocumentPageLayout;
import coldfusion.document.spi.DocumentProperties;
import coldfusion.document.spi.DocumentWriter;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfWriter;

import java.io.OutputStream;

public class PdfDocumentProperties extends DocumentProperties
{
	public static final String FORMAT = "pdf";

	// encryption levels
	public static final String ENCRYPT_128_BIT = "128-bit";
	public static final String ENCRYPT_40_BIT = "40-bit";
	public static final String ENCRYPT_NONE = "none";
	private String userPassword;
	private String ownerPassword;
        private PdfViewerPreferences preference;
	private PdfPermissions pdfPermissions;
	private String encryption;
	private PdfDocumentWriter writer;
	private FontMapper fontMapper;
	private PdfWriter pdfWriter;

	public PdfDocumentProperties(DocumentPageLayout pageLayout, OutputStream out) throws DocumentException
	{
		super(pageLayout);
		pdfWriter = PdfWriter.getInstance(document, out);
	}

	public String getFormat()
	{
		return FORMAT;
	}

	public void setUserPassword(String userPassword)
	{
		this.userPassword = userPassword;
	}

	public void setOwnerPassword(String ownerPassword)
	{
		this.ownerPassword = ownerPassword;
	}

	public void setPreference(PdfViewerPreferences preference)
	{
		this.preference = preference;
	}

	public void setPdfPermission(PdfPermissions pdfPermissions)
	{
		this.pdfPermissions = pdfPermissions;
	}

	public void setFontMapper(FontMapper fontMapper)
	{
		this.fontMapper = fontMapper;
	}

	public String getEncryption()
	{
		return encryption;
	}

	public void setEncryption(String encryption) throws InvalidEncryptionPermission, DocumentException
	{
		// Matching ignores case, and the caller's spelling is what gets stored. A null argument
		// throws NullPointerException here.
		if ((!encryption.equalsIgnoreCase(ENCRYPT_128_BIT)) && (!encryption.equalsIgnoreCase(ENCRYPT_40_BIT)) && (!encryption.equalsIgnoreCase(ENCRYPT_NONE)))
		{
			throw new IllegalArgumentException(encryption);
		}
		this.encryption = encryption;
		// Permissions are read at this moment, so they and the passwords must be set first. With
		// no permissions the bits are 0.
		int pdfPermissionBits = pdfPermissions == null ? 0 : pdfPermissions.getPermissionBits();
		// With none, only the name is stored and the writer is left untouched.
		if (encryption.equalsIgnoreCase(ENCRYPT_128_BIT))
		{
			pdfWriter.setEncryption(true, userPassword, ownerPassword, pdfPermissionBits);
		}
		else if (encryption.equalsIgnoreCase(ENCRYPT_40_BIT))
		{			
			// Rejects 40-bit when bit 256, 512 or 1024 is set, or when bit 4 is set without bit
			// 2048. For example, bits 4 give 4 & 2052 = 4 and throw, while bits 2052 pass.
			if (((pdfPermissionBits & 256) == 256) || ((pdfPermissionBits & 512) == 512) || ((pdfPermissionBits & 1024) == 1024) || (((pdfPermissionBits & 4) == 4) && ((pdfPermissionBits & 2052) != 2052)))
			{
				throw new InvalidEncryptionPermission();
			}
			pdfWriter.setEncryption(false, userPassword, ownerPassword, pdfPermissionBits);
		}
	}

	public synchronized DocumentWriter getWriter() throws DocumentException
	{
		// Later calls return the cached wrapper, so preferences or a font mapper set after the
		// first call are never applied.
		if (writer == null)
		{
			document.open();
			if(preference != null)
			{
				pdfWriter.setViewerPreferences(preference.getPreferences());
			}
			writer = new PdfDocumentWriter(pdfWriter, fontMapper);
		}
		return writer;
	}
}
