/*
 * Implements the cfreport tag, running a report itself when a template attribute is set and
 * otherwise passing each lifecycle call to the superclass. Attribute setters and the nested-param
 * setters fill fields and maps: report parameters, subreport queries, chart query arrays and
 * subreport styles. doStartTag buffers the body so nested param tags can call those setters before
 * doEndTag runs. doEndTag checks the format, builds a Report, adds PDF encryption options to the
 * export parameters, runs the report and sends the output to a page variable, a file or the
 * response stream. The report parameter map is cleared at the end of every doEndTag, including
 * after an exception.
 */
package coldfusion.tagext.lang;

import coldfusion.document.DocumentInvalidEncryptionPermission;
import coldfusion.document.DocumentInvalidEncryptionStrength;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.ListFunc;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.report.CFHtmlExporterParameter;
import coldfusion.runtime.report.Report;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.MissingAttributeException;
import coldfusion.util.FastHashtable;
import coldfusion.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Permission;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;

public class ReportTag extends OldReportTag {

	private static final GenericTagPermission tp = new GenericTagPermission("cfreport");

	protected Permission getPermission() {
		return tp;
	}

	public void setReport(String template) {
		super.setReport(template);
	}

	public void setTemplate(String template) {
		// The path is resolved to a full path here, and a non-null Template is what switches
		// doStartTag, doInitBody, doAfterBody and doEndTag away from the superclass behaviour.
		Template = Utils.getFileFullPath(template, pageContext, true);
	}

	private String Template = null;
	private boolean OverWrite = false;

	public void setFileName(String filename) {
		FileName = Utils.getFileFullPath(filename, pageContext, true);
	}

	public void setFormat(String format) {
		Format = format;
	}

	public void setName(String name) {
		Name = name;
	}

	public void setOverWrite(boolean overwrite) {
		OverWrite = overwrite;
	}

	public void setQuery(Object arg) {
		String queryName;
		Object obj;

		// A String is treated as the name of a page attribute that must hold a ResultSet, and a
		// ResultSet is used directly; anything else is rejected with its class name.
		if (arg instanceof String) {
			queryName = (String) arg;
			obj = pageContext.findAttribute(queryName);
			if (obj == null) {
				throw new ReportNotValidQueryException(queryName);
			} else if (obj instanceof ResultSet) {
				Query = (ResultSet) obj;
			} else {
				throw new ReportNotValidQueryException(queryName);
			}
		} else if (arg instanceof ResultSet) {
			Query = (ResultSet) arg;
		} else {
			throw new ReportNotValidQueryException(arg.getClass().getName());
		}
	}

	public void setResourceTimespan(Object timespan) {
		if (timespan != null) {
			/* timespan is specified in days */
			if (timespan instanceof Double) {
				// A Double is taken as days, so 0.5 becomes 43200 seconds; the cast truncates, and
				// a negative result falls through to the exception at the end.
				int secs = (int) (((Double) timespan).doubleValue() * 86400); // convert from days to seconds
				if (secs >= 0) {
					ResourceTimespan = new Integer(secs);
					return;
				}
			}
			/* timespan is specified in seconds */
			else if (timespan instanceof String) {
				try {
					// A String is taken as seconds, and only a value of 0 is stored; any other
					// number or an unparsable string reaches the exception below.
					int secs = Integer.parseInt((String) timespan);
					if (secs == 0) {
						ResourceTimespan = new Integer(secs);
						return;
					}
				} catch (NumberFormatException nfe) {
				}
			}
			throw new ReportAttributeValueException("timespan", timespan);
		}
	}

	private String Style = null;

	public void setStyle(String style) {
		this.Style = style.trim();
	}

	private String Encryption = null;

	public void setEncryption(String encryption) {
		this.Encryption = encryption.trim();
		// The trimmed value must be 128-bit, 40-bit or none in any case; the exception is given
		// the untrimmed argument.
		if (Encryption.equalsIgnoreCase("128-bit") || Encryption.equalsIgnoreCase("40-bit")
				|| Encryption.equalsIgnoreCase("none"))
			return;

		throw new DocumentInvalidEncryptionStrength(encryption);
	}

