/*
 * Runs one cffile action per tag. doStartTag trims and lowercases the action, sends it to a read,
 * write, copy, move, delete or upload routine, and returns SKIP_BODY. Attributes arrive through
 * setters into plain fields, and reset restores their defaults at construction and on release, so
 * a reused handler starts with no leftover values. The routines resolve path attributes through
 * fullPath and check file permission before touching disk; writing, copying, moving and saving an
 * upload then pass the resulting file to applyAttributes. Uploads read a FormScope, pick the saved
 * name by the nameconflict rule, describe each file in a struct and hand it to publish.
 */
package coldfusion.tagext.io;

import coldfusion.filter.FormScope;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;
import coldfusion.runtime.Struct;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.Permission;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.jsp.JspException;

/**
 * Tag handler for cffile: read, readbinary, write, append, copy, move, rename, delete, upload
 * and uploadall. The action is matched without regard to case. Paths that are not absolute are
 * taken from the directory of the running template.
 * <p>
 * An upload takes the file of a form field of the multipart request (see FormScope), saves it in
 * the destination under the nameconflict rule, and describes it in a struct: the result variable
 * when one is named, otherwise the CFFILE scope. uploadall does this for every file of the
 * request and gives an array of those structs.
 */
public class FileTag extends GenericTag
{
    /**
     * Single permission object shared by every instance and returned by getPermission.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cffile");

    /**
     * Sentinel for a mode attribute that was not given; while mode holds it, applyAttributes does
     * not set a Unix access mode.
     */
    private static final int DEF_MODE = -1;

    private String action;
    private String file;
    private String variable;
    private Object output;
    private boolean addnewline;
    private String attributes;
    private int mode;
    private String charset;
    private String source;
    private String destination;
    private String nameconflict;
    private String filefield;
    private String accept;
    private String result;
    private boolean fixnewline;
    private boolean strict;
    private String allowedextensions;
    private boolean continueonerror;
    private String errors;

    public FileTag()
    {
        reset();
    }

    private void reset()
    {
        action = null;
        file = null;
        variable = null;
        output = null;
        // With this default, text written or appended ends with the platform line separator unless
        // the tag sets addnewline to false.
        addnewline = true;
        attributes = null;
        mode = DEF_MODE;
        charset = null;
        source = null;
        destination = null;
        nameconflict = null;
        filefield = null;
        accept = null;
        result = null;
        fixnewline = false;
        // Defaults to true, so checkAccept matches MIME types in accept only against the content
        // type unless strict is set false.
        strict = true;
        allowedextensions = null;
        continueonerror = false;
        errors = null;
    }

    protected Permission getPermission()
    {
        return tp;
    }

    public void setAction(String action)
    {
        this.action = action;
    }

    public String getAction()
    {
        return action;
    }

    public void setFile(String file)
    {
        this.file = file;
    }

    public void setVariable(String variable)
    {
        this.variable = variable;
    }

    public void setOutput(Object output)
    {
        this.output = output;
    }

    public void setAddnewline(boolean addnewline)
    {
        this.addnewline = addnewline;
    }

    public void setAttributes(String attributes)
    {
        this.attributes = attributes;
    }

    public void setMode(int mode)
    {
        this.mode = mode;
    }

    public void setCharset(String charset)
    {
        // A null, empty or whitespace-only charset is stored as null, which doWrite replaces with
        // FileUtils.DEFAULT_CHARSET; any other value is kept trimmed.
        this.charset = charset == null || charset.trim().length() == 0 ? null : charset.trim();
    }

    public void setSource(String source)
    {
        this.source = source;
    }

    public void setDestination(String destination)
    {
        this.destination = destination;
    }

    public void setNameconflict(String nameconflict)
    {
        // Checked when set, not when run: null becomes "" and fails the test, so a blank
        // nameconflict throws. The stored form is trimmed and lowercase, so " MakeUnique " becomes
        // "makeunique". When the attribute is never set the field stays null, and each action
        // picks its own default: overwrite for write, error for upload.
        String n = nameconflict == null ? "" : nameconflict.trim().toLowerCase(Locale.ENGLISH);
        if (!(n.equals("error") || n.equals("skip") || n.equals("overwrite") || n.equals("makeunique")))
            throw new InvalidNameConflictException(nameconflict);
        this.nameconflict = n;
    }

