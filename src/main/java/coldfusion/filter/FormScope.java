/*
 * Fills the FORM scope from a posted body and checks its validation fields. fillForm (url-encoded)
 * or fillMultipart reads the body through readBody, keeps the raw bytes and parses them; every
 * field goes through addField, which records its upper-case name in first-seen order, and
 * updateFieldNames then rebuilds FIELDNAMES from that list. setEncoding empties the fields and
 * parses the kept bytes again; for multipart it reuses the files saved the first time.
 * processSpecialFields must run before processServerSideValidation, because it is what turns the
 * validation fields into the rules the check uses. clear deletes the saved upload files and drops
 * the kept bodies.
 */
package coldfusion.filter;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.FlatScope;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.server.RuntimeService;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidatorFactory;
import coldfusion.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * The FORM scope: the fields of a posted form, url-encoded or multipart. A name given more than
 * once gets its values joined with commas, and FIELDNAMES lists the names in the order they came.
 * An uploaded file is saved to a temporary file, whose path is the field's value; the file is
 * deleted when the scope is cleared at the end of the request. The posted data is kept, so that
 * SetEncoding can decode the fields again in another character set.
 * <p>
 * Hidden fields named &lt;field&gt;_required, _integer, _float, _range, _date, _eurodate, _usdate
 * and _time ask for server-side validation of &lt;field&gt;; so do the others that cfform writes,
 * named &lt;field&gt;_CFFORMMAXLENGTH, _CFFORMREGEX, _CFFORMEMAIL and so on. processSpecialFields
 * takes them out of the scope and processServerSideValidation checks them.
 */
public class FormScope extends FlatScope {

    public static final String FIELDNAMES = "FIELDNAMES";

    /**
     * The order matters: processSpecialFields compares each index with CFFORM_ONLY, so the first
     * eight (up to _time) match with or without the _CFFORM prefix and the ones from _maxlength on
     * match only with it.
     */
    private static final String[] SUFFIXES = { "_required", "_integer", "_float", "_range", "_date", "_eurodate",
            "_usdate", "_time", "_maxlength", "_regex", "_creditcard", "_email", "_ssn", "_telephone", "_zipcode",
            "_url", "_noblanks", "_uuid", "_guid", "_boolean", "_numeric" };
    /** The suffixes from here on are known only with the _CFFORM prefix. */
    private static final int CFFORM_ONLY = 8;

    /**
     * Set only by setEncoding; when non-null it overrides requestEncoding in getEncoding.
     */
    private String encoding;
    private String requestEncoding;
    /**
     * The kept bodies let setEncoding decode the fields again; clear sets both to null. fillForm
     * and fillMultipart reject each other's content types, so a request fills at most one of them.
     */
    private byte[] urlEncodedBody;
    private String multipartType;
    private byte[] multipartBody;

    /**
     * Upper-case field names, without duplicates, in the order they first came; FIELDNAMES is
     * built from this list.
     */
    private final List fieldNames = new ArrayList();
    /**
     * Keyed by upper-case field name, so a second file under the same name replaces the entry,
     * while its temporary file stays in tempFiles and is still deleted by clear.
     */
    private final Map uploads = new LinkedHashMap();
    private final List tempFiles = new ArrayList();
    /**
     * Each rule is a String[3] of field name, matched suffix and the hidden field's value.
     */
    private final List rules = new ArrayList();

    public FormScope() {
        super();
    }

    /**
     * A file uploaded with the form.
     */
    public static class UploadedFile {
        public final String fieldName;
        public final File tempFile;
        public final String clientFileName;
        public final String contentType;
        public final long size;

        UploadedFile(String fieldName, File tempFile, String clientFileName, String contentType, long size) {
            this.fieldName = fieldName;
            this.tempFile = tempFile;
            this.clientFileName = clientFileName;
            this.contentType = contentType;
            this.size = size;
        }
    }

    /*
     * Filling
     */

