// Stand-in for the PDF toolkit API (not available from a registry): a PDF document, held in memory as a PDFBox document.
package com.adobe.internal.pdftoolkit.pdf.document;

import com.adobe.internal.io.ByteReader;
import com.adobe.internal.io.ByteWriter;
import com.adobe.internal.pdftoolkit.core.cos.PDFCore;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFIOException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidDocumentException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFInvalidParameterException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityAuthorizationException;
import com.adobe.internal.pdftoolkit.core.exceptions.PDFSecurityException;
import com.adobe.internal.pdftoolkit.core.permissionprovider.ObjectOperations;
import com.adobe.internal.pdftoolkit.core.securityframework.SecurityLock;
import com.adobe.internal.pdftoolkit.pdf.interactive.PDFViewerPreferences;
import com.adobe.internal.pdftoolkit.pdf.interactive.forms.PDFInteractiveForm;
import com.adobe.internal.pdftoolkit.pdf.page.PDFPageTree;
import com.adobe.internal.pdftoolkit.services.security.SecurityKeyPassword;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSDocument;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSObject;
import org.apache.pdfbox.cos.COSUpdateInfo;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.encryption.PDEncryption;
import org.apache.pdfbox.pdmodel.encryption.PublicKeySecurityHandler;
import org.apache.pdfbox.pdmodel.encryption.StandardSecurityHandler;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences;

public class PDFDocument extends PDFCore {

    // The padding of the standard security handler, which ends every recovered user password.
    private static final byte[] PADDING = {
        (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
        (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
        (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
        (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    private PDDocument pd;                // null while an encrypted file is locked, and after close
    private final byte[] encryptedSource; // the encrypted bytes, so that passwords can be tried on them
    private final boolean encrypted;
    private final PDFVersion originalVersion;
    private boolean unlocked;
    private AccessPermission access;      // what the current unlock allows
    private byte[] ownerPassword;
    private byte[] userPassword;
    private boolean closed;
    private PDFVersion saveVersion;

    private PDFDocument(PDDocument pd, byte[] encryptedSource, boolean encrypted, PDFVersion version) {
        this.pd = pd;
        this.encryptedSource = encryptedSource;
        this.encrypted = encrypted;
        this.originalVersion = version;
    }

    /** Reads the whole document into memory and closes the reader. */
    public static PDFDocument newInstance(ByteReader reader, PDFOpenOptions options)
            throws PDFInvalidDocumentException, PDFSecurityException, PDFIOException {
        if (reader == null) {
            throw new PDFIOException("There is no document to read");
        }
        byte[] bytes;
        try {
            long length = reader.length();
            bytes = new byte[(int) length];
            for (int off = 0; off < bytes.length; ) {
                int n = reader.read(off, bytes, off, bytes.length - off);
                if (n < 0) {
                    bytes = Arrays.copyOf(bytes, off);
                    break;
                }
                off += n;
            }
        } catch (IOException e) {
            throw new PDFIOException("The document could not be read: " + e.getMessage(), e);
        } finally {
            try {
                reader.close(); // everything is in memory now, so the file is free again
            } catch (IOException e) {
                // the bytes are read; a reader that fails to close holds nothing we need
            }
        }
        try {
            PDDocument d = PDDocument.load(bytes);
            boolean enc = d.isEncrypted();
            return new PDFDocument(d, enc ? bytes : null, enc, PDFVersion.of(d.getVersion()));
        } catch (InvalidPasswordException e) {
            // encrypted, and the empty user password does not open it: locked until unlock
            return new PDFDocument(null, bytes, true, PDFVersion.of(headerVersion(bytes)));
        } catch (IOException e) {
            if (new String(bytes, StandardCharsets.ISO_8859_1).contains("/" + PublicKeySecurityHandler.FILTER)) {
                throw new PDFSecurityException("Certificate-encrypted documents cannot be opened", e);
            }
            throw new PDFInvalidDocumentException("The data is not a valid PDF document: " + e.getMessage(), e);
        }
    }

    /** A new document without pages. */
    public static PDFDocument newInstance(PDFOpenOptions options) {
        return new PDFDocument(new PDDocument(MemoryUsageSetting.setupMainMemoryOnly()), null, false, PDFVersion.of(1.4f));
    }

    private static float headerVersion(byte[] bytes) {
        String head = new String(bytes, 0, Math.min(bytes.length, 1024), StandardCharsets.ISO_8859_1);
        int i = head.indexOf("%PDF-");
        try {
            return i < 0 ? 1.4f : Float.parseFloat(head.substring(i + 5, i + 8));
        } catch (RuntimeException e) {
            return 1.4f;
        }
    }

    /** The PDFBox document behind this one, for the toolkit's services. */
    public PDDocument getPDDocument() throws PDFInvalidDocumentException, PDFSecurityException {
        if (closed) {
            throw new PDFInvalidDocumentException("The document has been closed");
        }
        if (pd == null) {
            throw new PDFSecurityException("The document is encrypted and has not been opened with its password");
        }
        return pd;
    }

    /** Null once the document is closed (or while it is locked). */
    public COSDocument getCosDocument() {
        return closed || pd == null ? null : pd.getDocument();
    }

    public void close() {
        closed = true;
        if (pd != null) {
            try {
                pd.close();
            } catch (IOException e) {
                // the document lives in memory; nothing is left to release
            }
            pd = null;
        }
    }

    public PDFPageTree requirePages() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        return new PDFPageTree(this);
    }

    public PDFCatalog requireCatalog() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        return new PDFCatalog(getPDDocument().getDocumentCatalog());
    }

    /** The form, or null when the document has none. */
    public PDFInteractiveForm getInteractiveForm() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDAcroForm form = getPDDocument().getDocumentCatalog().getAcroForm(null);
        return form == null ? null : new PDFInteractiveForm(form);
    }

    /** The document information dictionary, or null when the document has none. */
    public PDFDocumentInfo getDocumentInfo() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDDocument d = getPDDocument();
        if (!(d.getDocument().getTrailer().getDictionaryObject(COSName.INFO) instanceof COSDictionary)) {
            return null;
        }
        return new PDFDocumentInfo(d.getDocumentInformation());
    }

    public void setDocumentInfo(PDFDocumentInfo info) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        getPDDocument().setDocumentInformation(info.getPDInformation());
    }