    public void setFilefield(String filefield)
    {
        this.filefield = filefield;
    }

    public void setAccept(String accept)
    {
        this.accept = accept;
    }

    public void setResult(String result)
    {
        this.result = result;
    }

    public void setFixnewline(boolean fixnewline)
    {
        this.fixnewline = fixnewline;
    }

    public void setStrict(boolean strict)
    {
        this.strict = strict;
    }

    public void setAllowedextensions(String allowedextensions)
    {
        this.allowedextensions = allowedextensions;
    }

    public void setContinueonerror(boolean continueonerror)
    {
        this.continueonerror = continueonerror;
    }

    public void setErrors(String errors)
    {
        this.errors = errors;
    }

    public void release()
    {
        // Fields go back to their defaults before the base class releases its own state.
        reset();
        super.release();
    }

    public int doStartTag() throws JspException
    {
        onTagStart();
        // English locale keeps lowercasing independent of the server locale, so "Upload " selects
        // upload everywhere; a null action becomes "" and reaches InvalidFileActionException,
        // which carries the raw value. move and rename share one routine.
        String a = action == null ? "" : action.trim().toLowerCase(Locale.ENGLISH);
        if (a.equals("read"))
            doRead(false);
        else if (a.equals("readbinary"))
            doRead(true);
        else if (a.equals("write"))
            doWrite(false);
        else if (a.equals("append"))
            doWrite(true);
        else if (a.equals("copy"))
            doCopy();
        else if (a.equals("move") || a.equals("rename"))
            doMove(a);
        else if (a.equals("delete"))
            doDelete();
        else if (a.equals("upload"))
            doUpload(false);
        else if (a.equals("uploadall"))
            doUpload(true);
        else
            throw new InvalidFileActionException(action);
        // Reached only when the chosen routine returns normally; any exception thrown by a routine
        // skips it.
        onTagEnd();
        return SKIP_BODY;
    }

    private String required(String attr, String value)
    {
        // A whitespace-only value counts as missing; the value comes back untrimmed, so callers
        // trim it themselves, as fullPath does.
        if (value == null || value.trim().length() == 0)
            throw new MissingFileAttributeException(action, attr);
        return value;
    }

    private String fullPath(String path)
    {
        // The path is trimmed before resolving, so padded attribute values work; callers pass it
        // through required first, which rules out null.
        return Utils.getFileFullPath(path.trim(), pageContext);
    }

    // ---------------------------------------------------------------- read, write, append

    private void doRead(boolean binary)
    {
        // Attributes are checked before permission and permission before existence, so a missing
        // attribute is reported first. The path must be a regular file, so a directory also throws
        // FileNotFoundException.
        String path = fullPath(required("file", file));
        String var = required("variable", variable);
        checkFilePermission("read", path);
        File f = new File(path);
        if (!f.isFile())
            throw new FileUtils.FileNotFoundException(path);
        // readbinary stores a byte array, read stores text decoded with charset; the variable name
        // is used exactly as given, untrimmed.
        Object content = binary ? (Object) FileUtils.readBinaryFile(path) : FileUtils.readFile(path, charset);
        pageContext.setAttribute(var, content);
    }