    /**
     * Reads a multipart/form-data body: its fields and uploaded files.
     */
    public void fillMultipart(HttpServletRequest request) throws IOException {
        String type = request.getContentType();
        // The check ignores case, so "Multipart/Form-Data; boundary=x" is accepted.
        if (type == null || !type.toLowerCase().startsWith("multipart/form-data")) {
            return;
        }
        // Kept before parsing, because charset() falls back to it while the fields are decoded.
        requestEncoding = request.getCharacterEncoding();
        multipartType = type;
        multipartBody = readBody(request);
        parseMultipart(true);
    }

    /**
     * Reads an application/x-www-form-urlencoded body. When the container has already read the
     * body (a servlet filter asked for a parameter), the posted fields are taken from its
     * parameters instead, leaving out those of the query string.
     */
    public void fillForm(HttpServletRequest request, ServletContext application) throws IOException {
        // Only POST bodies are read; any other method leaves the scope empty.
        if (!"POST".equalsIgnoreCase(request.getMethod())) {
            return;
        }
        String type = request.getContentType();
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            return;
        }
        // A missing content type is read as url-encoded; any other non-form type leaves the scope
        // empty.
        if (type != null && !type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
            return;
        }
        requestEncoding = request.getCharacterEncoding();
        urlEncodedBody = readBody(request);
        // An empty body means the container already consumed it, so the parameters are the only
        // source left.
        if (urlEncodedBody.length > 0) {
            parseUrlEncoded();
        } else {
            fillFromParameters(request);
        }
    }

    private void fillFromParameters(HttpServletRequest request) {
        // Any name that appears in the query string is skipped entirely, even when the same name
        // was also posted in the body.
        Set queryNames = new HashSet();
        String qs = request.getQueryString();
        if (qs != null) {
            String[] pairs = qs.split("&");
            for (int i = 0; i < pairs.length; i++) {
                int eq = pairs[i].indexOf('=');
                String name = UrlScope.decode(eq == -1 ? pairs[i] : pairs[i].substring(0, eq), charset());
                queryNames.add(name);
            }
        }
        Map params = request.getParameterMap();
        for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            String name = String.valueOf(e.getKey());
            if (queryNames.contains(name)) {
                continue;
            }
            String[] values = (String[]) e.getValue();
            for (int i = 0; values != null && i < values.length; i++) {
                addField(name, values[i]);
            }
        }
        updateFieldNames();
    }

    private static byte[] readBody(HttpServletRequest request) throws IOException {
        FusionContext fc = FusionContext.getCurrent();
        // Going through the context when it owns this request lets later readers still get the
        // body.
        if (fc != null && fc.getRequest() == request) {
            // read through the context, so that the body stays available to the page
            return fc.getRequestContent();
        }
        try {
            InputStream in = request.getInputStream();
            return in == null ? new byte[0] : IOUtils.toByteArray(in);
        } catch (IllegalStateException readerInUse) {
            // Thrown when the body was already opened as a reader; the form is then treated as
            // empty.
            return new byte[0];
        }
    }

    private void parseUrlEncoded() {
        String body;
        try {
            // ISO-8859-1 maps every byte to exactly one char, so no byte is lost before the names
            // and values are decoded in the form's charset.
            body = new String(urlEncodedBody, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            body = new String(urlEncodedBody);
        }
        String charset = charset();
        String[] pairs = body.split("&");
        for (int i = 0; i < pairs.length; i++) {
            // Trimmed pairs let "a=1&&b=2" skip its empty middle pair; a pair with no '=' becomes
            // a field with the value "".
            String pair = pairs[i].trim();
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            // Names are trimmed and empty ones dropped, so "=5" adds nothing.
            String name = UrlScope.decode(eq == -1 ? pair : pair.substring(0, eq), charset).trim();
            String value = eq == -1 ? "" : UrlScope.decode(pair.substring(eq + 1), charset);
            if (name.length() > 0) {
                addField(name, value);
            }
        }
        updateFieldNames();
    }

    /**
     * saveFiles is false when the fields are decoded again: the uploaded files are kept as they
     * were saved.
     */
    private void parseMultipart(boolean saveFiles) throws IOException {
        String charset = charset();
        try {
            // The content type carries the boundary, which MimeMultipart needs to split the kept
            // body into parts.
            MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(multipartBody, multipartType));
            int count = mp.getCount();
            for (int i = 0; i < count; i++) {
                BodyPart part = mp.getBodyPart(i);
                String[] disposition = part.getHeader("Content-Disposition");
                if (disposition == null || disposition.length == 0) {
                    continue;
                }
                // Only the first Content-Disposition header of a part is read.
                String header = reencode(disposition[0], charset);
                String name = headerParam(header, "name");
                if (name == null || name.length() == 0) {
                    continue;
                }
                String fileName = headerParam(header, "filename");
                // A part with no filename parameter is an ordinary field, its bytes decoded in the
                // form's charset.
                if (fileName == null) {
                    byte[] data = IOUtils.toByteArray(part.getInputStream());
                    addField(name, new String(data, charset));
                } else if (saveFiles) {
                    saveUpload(name, fileName, part);
                } else {
                    // On a second decoding an upload field takes the path saved the first time, or
                    // "" when no file was saved for it (an empty file input).
                    UploadedFile f = (UploadedFile) uploads.get(name.toUpperCase());
                    addField(name, f == null ? "" : f.tempFile.getPath());
                }
            }
        } catch (MessagingException e) {
            // Wrapped so callers only deal with IOException; the message of the MessagingException
            // is kept.
            throw new IOException("The multipart form data cannot be read: " + e.getMessage(), e);
        }
        updateFieldNames();
    }

    private void saveUpload(String name, String fileName, BodyPart part) throws IOException, MessagingException {
        // browsers may send the whole client path
        String clientName = fileName;
        // Keeps only the part after the last slash or backslash, so "C:\docs\a.txt" becomes
        // "a.txt".
        int slash = Math.max(clientName.lastIndexOf('/'), clientName.lastIndexOf('\\'));
        if (slash != -1) {
            clientName = clientName.substring(slash + 1);
        }
        if (clientName.length() == 0) {
            // a file input left empty
            addField(name, "");
            return;
        }
        // The file is added to tempFiles before any byte is written, so clear deletes it even when
        // the copy fails part way.
        File temp = File.createTempFile("neotmp", ".tmp", uploadDirectory());
        tempFiles.add(temp);
        long size = 0;
        InputStream in = part.getInputStream();
        OutputStream out = new FileOutputStream(temp);
        try {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                // The size is counted from the bytes actually copied, not from any header.
                size += n;
            }
        } finally {
            out.close();
            in.close();
        }
        String type = part.getContentType();
        // The original field name is kept in the record; only the map key is upper-cased.
        uploads.put(name.toUpperCase(), new UploadedFile(name, temp, clientName, type, size));
        addField(name, temp.getPath());
    }

    /**
     * Uses the runtime service's temporary cache directory when it gives one, else java.io.tmpdir;
     * a RuntimeException from the service counts as no directory, and a missing directory is
     * created.
     */
    private static File uploadDirectory() {
        File dir = null;
        try {
            RuntimeService rs = ServiceFactory.getRuntimeService();
            if (rs != null && rs.getTempCacheDirectory() != null) {
                dir = new File(rs.getTempCacheDirectory());
            }
        } catch (RuntimeException e) {
            dir = null;
        }
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"));
        }
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Header text arrives as ISO-8859-1 characters; field and file names are decoded in the
     * form's character set.
     */
    private static String reencode(String header, String charset) {
        try {
            // Turns each char back into its byte and decodes the bytes in charset; an unsupported
            // charset leaves the header as it came.
            return new String(header.getBytes("ISO-8859-1"), charset);
        } catch (UnsupportedEncodingException e) {
            return header;
        }
    }

    private static String headerParam(String header, String param) {
        String lower = header.toLowerCase();
        int from = 0;
        while (true) {
            // The search runs on a lower-cased copy, so "NAME=" matches as well, while the value
            // is cut from the original header to keep its case.
            int i = lower.indexOf(param + "=", from);
            if (i == -1) {
                return null;
            }
            // the whole parameter name: "name=" must not match inside "filename="
            if (i > 0 && Character.isLetterOrDigit(lower.charAt(i - 1))) {
                from = i + 1;
                continue;
            }
            // start points just past the '='.
            int start = i + param.length() + 1;
            // A quoted value runs to the next unescaped quote or to the end of the header, with \"
            // unescaped: filename="a\"b.txt" gives a"b.txt.
            if (start < header.length() && header.charAt(start) == '"') {
                StringBuffer sb = new StringBuffer();
                for (int k = start + 1; k < header.length(); k++) {
                    char c = header.charAt(k);
                    if (c == '\\' && k + 1 < header.length() && header.charAt(k + 1) == '"') {
                        sb.append('"');
                        k++;
                    } else if (c == '"') {
                        break;
                    } else {
                        sb.append(c);
                    }
                }
                return sb.toString();
            }
            // An unquoted value runs to the next ';' and is trimmed: "name= age ;" gives "age".
            int end = header.indexOf(';', start);
            return header.substring(start, end == -1 ? header.length() : end).trim();
        }
    }

    private void addField(String name, String value) {
        String upper = name.toUpperCase();
        if (!fieldNames.contains(upper)) {
            fieldNames.add(upper);
        }
        // The value is stored under the name as it came; only the name recorded for FIELDNAMES is
        // upper-cased.
        UrlScope.add(this, name, value);
    }

    private void updateFieldNames() {
        // A field posted under the name FIELDNAMES is left out of the list; fields b, a, b give
        // "B,A".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < fieldNames.size(); i++) {
            String n = (String) fieldNames.get(i);
            if (n.equals(FIELDNAMES)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(n);
        }
        // With no fields FIELDNAMES is not set at all.
        if (sb.length() > 0) {
            put(FIELDNAMES, sb.toString());
        }
    }

    private String charset() {
        String cs = getEncoding();
        // When neither SetEncoding nor the request gave a charset, the runtime's default is used.
        return cs != null ? cs : RuntimeServiceImpl.getDefaultCharset();
    }

    /*
     * Encoding
     */

    /**
     * Decodes the posted fields again in charset.
     */
    public void setEncoding(String charset, HttpServletRequest request, ServletContext application) throws IOException {
        // An unsupported charset is rejected before any state changes; null goes back to the
        // request's encoding.
        if (charset != null && !Charset.isSupported(charset)) {
            throw new UnsupportedEncodingException(charset);
        }
        encoding = charset;
        // super.clear, not this class's clear: the saved files, uploads, rules and kept bodies
        // must survive for the fields to be decoded again.
        super.clear();
        fieldNames.clear();
        if (multipartBody != null) {
            // false keeps the files saved the first time instead of writing new copies.
            parseMultipart(false);
        } else if (urlEncodedBody != null && urlEncodedBody.length > 0) {
            parseUrlEncoded();
        } else if (request != null && "POST".equalsIgnoreCase(request.getMethod())) {
            fillFromParameters(request);
        }
    }

    /**
     * The character set set by SetEncoding, else the request's; null when neither is known.
     */
    public String getEncoding() {
        return encoding != null ? encoding : requestEncoding;
    }

    /*
     * Uploads
     */

    public UploadedFile getUploadedFile(String fieldName) {
        // The lookup ignores case, matching the upper-case keys of uploads.
        return fieldName == null ? null : (UploadedFile) uploads.get(fieldName.toUpperCase());
    }

    public Map getUploadedFiles() {
        // A copy, so callers cannot change the uploads this scope deletes in clear.
        return new LinkedHashMap(uploads);
    }

    /**
     * Empties the scope and deletes the temporary files of the uploads.
     */
    public void clear() {
        super.clear();
        fieldNames.clear();
        for (Iterator it = tempFiles.iterator(); it.hasNext();) {
            File f = (File) it.next();
            if (f.exists()) {
                f.delete();
            }
        }
        tempFiles.clear();
        uploads.clear();
        rules.clear();
        // Once the bodies are dropped, a later setEncoding has nothing to decode except the
        // request's parameters.
        urlEncodedBody = null;
        multipartBody = null;
    }

    /*
     * Validation fields
     */

    /**
     * Takes the validation fields out of the scope and keeps their rules for
     * processServerSideValidation.
     */
    public void processSpecialFields() {
        // The keys are copied first because fields are removed inside the loop.
        Object[] keys = keySet().toArray();
        boolean removed = false;
        for (int i = 0; i < keys.length; i++) {
            String key = String.valueOf(keys[i]);
            // cfform names its fields' rules <field>_CFFORMREQUIRED, _CFFORMINTEGER, ...
            String lower = key.toLowerCase().replace("_cfform", "_");
            for (int s = 0; s < SUFFIXES.length; s++) {
                // A key matches when it ends with a suffix and has a field name before it; from
                // index 8 on it must also end with _cfform plus the suffix, so "zip_zipcode" stays
                // a field while "zip_cfformzipcode" becomes a rule.
                if (lower.endsWith(SUFFIXES[s]) && lower.length() > SUFFIXES[s].length()
                        && (s < CFFORM_ONLY || key.toLowerCase().endsWith("_cfform" + SUFFIXES[s].substring(1)))) {
                    // Measured on the shortened lower-case key: for "age_cfformrequired", lower is
                    // "age_required" (12 chars), minus "_required" (9) leaves 3, so the field is
                    // "age".
                    String field = key.substring(0, lower.length() - SUFFIXES[s].length());
                    // For most rules this value is the error message; for _range, _maxlength and
                    // _regex it is the bound, length or pattern.
                    Object message = get(key);
                    rules.add(new String[] { field, SUFFIXES[s], message == null ? "" : message.toString() });
                    remove(key);
                    // Removing it from fieldNames too keeps the rebuilt FIELDNAMES free of
                    // validation fields.
                    fieldNames.remove(key.toUpperCase());
                    removed = true;
                    break;
                }
            }
        }
        if (removed) {
            // FIELDNAMES itself is dropped first, so the rebuild below writes it fresh from the
            // remaining names.
            super.remove(FIELDNAMES);
            updateFieldNames();
        }
    }

    /**
     * Checks the fields against the validation rules; throws FormValidationException listing every
     * field that fails.
     */
    public void processServerSideValidation() {
        if (rules.isEmpty()) {
            return;
        }
        List errors = new ArrayList();
        for (int i = 0; i < rules.size(); i++) {
            String[] rule = (String[]) rules.get(i);
            // Values are trimmed before checking; a missing field is null, which only _required
            // and _noblanks reject.
            Object v = get(rule[0]);
            String value = v == null ? null : v.toString().trim();
            if (!check(rule[1], value, rule[2])) {
                String msg = rule[2];
                // For _range, _maxlength and _regex the third element holds the rule itself, not a
                // message, so a default message is used instead.
                if (msg.trim().length() == 0 || rule[1].equals("_range") || rule[1].equals("_maxlength")
                        || rule[1].equals("_regex")) {
                    msg = defaultMessage(rule[0], rule[1]);
                }
                errors.add(msg);
            }
        }
        // The rules are cleared whether or not something failed, so a second call checks nothing.
        rules.clear();
        if (!errors.isEmpty()) {
            throw new FormValidationException(errors);
        }
    }

    private static boolean check(String suffix, String value, String ruleValue) {
        if (suffix.equals("_required")) {
            // Because of the trim, a value of only spaces fails _required.
            return value != null && value.length() > 0;
        }
        // An empty value passes every optional check: an empty _integer field is valid.
        if (value == null || value.length() == 0) {
            // only _required and _noblanks ask for a value
            return !suffix.equals("_noblanks");
        }
        if (suffix.equals("_integer")) {
            try {
                // A leading '+' is allowed and the value must fit in a long, so "12.0" or
                // "99999999999999999999" fail.
                Long.parseLong(value.startsWith("+") ? value.substring(1) : value);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (suffix.equals("_float")) {
            return CFPage.IsNumeric(value);
        }
        if (suffix.equals("_range")) {
            if (!CFPage.IsNumeric(value)) {
                return false;
            }
            double d = Double.parseDouble(value);
            // "MIN=1 MAX=10" with value 11 fails because 11 > 10; a missing bound does not limit.
            Map bounds = parseRange(ruleValue);
            Double min = (Double) bounds.get("MIN");
            Double max = (Double) bounds.get("MAX");
            return (min == null || d >= min.doubleValue()) && (max == null || d <= max.doubleValue());
        }
        if (suffix.equals("_maxlength")) {
            try {
                // A maximum that is not an integer sets no limit, so the field passes.
                return value.length() <= Integer.parseInt(ruleValue.trim());
            } catch (NumberFormatException e) {
                return true;
            }
        }
        if (suffix.equals("_regex")) {
            try {
                // A CFTypeValidationException raised here makes the field fail.
                return CFTypeValidatorFactory.getRegExValidator(ruleValue).isValid(value);
            } catch (CFTypeValidationException e) {
                return false;
            }
        }
        // The remaining suffixes go to an extended validator named without the underscore, for
        // example "email" for _email.
        if (!suffix.endsWith("date") && !suffix.equals("_time")) {
            return CFTypeValidatorFactory.getExtendedValidator(suffix.substring(1)).isValid(value);
        }
        // _date, _eurodate, _usdate, _time
        return CFPage.IsDate(value);
    }

    private static Map parseRange(String ruleValue) {
        Map bounds = new HashMap();
        // Bounds are split on whitespace and upper-cased, so "min=1 max=10" works as well; a part
        // with no '=' is ignored.
        String[] parts = ruleValue.trim().toUpperCase().split("\\s+");
        for (int i = 0; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq == -1) {
                continue;
            }
            try {
                bounds.put(parts[i].substring(0, eq), Double.valueOf(parts[i].substring(eq + 1)));
            } catch (NumberFormatException e) {
                // a bound that is not a number does not limit
            }
        }
        return bounds;
    }

    /**
     * Rules with no message of their own get these texts; for other suffixes the name is used
     * without its underscore, so _email gives "must be a valid email.", and the date suffixes
     * share one text.
     */
    private static String defaultMessage(String field, String suffix) {
        if (suffix.equals("_required")) {
            return "The field " + field + " is required.";
        }
        if (suffix.equals("_integer")) {
            return "The value of " + field + " must be an integer.";
        }
        if (suffix.equals("_float")) {
            return "The value of " + field + " must be a number.";
        }
        if (suffix.equals("_range")) {
            return "The value of " + field + " is out of range.";
        }
        if (suffix.equals("_time")) {
            return "The value of " + field + " must be a time.";
        }
        if (suffix.equals("_maxlength")) {
            return "The value of " + field + " is too long.";
        }
        if (suffix.equals("_regex")) {
            return "The value of " + field + " does not match its pattern.";
        }
        if (!suffix.endsWith("date")) {
            return "The value of " + field + " must be a valid " + suffix.substring(1) + ".";
        }
        return "The value of " + field + " must be a date.";
    }

    /**
     * Posted form fields failed their server-side validation.
     */
    public static class FormValidationException extends ApplicationException {
        /**
         * errors joins errorList with "; ", in rule order.
         */
        public String errors;
        public List errorList;

        public FormValidationException(List errors) {
            super();
            this.errorList = errors;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < errors.size(); i++) {
                if (i > 0) {
                    sb.append("; ");
                }
                sb.append(errors.get(i));
            }
            this.errors = sb.toString();
        }
    }
}