	private String OwnerPassword = null;

	public void setOwnerpassword(String ownerpassword) {
		this.OwnerPassword = ownerpassword;
	}

	private String UserPassword = null;

	public void setUserpassword(String userpassword) {
		this.UserPassword = userpassword;

	}

	private String Permissions = null;
	private int Permissionsbits = 0;

	public String getPermissions() {
		return Permissions;
	}

	public void setPermissions(String permissions) {
		// The bits are reset first, so a second call replaces the earlier permissions instead of
		// adding to them. For example "AllowCopy, AllowFillIn" gives 0x10 | 0x100 = 0x110. An
		// entry that trims to empty is skipped, while an unknown name rejects the whole list.
		this.Permissionsbits = 0;
		this.Permissions = permissions;

		if (permissions != null && permissions.length() > 0) {
			Array permList = ListFunc.ListToArray(permissions, ",");

			Iterator it = permList.iterator();
			while (it.hasNext()) {
				String key = ((String) it.next()).trim();

				// PDF permission flags
				if (key.equalsIgnoreCase("AllowPrinting"))
					Permissionsbits |= 0x804;
				else if (key.equalsIgnoreCase("AllowModifyContents"))
					Permissionsbits |= 0x8;
				else if (key.equalsIgnoreCase("AllowCopy"))
					Permissionsbits |= 0x10;
				else if (key.equalsIgnoreCase("AllowModifyAnnotations"))
					Permissionsbits |= 0x20;
				else if (key.equalsIgnoreCase("AllowFillIn"))
					Permissionsbits |= 0x100;
				else if (key.equalsIgnoreCase("AllowAssembly"))
					Permissionsbits |= 0x400;
				else if (key.equalsIgnoreCase("AllowScreenReaders"))
					Permissionsbits |= 0x200;
				else if (key.equalsIgnoreCase("AllowDegradedPrinting"))
					Permissionsbits |= 0x4;
				else if (key.length() > 0)
					throw new DocumentInvalidEncryptionPermission(permissions);
			}
		}
	}

	public void setReportParam(String name, Object value) {
		Parameters.put(name, value);
	}

	public void setQueryParam(String name, Object value) {
		subreportQueries.put(name, value);
	}

	public void setStyleParam(String name, String style) {
		subreportStyles.put(name, style);
	}

	public void setChartParam(String chart, int series, ResultSet query) {
		// Chart queries share the subreportQueries map with setQueryParam, keyed by chart name,
		// and their value is an Array indexed by series number. A name already used by
		// setQueryParam would fail the cast to Array.
		Object value = subreportQueries.get(chart);
		Array chartQueries;
		if (value == null) {
			chartQueries = new Array(1, 10);
			subreportQueries.put(chart, chartQueries);
		} else {
			chartQueries = (Array) value;
		}
		CfJspPage._arrayset(chartQueries, new Integer(series), query, false);
	}

	public int doStartTag() throws JspException {
		onTagStart();
		// EVAL_BODY_BUFFERED makes the body run, so nested param tags can fill the maps before
		// doEndTag builds the report.
		return (Template == null) ? super.doStartTag() : BodyTag.EVAL_BODY_BUFFERED;
	}