    private void doWrite(boolean append)
    {
        String path = fullPath(required("file", file));
        // Only null is rejected; an empty output is allowed and, with addnewline, writes just a
        // line separator.
        if (output == null)
            throw new MissingFileAttributeException(action, "output");
        checkFilePermission("write", path);
        File f = new File(path);
        // nameconflict matters only for write over an existing file; append always extends the
        // file. With makeunique, report.txt becomes report1.txt, or the next free number.
        if (!append && f.exists())
        {
            String n = nameconflict == null ? "overwrite" : nameconflict;
            if (n.equals("skip"))
                return;
            if (n.equals("error"))
                throw new FileOverwriteException(path);
            if (n.equals("makeunique"))
                f = uniqueFile(f.getParentFile(), f.getName());
        }
        // Checked after the nameconflict step, so it applies to the file actually written,
        // possibly renamed; a directory path is rejected before a stream is opened.
        if (f.isDirectory())
            throw new InvalidDestinationException(path);
        if (DirFileUtils.isReadOnly(f))
            throw new DirFileIsReadOnlyException(f.getAbsolutePath(), append ? "Append" : "Write", "File");

        byte[] bytes;
        // Byte arrays are written unchanged, so fixnewline, addnewline and charset affect text
        // output only.
        if (output instanceof byte[])
        {
            bytes = (byte[]) output;
        }
        else
        {
            String text = Cast._String(output);
            if (fixnewline)
                text = text.replaceAll("\r\n|\r|\n", System.lineSeparator());
            if (addnewline)
                text = text + System.lineSeparator();
            String cs = charset == null ? FileUtils.DEFAULT_CHARSET : charset;
            try
            {
                // The whole text is encoded before the file is opened, so an unknown charset fails
                // as InvalidCharsetException without touching the file.
                bytes = text.getBytes(cs);
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                throw new InvalidCharsetException(cs);
            }
        }
        OutputStream os = null;
        try
        {
            // With append false the stream truncates an existing file; with true it adds after the
            // current end.
            os = new FileOutputStream(f, append);
            os.write(bytes);
        }
        catch (IOException e)
        {
            throw new SingleFileOperationException(append ? "append" : "write", e, f.getPath());
        }
        finally
        {
            // The stream is closed whether or not the write failed; an error from close itself is
            // not reported.
            try { if (os != null) os.close(); } catch (IOException e) {}
        }
        // Attributes and mode are applied only after the stream is closed.
        applyAttributes(f);
    }

    // ---------------------------------------------------------------- copy, move, delete

    private void doCopy()
    {
        String src = fullPath(required("source", source));
        String dest = fullPath(required("destination", destination));
        // Copy needs read permission on the source and write permission on the destination, both
        // checked before any disk access.
        checkFilePermission("read", src);
        checkFilePermission("write", dest);
        File s = new File(src);
        // The source must be a regular file; a directory or missing path throws
        // InvalidSourceException.
        if (!s.isFile())
            throw new InvalidSourceException(src);
        // FileUtils.determineDest computes the target file from the destination and the source's
        // directory and name; the read-only check and applyAttributes use that target, while
        // FileUtils.copy receives the raw destination path.
        File target = FileUtils.determineDest(dest, s.getParent(), s.getName());
        if (DirFileUtils.isReadOnly(target))
            throw new DirFileIsReadOnlyException(target.getAbsolutePath(), "Copy", "Destination");
        FileUtils.copy(src, dest);
        applyAttributes(target);
    }

    private void doMove(String a)
    {
        String src = fullPath(required("source", source));
        String dest = fullPath(required("destination", destination));
        checkFilePermission("read", src);
        // A move removes the source, so delete permission on it is required along with read.
        checkFilePermission("delete", src);
        checkFilePermission("write", dest);
        File s = new File(src);
        // The target is computed before the move and used afterwards, only to apply attributes and
        // mode to the moved file.
        File target = FileUtils.determineDest(dest, s.getParent(), s.getName());
        FileUtils.move(src, dest);
        applyAttributes(target);
    }

    private void doDelete()
    {
        String path = fullPath(required("file", file));
        checkFilePermission("delete", path);
        FileUtils.delete(path);
    }

    private void applyAttributes(File f)
    {
        // Nothing is applied when the file is absent. Attributes are set before the mode, and each
        // runs only when its attribute was given.
        if (!f.exists())
            return;
        if (attributes != null && attributes.trim().length() > 0)
            FileUtils.setFileAttributes(f, attributes);
        if (mode != DEF_MODE)
            FileUtils.setUnixAccessMode(f.getAbsolutePath(), mode);
    }

    // ---------------------------------------------------------------- upload

