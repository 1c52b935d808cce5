/*
 * Gathers PDF permission flags by OR-ing iText's PdfWriter ALLOW_ constants into one int, which
 * getPermissionBits returns.
 */
package coldfusion.document.pdf;

import com.lowagie.text.pdf.PdfWriter;

/**
 * The permissions of an encrypted PDF, as the permission bits of the PDF standard security handler.
 */
public class PdfPermissions
{
	/**
	 * Starts at 0, so nothing is allowed until an allow method is called; calling one twice
	 * changes nothing, since OR-ing a bit already set keeps it.
	 */
	private int permissionBits;

	public void allowPrinting()
	{
		permissionBits |= PdfWriter.ALLOW_PRINTING;
	}

	public void allowModifyContents()
	{
		permissionBits |= PdfWriter.ALLOW_MODIFY_CONTENTS;
	}

	public void allowCopy()
	{
		permissionBits |= PdfWriter.ALLOW_COPY;
	}

	public void allowModifyAnnotations()
	{
		permissionBits |= PdfWriter.ALLOW_MODIFY_ANNOTATIONS;
	}

	public void allowFillIn()
	{
		permissionBits |= PdfWriter.ALLOW_FILL_IN;
	}

	public void allowScreenReaders()
	{
		permissionBits |= PdfWriter.ALLOW_SCREENREADERS;
	}

	public void allowAssembly()
	{
		permissionBits |= PdfWriter.ALLOW_ASSEMBLY;
	}

	public void allowDegradePrinting()
	{
		permissionBits |= PdfWriter.ALLOW_DEGRADED_PRINTING;
	}

	public int getPermissionBits()
	{
		return permissionBits;
	}
}