	private void exportReportToVariable(Report theReport) {
		// HTML output cannot go to a variable. The other formats are exported into memory, and the
		// bytes are stored as a page attribute under Name.
		if (Format.equalsIgnoreCase("html")) {
			throw new ReportAttributeNotValidException(Name, Format);
		}

		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			theReport.exportReport(os, Format);
			byte[] bytes = os.toByteArray();
			pageContext.setAttribute(Name, bytes);
		} catch (JRException exception) {
			throw new Report.ReportFormatException(exception);
		}
	}

	private void exportReportToFile(Report theReport) {
		File file = new File(FileName);
		// An existing file is refused unless overwrite is on, and with overwrite it must still be
		// writable.
		if (!OverWrite && file.exists()) {
			throw new ReportFileOverWriteException(FileName);
		} else {
			if (OverWrite && file.exists() && !file.canWrite())
				throw new ReportFileReadOnlyException(FileName);
		}

		try {
			// The canonical path is split at its last separator to find the parent directory,
			// which must already exist. When the separator is at index 0, outputDir stays null.
			String fullName = file.getCanonicalPath();
			int index = fullName.lastIndexOf(File.separator);
			File outputDir = null;
			if (index > 0) {
				String directoryName = fullName.substring(0, index);
				outputDir = new File(directoryName);
				if (!outputDir.isDirectory())
					throw new ReportInvalidFilePathException(directoryName);
			}

			if (Format.equalsIgnoreCase("html")) {
				// HTML export needs a sibling images directory named after the file's base name,
				// so report.html uses report_files. The same overwrite and writability checks
				// apply to it before it is added to exportParams.
				String prefix = new File(fullName).getName();
				int dotIndex = prefix.lastIndexOf(".");
				if (dotIndex >= 0) {
					prefix = prefix.substring(0, prefix.lastIndexOf("."));
				}
				prefix = prefix + "_files";
				File tempFile = new File(outputDir, prefix);
				if (!OverWrite && tempFile.exists())
					throw new ReportFileOverWriteException(tempFile.getAbsolutePath());
				if (OverWrite && tempFile.exists() && !tempFile.canWrite())
					throw new ReportFileReadOnlyException(tempFile.getAbsolutePath());
				exportParams.put(CFHtmlExporterParameter.IMAGES_DIR, tempFile);
			}

			// The stream is closed even if the export throws, and runFinalize runs only after a
			// successful export.
			FileOutputStream os = new FileOutputStream(file);
			try {
				theReport.exportReport(os, Format);
			} finally {
				os.close();
			}
			theReport.runFinalize();
		} catch (JRException exception) {
			throw new Report.ReportFormatException(exception);
		} catch (FileNotFoundException e) {
			throw new ReportFileException(FileName, e);
		} catch (IOException e) {
			throw new Report.ReportFormatException(e);
		}
	}

	public int doEndTag() throws JspException {
		if (Template == null)
			return super.doEndTag();

		// A request whose User-Agent is exactly contype (case-insensitive) only gets the content
		// type for the format, and then the request is aborted without running the report.
		String conttype = (request).getHeader("User-Agent");

		//if "contype"
		if (conttype != null && conttype.equalsIgnoreCase("contype")) {
			// only the content type is needed for this request
			Report.setContentType(Format, response);
			throw new AbortException();
		}

		try {
			if (Format == null)
				throw new MissingAttributeException("format");

			boolean FormatAllowed = false;
			// Seven formats are accepted, compared without regard to case.
			if (Format.equalsIgnoreCase("pdf") || (Format.equalsIgnoreCase("flashpaper"))
					|| Format.equalsIgnoreCase("html") ||
					Format.equalsIgnoreCase("excel") || Format.equalsIgnoreCase("rtf")
					|| Format.equalsIgnoreCase("csv") || Format.equalsIgnoreCase("xml"))
				FormatAllowed = true;

			if (!FormatAllowed)
				throw new Report.ReportUnSupportedFormatException(Format);

			Report theReport = new Report(Template, (NeoPageContext) pageContext, Style);
			theReport.setSubreportQueries(subreportQueries);
			theReport.setSubreportStyles(subreportStyles);

			// The PDF options are set only for pdf output. Encryption is off when the encryption
			// attribute is missing or set to none. The 128-bit key flag is on only for 128-bit, so
			// 40-bit gives encryption with the flag false.
			if (Format != null && (Format.equalsIgnoreCase("pdf"))) {
				if (OwnerPassword != null)
					exportParams.put(JRPdfExporterParameter.OWNER_PASSWORD, OwnerPassword);

				if (UserPassword != null)
					exportParams.put(JRPdfExporterParameter.USER_PASSWORD, UserPassword);

				if (Permissionsbits != 0)
					exportParams.put(JRPdfExporterParameter.PERMISSIONS, new Integer(Permissionsbits));

				if (Encryption == null || Encryption.equalsIgnoreCase("none"))
					exportParams.put(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.FALSE);
				else
					exportParams.put(JRPdfExporterParameter.IS_ENCRYPTED, Boolean.TRUE);

				if (Encryption != null && Encryption.equalsIgnoreCase("128-bit"))
					exportParams.put(JRPdfExporterParameter.IS_128_BIT_KEY, Boolean.TRUE);
				else
					exportParams.put(JRPdfExporterParameter.IS_128_BIT_KEY, Boolean.FALSE);
			}

			theReport.setExportParams(exportParams);

			// The report must run before any of the three export paths below.
			theReport.runReport(Query, Parameters);

			// Name takes precedence over FileName. Variable export returns at once without calling
			// onTagEnd, and with neither attribute the output goes to the response stream.
			if (Name != null) {
				exportReportToVariable(theReport);
				return Tag.EVAL_PAGE;
			} else if (FileName != null) {
				exportReportToFile(theReport);
			} else {
				//add exportParams for resourceTimespan
				if (Format != null && Format.equalsIgnoreCase("html") && ResourceTimespan != null)
					exportParams.put(CFHtmlExporterParameter.RESOURCE_TIMESPAN, ResourceTimespan);
				theReport.exportReportToStream(Format);
			}

			onTagEnd();

			return Tag.EVAL_PAGE;
		} finally {
			// Clearing the parameters in finally keeps report parameters from one tag use out of
			// the next, even when the report fails.
			Parameters.clear();
		}
	}

	public void doInitBody() throws JspException {
		if (Template == null)
			super.doInitBody();
	}

	public int doAfterBody() throws JspException {
		return (Template == null) ? super.doAfterBody() : Tag.SKIP_BODY;
	}

	public void release() {
		// The superclass is released first, and then this class's attribute fields are cleared.
		super.release();
		Template = null;
		OverWrite = false;
		FileName = null;
		Query = null;
		Parameters.clear();
		Format = null;
		Name = null;
		Permissionsbits = 0;
		Permissions = null;
		OwnerPassword = null;
		UserPassword = null;
		Encryption = null;
		subreportQueries = null;
		subreportStyles = null;
	}

	private String FileName = null;
	private ResultSet Query;
	private Map Parameters = new FastHashtable();
	private String Format = null;
	private String Name = null;
	private Integer ResourceTimespan = null;
	private HashMap exportParams = new HashMap();

	private Map subreportQueries = new FastHashtable();
	private Map subreportStyles = new FastHashtable();

	/**
	 * Each nested exception class keeps the path, attribute or value it reports in public fields
	 * set by its constructor.
	 */
	public static class ReportFileOverWriteException extends NeoException {
		public String msg;

		public ReportFileOverWriteException(String path) {
			msg = path;
		}
	}

	public static class ReportFileException extends NeoException {
		public String msg;
		public String file;

		public ReportFileException(String path, Exception e) {
			msg = e.getLocalizedMessage();
			file = path;
		}
	}

	public static class ReportInvalidFilePathException extends NeoException {
		public String msg;

		public ReportInvalidFilePathException(String path) {
			msg = path;
		}
	}

	public static class ReportFileReadOnlyException extends NeoException {
		public String msg;

		public ReportFileReadOnlyException(String path) {
			msg = path;
		}
	}

	public static class ReportAttributeNotValidException extends NeoException {
		public String attr;
		public String output;

		public ReportAttributeNotValidException(String attr, String output) {
			this.attr = attr;
			this.output = output;
		}
	}

	public static class ReportAttributeValueException extends NeoException {
		public String attribute;
		public Object value;

		public ReportAttributeValueException(String attribute, Object value) {
			this.attribute = attribute;
			this.value = value;
		}
	}

	public static class ReportValidationException extends NeoException {
		public String FileName;
		public String Errors;

		public ReportValidationException(String filename, String errors) {
			FileName = filename;
			Errors = errors;
		}
	}

	public static class ReportDtdException extends NeoException {
		public String FileName;

		public ReportDtdException(String filename) {
			FileName = filename;
		}
	}

	public static class ReportNotValidQueryException extends NeoException {
		public String msg;

		public ReportNotValidQueryException(String msg) {
			this.msg = msg;
		}
	}
}
