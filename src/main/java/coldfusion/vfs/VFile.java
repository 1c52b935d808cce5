/*
 * Presents a Commons VFS file as a java.io.File, so code that takes a File can also work with a
 * virtual-file-system URL. Path methods return the URL string itself. Query and change methods go
 * through the resolved FileObject and turn FileSystemException into the File-style failure value:
 * false, 0, or null. One process-wide StandardFileSystemManager, made on first use under the class
 * lock, resolves URLs unless a caller passes its own manager. Equality and hashing look only at
 * the URL string.
 */
package coldfusion.vfs;

import java.io.File;
import java.io.IOException;

import org.apache.commons.vfs2.FileObject;
import org.apache.commons.vfs2.FileSystemException;
import org.apache.commons.vfs2.FileSystemManager;
import org.apache.commons.vfs2.FileType;
import org.apache.commons.vfs2.impl.StandardFileSystemManager;

/**
 * A file named by a URL of a virtual file system (ram://, zip://, s3://, ...), reached through
 * Commons VFS. It stands in for java.io.File where the file functions take either.
 */
public class VFile extends File {

    private static final long serialVersionUID = 1L;

    private final String url;
    /**
     * Transient, so it is null after deserialization. getFileObject then resolves it again through
     * the shared manager, not through any manager given to the constructor.
     */
    private transient FileObject fileObject;

    /**
     * Shared by all instances and assigned only inside the synchronized getManager.
     */
    private static StandardFileSystemManager manager;

    public VFile(String url) throws FileSystemException {
        this(url, getManager());
    }

    /** The file system manager of the virtual files, with the standard providers. */
    public static synchronized FileSystemManager getManager() throws FileSystemException {
        if (manager == null) {
            // init runs before the field is assigned, so a caller never gets an uninitialized
            // manager. If init throws, the field stays null and the next call tries again.
            StandardFileSystemManager m = new StandardFileSystemManager();
            m.init();
            manager = m;
        }
        return manager;
    }

    public VFile(String url, FileSystemManager manager) throws FileSystemException {
        // File normalizes the string it is given (on Unix it collapses repeated slashes). The path
        // getters below therefore return url rather than that normalized path.
        super(url);
        this.url = url;
        // The URL is resolved right away, so an unknown scheme or a malformed URL fails in the
        // constructor instead of at first use.
        this.fileObject = manager.resolveFile(url);
    }

    /** The Commons VFS object of the file. */
    public FileObject getFileObject() throws FileSystemException {
        if (fileObject == null) {
            fileObject = getManager().resolveFile(url);
        }
        return fileObject;
    }

    public String getURL() {
        return url;
    }

    public String getPath() {
        return url;
    }

    public String getAbsolutePath() {
        return url;
    }

    public String getName() {
        try {
            // The base name is the last segment of the URL. If resolving fails, the name falls
            // back to File's reading of the normalized path.
            return getFileObject().getName().getBaseName();
        } catch (FileSystemException e) {
            return super.getName();
        }
    }

    public String getParent() {
        try {
            FileObject parent = getFileObject().getParent();
            // Gives the parent's full URL, not a plain path, and null when VFS reports no parent.
            return parent == null ? null : parent.getName().getURI();
        } catch (FileSystemException e) {
            return null;
        }
    }

    public boolean exists() {
        try {
            return getFileObject().exists();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean isFile() {
        try {
            return getFileObject().getType() == FileType.FILE;
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean isDirectory() {
        try {
            // hasChildren is true for FOLDER and FILE_OR_FOLDER types. A FILE_OR_FOLDER entry can
            // therefore be a directory here while isFile is false.
            return getFileObject().getType().hasChildren();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public long length() {
        try {
            // Folders and missing files report 0. The content size is read only for a plain file.
            return isFile() ? getFileObject().getContent().getSize() : 0L;
        } catch (FileSystemException e) {
            return 0L;
        }
    }

    public long lastModified() {
        try {
            return exists() ? getFileObject().getContent().getLastModifiedTime() : 0L;
        } catch (FileSystemException e) {
            return 0L;
        }
    }

    public boolean canRead() {
        try {
            return getFileObject().isReadable();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean canWrite() {
        try {
            return getFileObject().isWriteable();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean delete() {
        try {
            return getFileObject().delete();
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean mkdir() {
        try {
            // In Commons VFS, createFolder also creates missing ancestor folders and does nothing
            // if the folder already exists. Because of that, this returns true for an existing
            // folder as well.
            getFileObject().createFolder();
            return true;
        } catch (FileSystemException e) {
            return false;
        }
    }

    public boolean mkdirs() {
        // Works like File.mkdirs only because createFolder already creates the ancestors.
        return mkdir();
    }

    public boolean createNewFile() throws IOException {
        // Checking and creating are two separate steps. A failure in createFile reaches the caller
        // as a FileSystemException (an IOException), not as false.
        if (exists()) {
            return false;
        }
        getFileObject().createFile();
        return true;
    }

    public String[] list() {
        try {
            // getChildren throws for anything that is not a folder, so list returns null for a
            // plain file, matching File.list.
            FileObject[] children = getFileObject().getChildren();
            String[] names = new String[children.length];
            for (int i = 0; i < children.length; i++) {
                // Children are reported by base name only, like File.list, not by URL.
                names[i] = children[i].getName().getBaseName();
            }
            return names;
        } catch (FileSystemException e) {
            return null;
        }
    }

    public File getAbsoluteFile() {
        // The URL is already absolute, so the same object serves as its own absolute file.
        return this;
    }

    public String toString() {
        return url;
    }

    public boolean equals(Object o) {
        // Two VFiles from different managers are equal when their URL strings match. A VFile never
        // equals a plain File, even one with the same path.
        return o instanceof VFile && ((VFile) o).url.equals(url);
    }

    public int hashCode() {
        return url.hashCode();
    }
}