    private void doUpload(boolean all)
    {
        // The destination is resolved and checked for write once for the whole upload; filefield
        // is required only for a single upload.
        String destDir = fullPath(required("destination", destination));
        checkFilePermission("write", destDir);
        if (!all)
            required("filefield", filefield);

        FormScope form = fContext != null ? fContext.getFormScope() : null;
        boolean ownForm = false;
        // The request is parsed here only when there is no FormScope. If one exists but holds no
        // files, the content type is still checked, but the empty scope is kept. A type like
        // "multipart/form-data; boundary=x" passes the prefix test.
        if (form == null || form.getUploadedFiles().isEmpty())
        {
            String type = request == null ? null : request.getContentType();
            if (type == null || !type.toLowerCase(Locale.ENGLISH).startsWith("multipart/form-data"))
                throw new NotMultipartFormException();
            if (form == null)
            {
                // ownForm marks a FormScope built by this call; the finally block clears that one
                // only, and a FormScope taken from fContext is left as is.
                form = new FormScope();
                ownForm = true;
                try
                {
                    form.fillMultipart(request);
                }
                catch (IOException e)
                {
                    throw new SingleFileOperationException("upload", e, destDir);
                }
            }
        }
        try
        {
            if (all)
            {
                // results gets one struct per saved file, in the iteration order of
                // getUploadedFiles' values. Only ApplicationException is caught. Without
                // continueonerror, the first failure stops the loop and files saved before it stay
                // on disk; with it, a struct of clientFile, fieldName and message goes to
                // failures.
                Array results = new Array();
                Array failures = new Array();
                for (Iterator it = form.getUploadedFiles().values().iterator(); it.hasNext();)
                {
                    FormScope.UploadedFile up = (FormScope.UploadedFile) it.next();
                    try
                    {
                        results.add(saveUpload(up, destDir));
                    }
                    catch (ApplicationException e)
                    {
                        if (!continueonerror)
                            throw e;
                        Struct err = new Struct();
                        err.put("clientFile", up.clientFileName);
                        err.put("fieldName", up.fieldName);
                        err.put("message", e.getMessage());
                        failures.add(err);
                    }
                }
                // failures is stored only when an errors variable is named; otherwise it is
                // dropped.
                if (errors != null && errors.trim().length() > 0)
                    pageContext.setAttribute(errors.trim(), failures);
                // The results array is passed without an UploadedFile; publish decides from its
                // type where it goes.
                publish(results, null);
            }
            else
            {
                // filefield was required above, so trimming here cannot meet null.
                FormScope.UploadedFile up = findUpload(form, filefield.trim());
                publish(saveUpload(up, destDir), up);
            }
        }
        finally
        {
            // The finally block runs on success and on failure alike, so a FormScope built here is
            // cleared either way.
            if (ownForm)
                form.clear();
        }
    }

    private FormScope.UploadedFile findUpload(FormScope form, String field)
    {
        String name = field;
        // The "form." prefix is matched ignoring case and stripped, so "FORM.photo" looks up the
        // field "photo".
        if (name.regionMatches(true, 0, "form.", 0, 5))
            name = name.substring(5);
        FormScope.UploadedFile up = form.getUploadedFile(name);
        if (up == null)
        {
            // the field's value (the temporary file) may have been passed instead of its name
            Map uploads = form.getUploadedFiles();
            // The fallback compares the field exactly as given, prefix included, with each
            // temporary file's path and absolute path; the first match wins.
            for (Iterator it = uploads.values().iterator(); it.hasNext();)
            {
                FormScope.UploadedFile u = (FormScope.UploadedFile) it.next();
                if (u.tempFile.getPath().equals(field) || u.tempFile.getAbsolutePath().equals(field))
                {
                    up = u;
                    break;
                }
            }
        }
        // The exception reports the field as passed, not the stripped name.
        if (up == null)
            throw new UploadFieldNotFoundException(field);
        return up;
    }