    /** Null when the document sets no viewer preferences. */
    public PDFViewerPreferences getViewerPreferences() throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException {
        PDViewerPreferences prefs = getPDDocument().getDocumentCatalog().getViewerPreferences();
        return prefs == null ? null : new PDFViewerPreferences(getPDDocument().getDocumentCatalog(), prefs);
    }

    public PDFVersion getOriginalVersion() {
        return originalVersion;
    }

    /** The version written by the next full save. */
    public void setToSaveVersion(PDFVersion version) {
        this.saveVersion = version;
    }

    // ---- security

    public boolean isEncrypted() {
        return encrypted;
    }

    public PDFEncryptionType getEncryptionType() {
        if (!encrypted) {
            return PDFEncryptionType.None;
        }
        if (pd == null) {
            return PDFEncryptionType.Password;
        }
        String filter = pd.getEncryption().getFilter();
        if (StandardSecurityHandler.FILTER.equals(filter)) {
            return PDFEncryptionType.Password;
        }
        return PublicKeySecurityHandler.FILTER.equals(filter) ? PDFEncryptionType.PKI : PDFEncryptionType.Other;
    }

    public boolean isUnlocked() {
        return !encrypted || unlocked;
    }

    /** Forgets the password the document was unlocked with; its content stays readable. */
    public void resetUnlock() {
        unlocked = false;
        access = null;
        ownerPassword = null;
        userPassword = null;
    }

    /** Opens the document with the key's password, as owner when it is the owner password. */
    public void unlock(SecurityKeyPassword key) throws PDFSecurityException {
        if (!encrypted) {
            unlocked = true;
            return;
        }
        if (closed) {
            throw new PDFSecurityException("The document has been closed");
        }
        byte[] pw = key.getPasswordToTry();
        PDDocument trial;
        try {
            trial = PDDocument.load(encryptedSource, new String(pw, StandardCharsets.ISO_8859_1));
        } catch (InvalidPasswordException e) {
            throw new PDFSecurityAuthorizationException("The password does not open this document");
        } catch (IOException e) {
            throw new PDFSecurityException("The document could not be decrypted: " + e.getMessage(), e);
        }
        AccessPermission ap = trial.getCurrentAccessPermission();
        if (pd == null) {
            pd = trial;
        } else {
            try {
                trial.close();
            } catch (IOException e) {
                // only used to check the password
            }
        }
        unlocked = true;
        access = ap;
        if (ap.isOwnerPermission()) {
            ownerPassword = pw;
            userPassword = recoverUserPassword(pw);
        } else {
            ownerPassword = null;
            userPassword = pw;
        }
    }

    /** The owner password the document is unlocked with, or null. */
    public byte[] getKnownOwnerPassword() {
        return ownerPassword == null ? null : ownerPassword.clone();
    }