    private Struct saveUpload(FormScope.UploadedFile up, String destPath)
    {
        // Only the last segment after either separator is kept, so "C:\docs\a.b.jpg" gives
        // "a.b.jpg"; a missing content type counts as application/octet-stream. checkAccept runs
        // before any disk access, so a rejected file is never written.
        String clientFile = baseName(up.clientFileName);
        String contentType = up.contentType == null ? "application/octet-stream" : up.contentType;
        checkAccept(clientFile, contentType);

        File dest = new File(destPath);
        File dir;
        String serverName;
        // The destination is a directory when it exists as one or ends with a separator; the file
        // is then saved under the client name. Otherwise its last segment is the server name, so
        // "/up/photo.png" saves as photo.png in /up.
        boolean dirGiven = dest.isDirectory() || destPath.endsWith("/") || destPath.endsWith("\\");
        if (dirGiven)
        {
            dir = dest;
            serverName = clientFile;
        }
        else
        {
            dir = dest.getParentFile();
            serverName = dest.getName();
        }
        // dir is null for a destination with no parent; a separator-ended path that does not exist
        // also fails here.
        if (dir == null || !dir.isDirectory())
            throw new InvalidDestinationException(destPath);

        File target = new File(dir, serverName);
        // attempted keeps the name chosen before makeunique, so it differs from serverFile only
        // when the file was renamed.
        String attempted = serverName;
        boolean existed = target.exists();
        long oldSize = existed ? target.length() : 0;
        boolean saved = true, overwritten = false, renamed = false;
        // Uploads default to error, unlike write's overwrite. With skip nothing is copied, but the
        // struct is still built with fileWasSaved false; only overwrite checks that the existing
        // file is writable.
        String n = nameconflict == null ? "error" : nameconflict;
        if (existed)
        {
            if (n.equals("error"))
                throw new FileOverwriteException(target.getAbsolutePath());
            if (n.equals("skip"))
                saved = false;
            else if (n.equals("makeunique"))
            {
                target = uniqueFile(dir, serverName);
                renamed = true;
            }
            else
            {
                if (DirFileUtils.isReadOnly(target))
                    throw new DirFileIsReadOnlyException(target.getAbsolutePath(), "Upload", "Destination");
                overwritten = true;
            }
        }
        if (saved)
        {
            try
            {
                // REPLACE_EXISTING lets the overwrite case replace the existing file. The
                // temporary file is copied, not moved, so it stays where FormScope put it.
                Files.copy(up.tempFile.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            catch (IOException e)
            {
                throw new MultipleFileOperationException("upload", e, up.tempFile.getPath(), target.getPath());
            }
            // Only a saved file receives attributes and mode.
            applyAttributes(target);
        }

        Struct s = new Struct();
        s.put("attemptedServerFile", attempted);
        s.put("clientDirectory", clientDirectory(up.clientFileName));
        s.put("clientFile", clientFile);
        s.put("clientFileExt", extension(clientFile));
        s.put("clientFileName", stem(clientFile));
        // "text/plain; charset=UTF-8" gives contentType "text" and contentSubType "plain"; a type
        // without a slash is all main type with an empty subtype.
        int slash = contentType.indexOf('/');
        String mainType = slash < 0 ? contentType : contentType.substring(0, slash);
        String subType = slash < 0 ? "" : contentType.substring(slash + 1);
        int semi = subType.indexOf(';');
        if (semi >= 0)
            subType = subType.substring(0, semi);
        s.put("contentType", mainType.trim());
        s.put("contentSubType", subType.trim());
        s.put("fileExisted", Boolean.valueOf(existed));
        // fileSize is the uploaded size from the form, not read from disk; oldFileSize is the size
        // of the file that was there before, 0 when none. fileWasAppended is always false for
        // uploads.
        s.put("fileSize", Long.valueOf(up.size));
        s.put("fileWasAppended", Boolean.FALSE);
        s.put("fileWasOverwritten", Boolean.valueOf(overwritten));
        s.put("fileWasRenamed", Boolean.valueOf(renamed));
        s.put("fileWasSaved", Boolean.valueOf(saved));
        s.put("oldFileSize", Long.valueOf(oldSize));
        s.put("serverDirectory", dir.getAbsolutePath());
        s.put("serverFile", target.getName());
        s.put("serverFileExt", extension(target.getName()));
        s.put("serverFileName", stem(target.getName()));
        File info = saved || existed ? target : null;
        OleDateTime created = null, modified = null, accessed = null;
        // Times come from the target; with skip this is the file that was already there.
        if (info != null && info.exists())
        {
            try
            {
                BasicFileAttributes attrs = Files.readAttributes(info.toPath(), BasicFileAttributes.class);
                created = new OleDateTime(attrs.creationTime().toMillis());
                modified = new OleDateTime(attrs.lastModifiedTime().toMillis());
                accessed = new OleDateTime(attrs.lastAccessTime().toMillis());
            }
            catch (IOException e)
            {
                // If the attributes cannot be read, all three times fall back to the last-modified
                // time.
                modified = new OleDateTime(info.lastModified());
                created = modified;
                accessed = modified;
            }
        }
        // Times that could not be found are stored as "" rather than null.
        s.put("timeCreated", created == null ? (Object) "" : created);
        s.put("timeLastModified", modified == null ? (Object) "" : modified);
        s.put("dateLastAccessed", accessed == null ? (Object) "" : accessed);
        return s;
    }

    private void publish(Object value, FormScope.UploadedFile up)
    {
        // A non-blank result wins: the value is stored under the trimmed name and the file scope
        // is left untouched.
        if (result != null && result.trim().length() > 0)
        {
            pageContext.setAttribute(result.trim(), value);
            return;
        }
        // A Map replaces the file scope wholesale; clearing first keeps keys from an earlier
        // upload from lingering. Any other value, or a missing file scope, goes to the cffile
        // attribute.
        if (value instanceof Map && fContext != null && fContext.fileScope != null)
        {
            fContext.fileScope.clear();
            Map m = (Map) value;
            for (Iterator it = m.entrySet().iterator(); it.hasNext();)
            {
                Map.Entry e = (Map.Entry) it.next();
                fContext.fileScope.put(e.getKey(), e.getValue());
            }
        }
        else
        {
            pageContext.setAttribute("cffile", value);
        }
    }

    /**
     * accept is a list of MIME types (image/jpeg, image/*) and file extensions (.jpg); with
     * strict false, the extension of the client file may match a listed type's subtype too.
     */
    private void checkAccept(String clientFile, String contentType)
    {
        // The extension is lowercased once for both checks. allowedextensions and accept are
        // independent, and when both are given a file must pass both; a blank accept allows
        // anything that passed allowedextensions.
        String ext = extension(clientFile).toLowerCase(Locale.ENGLISH);
        if (allowedextensions != null && allowedextensions.trim().length() > 0)
        {
            if (!listHasExtension(allowedextensions, ext))
                throw new UploadNotAcceptedException(clientFile, contentType, allowedextensions);
        }
        if (accept == null || accept.trim().length() == 0)
            return;
        // Parameters after ';' are dropped, so "image/png; q=1" compares as "image/png".
        String type = contentType.toLowerCase(Locale.ENGLISH);
        int semi = type.indexOf(';');
        if (semi >= 0)
            type = type.substring(0, semi).trim();
        String[] items = accept.split(",");
        for (int i = 0; i < items.length; i++)
        {
            String item = items[i].trim().toLowerCase(Locale.ENGLISH);
            if (item.length() == 0)
                continue;
            if (item.startsWith("."))
            {
                if (item.substring(1).equals(ext))
                    return;
            }
            else if (item.equals("*/*") || item.equals("*"))
            {
                return;
            }
            else if (item.endsWith("/*"))
            {
                if (type.startsWith(item.substring(0, item.length() - 1)))
                    return;
            }
            else if (item.equals(type))
            {
                return;
            }
            else if (!strict && item.indexOf('/') > 0 && item.substring(item.indexOf('/') + 1).equals(ext))
            {
                return;
            }
        }
        throw new UploadNotAcceptedException(clientFile, contentType, accept);
    }

    private static boolean listHasExtension(String list, String ext)
    {
        String[] items = list.split(",");
        for (int i = 0; i < items.length; i++)
        {
            String item = items[i].trim().toLowerCase(Locale.ENGLISH);
            // "*.jpg", ".jpg" and "jpg" all reduce to "jpg", and a lone "*" allows every
            // extension; list items are lowercased here, the extension by the caller.
            if (item.startsWith("*") && item.length() > 1)
                item = item.substring(1);
            if (item.startsWith("."))
                item = item.substring(1);
            if (item.equals("*") || item.equals(ext))
                return true;
        }
        return false;
    }

    private static File uniqueFile(File dir, String name)
    {
        String stem = stem(name);
        String ext = extension(name);
        File f = new File(dir, name);
        // A counter from 1 goes between stem and extension: report.txt tries report1.txt,
        // report2.txt and so on, and "notes" tries "notes1". Only the last dot counts, so a.tar.gz
        // becomes a.tar1.gz.
        for (int i = 1; f.exists(); i++)
            f = new File(dir, stem + i + (ext.length() > 0 ? "." + ext : ""));
        return f;
    }

    private static String baseName(String clientFile)
    {
        if (clientFile == null)
            return "";
        // Math.max takes the later separator of either kind; with none it is -1 and substring(0)
        // keeps the whole name.
        int i = Math.max(clientFile.lastIndexOf('/'), clientFile.lastIndexOf('\\'));
        return clientFile.substring(i + 1);
    }

    private static String clientDirectory(String clientFile)
    {
        if (clientFile == null)
            return "";
        int i = Math.max(clientFile.lastIndexOf('/'), clientFile.lastIndexOf('\\'));
        // The directory excludes the final separator; a bare name gives "".
        return i < 0 ? "" : clientFile.substring(0, i);
    }

    private static String extension(String name)
    {
        // Only the last dot counts: "archive.tar.gz" gives "gz", ".htaccess" gives "htaccess" with
        // stem "", and "name." gives "".
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    private static String stem(String name)
    {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    // ---------------------------------------------------------------- exceptions

    public static class InvalidFileActionException extends ApplicationException
    {
        public final String action;

        public InvalidFileActionException(String action)
        {
            this.action = action;
        }
    }

    public static class MissingFileAttributeException extends ApplicationException
    {
        public final String action;
        public final String attribute;

        public MissingFileAttributeException(String action, String attribute)
        {
            this.action = action;
            this.attribute = attribute;
        }
    }

    public static class InvalidNameConflictException extends ApplicationException
    {
        public final String nameconflict;

        public InvalidNameConflictException(String nameconflict)
        {
            this.nameconflict = nameconflict;
        }
    }

    public static class SourceEqualsDestinationException extends ApplicationException
    {
        public final String source;

        public SourceEqualsDestinationException(String source)
        {
            this.source = source;
        }
    }

    public static class DirFileIsReadOnlyException extends ApplicationException
    {
        public final String path;
        public final String operation;
        public final String role;

        public DirFileIsReadOnlyException(String path, String operation, String role)
        {
            this.path = path;
            this.operation = operation;
            this.role = role;
        }
    }

    public static class InvalidSourceException extends ApplicationException
    {
        public final String source;

        public InvalidSourceException(String source)
        {
            this.source = source;
        }
    }

    public static class InvalidDestinationException extends ApplicationException
    {
        public final String destination;

        public InvalidDestinationException(String destination)
        {
            this.destination = destination;
        }
    }

    public static class SingleFileOperationException extends ApplicationException
    {
        public final String action;
        public final String file;
        public final String reason;

        public SingleFileOperationException(String action, Throwable e, String file)
        {
            // The cause is kept; reason is its message text, or the string "null" when the cause
            // has no message.
            super(e);
            this.action = action;
            this.file = file;
            this.reason = e == null ? "" : String.valueOf(e.getMessage());
        }
    }

    public static class MultipleFileOperationException extends ApplicationException
    {
        public final String action;
        public final String source;
        public final String destination;
        public final String reason;

        public MultipleFileOperationException(String action, Throwable e, String source, String destination)
        {
            super(e);
            this.action = action;
            this.source = source;
            this.destination = destination;
            this.reason = e == null ? "" : String.valueOf(e.getMessage());
        }
    }

    /** The file exists and the nameconflict rule is error. */
    public static class FileOverwriteException extends ApplicationException
    {
        public final String file;

        public FileOverwriteException(String file)
        {
            this.file = file;
        }
    }

    public static class NotMultipartFormException extends ApplicationException
    {
    }

    public static class UploadFieldNotFoundException extends ApplicationException
    {
        public final String filefield;

        public UploadFieldNotFoundException(String filefield)
        {
            this.filefield = filefield;
        }
    }

    public static class UploadNotAcceptedException extends ApplicationException
    {
        public final String clientFile;
        public final String contentType;
        public final String accepted;

        public UploadNotAcceptedException(String clientFile, String contentType, String accepted)
        {
            this.clientFile = clientFile;
            this.contentType = contentType;
            this.accepted = accepted;
        }
    }
}