    /** The user password, when the unlock made it known; otherwise null. */
    public byte[] getKnownUserPassword() {
        return userPassword == null ? null : userPassword.clone();
    }

    private byte[] recoverUserPassword(byte[] owner) {
        try {
            PDEncryption enc = pd.getEncryption();
            if (enc.getRevision() > 4) {
                return null; // AES-256: the user password cannot be derived from the owner password
            }
            byte[] padded = new StandardSecurityHandler().getUserPassword(owner, enc.getOwnerKey(), enc.getRevision(), enc.getLength() / 8);
            for (int k = 0; k <= padded.length; k++) {
                int rest = padded.length - k;
                if (Arrays.equals(Arrays.copyOfRange(padded, k, padded.length), Arrays.copyOf(PADDING, rest))) {
                    return Arrays.copyOf(padded, k);
                }
            }
            return padded;
        } catch (IOException e) {
            return null;
        }
    }

    /** Whether the document's security allows the operation to whoever opened it. */
    public boolean permits(ObjectOperations operation) {
        if (!encrypted) {
            return true;
        }
        AccessPermission ap = unlocked ? access : (pd != null && !closed ? pd.getCurrentAccessPermission() : null);
        if (ap == null) {
            return false;
        }
        return ap.isOwnerPermission() || operation.allowedBy(ap.getPermissionBytes());
    }

    /** The user permission bits P the document's encryption declares; -1 (all) when it has none. */
    public int getPermissionBits() {
        if (!encrypted) {
            return -1;
        }
        return pd == null || closed ? 0 : pd.getEncryption().getPermissions();
    }

    // ---- saving

    public void saveFull(ByteWriter out) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        saveFull(out, null);
    }

    /**
     * A full save. An encrypted document saved without new security keeps its own: it is then
     * written as an incremental update, the one way PDFBox reuses the document's key.
     */
    public void saveFull(ByteWriter out, PDFSaveFullOptions options)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        PDDocument d = getPDDocument();
        SecurityLock lock = options == null ? null : options.getSecurityLock();
        try {
            if (lock == null && encrypted && !d.isAllSecurityToBeRemoved()) {
                writeIncremental(d, out);
                return;
            }
            if (lock != null) {
                lock.lock(d);
            }
            if (saveVersion != null) {
                d.getDocument().setVersion(saveVersion.floatValue());
                d.getDocumentCatalog().getCOSObject().removeItem(COSName.VERSION);
            }
            d.save(new WriterStream(out));
        } catch (IOException e) {
            throw new PDFIOException("The document could not be saved: " + e.getMessage(), e);
        }
    }

    public void saveIncremental(ByteWriter out) throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        saveIncremental(out, null);
    }

    /** Appends the changes to the bytes the document was read from. */
    public void saveIncremental(ByteWriter out, PDFSaveIncrementalOptions options)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        try {
            writeIncremental(getPDDocument(), out);
        } catch (IOException e) {
            throw new PDFIOException("The document could not be saved: " + e.getMessage(), e);
        }
    }

    public void saveLinear(ByteWriter out, PDFSaveLinearOptions options)
            throws PDFInvalidDocumentException, PDFIOException, PDFSecurityException, PDFInvalidParameterException {
        throw new PDFInvalidParameterException("Saving a linearized (fast web view) document is not supported; save it in full instead");
    }

    private void writeIncremental(PDDocument d, ByteWriter out) throws IOException, PDFInvalidParameterException {
        // Every object is marked changed, so the update carries the document's whole present state.
        for (COSObject o : d.getDocument().getObjects()) {
            o.setNeedToBeUpdated(true);
            COSBase b = o.getObject();
            if (b instanceof COSUpdateInfo) {
                ((COSUpdateInfo) b).setNeedToBeUpdated(true);
            }
        }
        d.getDocument().getTrailer().setNeedToBeUpdated(true);
        d.getDocumentCatalog().getCOSObject().setNeedToBeUpdated(true);
        try {
            d.saveIncremental(new WriterStream(out));
        } catch (IllegalStateException e) {
            if (encrypted) {
                throw new PDFInvalidParameterException("The encrypted document cannot be saved without new security", e);
            }
            d.save(new WriterStream(out)); // a new document has nothing to append to
        }
    }

    /** Writes sequentially into a ByteWriter; closing it leaves the writer open. */
    private static final class WriterStream extends OutputStream {
        private final ByteWriter out;
        private long pos;

        WriterStream(ByteWriter out) {
            this.out = out;
        }

        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        public void write(byte[] b, int off, int len) throws IOException {
            out.write(pos, b, off, len);
            pos += len;
        }
    }
}
