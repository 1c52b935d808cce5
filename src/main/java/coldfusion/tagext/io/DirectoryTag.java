/*
 * Runs one directory operation per tag use: list, create, delete or rename, chosen by the action
 * attribute, which defaults to "List". doStartTag builds a File from directory and branches on
 * action. Listing gathers entries either from one directory or through recursiveGetFiles,
 * optionally sorts them, and stores a FileListTable in page scope under name. A recursive delete
 * walks the tree through recursiveRemoveDir. checkTimeout runs between the longer steps, so a
 * request past its time limit stops with RequestTimedOutException, and release puts every
 * attribute field back to its constructor default.
 */
package coldfusion.tagext.io;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.util.ExtensionFilter;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.Tag;

public class DirectoryTag extends GenericTag
{

    /**
     * getPermission returns this one shared instance for every tag of this class.
     */
    private static final GenericTagPermission tp = new GenericTagPermission("cfdirectory");

    /**
     * Marks that no mode attribute was given; the constructor and release both set it.
     */
    protected static final int DEF_MODE = -1;

    protected String action;
    protected String directory;
    protected String name;
    /**
     * Built from the filter attribute string. Null means no filtering, which both the flat listing
     * and recursiveGetFiles treat as accepting every entry.
     */
    protected ExtensionFilter filter;
    /**
     * Unix permission mode that the create action passes to FileUtils.setUnixModes.
     */
    protected int mode;
    /**
     * Comma-separated sort spec; each token is upper-cased and trimmed before it is added to
     * MultiColumnSorter.
     */
    protected String sort;
    protected String newdirectory;
    /**
     * For list it descends into subdirectories; for delete it allows removing a directory that is
     * not empty.
     */
    protected boolean recurse;
    /**
     * Only the value "name", in any case, changes the output, to a one-column listing.
     */
    protected String listinfo;
    /**
     * One of the TYPE_ constants; FileListTable.populate uses it to keep directories, files or
     * both.
     */
    protected int type;

    protected static final int TYPE_ALL = 0;
    protected static final int TYPE_DIR = 1;
    protected static final int TYPE_FILE = 2;

    protected Permission getPermission()
    {
        return tp;
    }

    public DirectoryTag()
    {
        this.action = "List";
        this.mode = DEF_MODE;
        recurse = false;
        type = TYPE_ALL;
    }

    public void setAction(final String action)
    {
        this.action = action;
    }

    public void setRecurse(final boolean recurse)
    {
        this.recurse = recurse;
    }

    public String getAction()
    {
        return this.action;
    }

    public void setDirectory(final String directory)
    {
        this.directory = directory;
    }

    public String getDirectory()
    {
        return this.directory;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void setFilter(final String filter)
    {
        this.filter = new ExtensionFilter(filter);
    }

    public ExtensionFilter getFilter()
    {
        return this.filter;
    }

    public void setSort(final String sort)
    {
        this.sort = sort;
    }

    public String getSort()
    {
        return this.sort;
    }

    public void setNewdirectory(final String newdirectory)
    {
        this.newdirectory = newdirectory;
    }

    public String getNewdirectory()
    {
        return this.newdirectory;
    }

    public void setMode(final int mode)
    {
        this.mode = mode;
    }

    public int getMode()
    {
        return this.mode;
    }

    public void setListinfo(final String listinfo)
    {
        this.listinfo = listinfo;
    }

    public String getListinfo()
    {
        return this.listinfo;
    }

    /**
     * Matching ignores case; any other value, including null, throws
     * InvalidTypeAttributeException, because equalsIgnoreCase(null) is false for all three checks.
     */
    public void setType(final String a_type)
    {
        if ("dir".equalsIgnoreCase(a_type))
            type = TYPE_DIR;
        else if ("file".equalsIgnoreCase(a_type))
            type = TYPE_FILE;
        else if ("all".equalsIgnoreCase(a_type))
            type = TYPE_ALL;
        else
            throw new InvalidTypeAttributeException(a_type);
    }

    /**
     * Restores the constructor defaults, then lets GenericTag release its own state.
     */
    public void release()
    {
        action = "List";
        directory = null;
        name = null;
        filter = null;
        mode = DEF_MODE;
        sort = null;
        newdirectory = null;
        recurse = false;
        listinfo = null;
        type = TYPE_ALL;
        super.release();
    }

    public int doStartTag() throws JspException
    {
        // A bare drive name like "C:" gets a trailing separator on Windows
        if ((directory.length() == 2) &&
            (directory.charAt(1) == ':') &&
            (File.separatorChar == '\\') )
        {
            // In Java a path of just "C:" means the current directory on drive C, so appending the
            // separator makes it the drive root.
            directory = directory.concat(File.separator);
        }

        final File dir = new File(directory);

        // This first timeout check runs before any filesystem work, whatever the action.
        checkTimeout();

        if ("list".equalsIgnoreCase(action))
        {
            // A missing path or a plain file leaves isValidDir false, so files stays null and the
            // listing has no rows instead of failing.
            boolean isValidDir = false;

            if (dir.isDirectory())
            {
                isValidDir = true;
            }
            // Only a path that exists but cannot be read fails here; a missing path is not an
            // error for list.
            if (dir.exists() && !dir.canRead())
            {
                // directory exists but cannot be read
                throw new CannotReadDirectoryException(directory, action);
            }

            File[] files = null;
            // With recurse, the whole subtree is flattened into one array by recursiveGetFiles,
            // which applies the filter itself.
            if (isValidDir && recurse)
            {
                // recurse dirs
                final ArrayList filelist = new ArrayList();
                recursiveGetFiles(filelist, dir);
                files = new File[filelist.size()];
                files = (File[]) filelist.toArray(files);
            }
            else if (isValidDir)
            {
                // listFiles returns null when the directory cannot be listed, and populate treats
                // null as an empty result.
                files = (filter == null) ? dir.listFiles() :
                        dir.listFiles(filter);
            }

            final FileListTable table = new FileListTable(directory, recurse);

            // Sorting is skipped for zero or one entry. A spec like "name asc, size" yields the
            // tokens "NAME ASC" and "SIZE", added to the sorter in that order.
            if (sort != null && files != null && files.length > 1)
            {
                checkTimeout();
                final MultiColumnSorter s = new MultiColumnSorter();
                final StringTokenizer tokens =
                        new StringTokenizer(sort.toUpperCase(), ",");
                while (tokens.hasMoreTokens())
                    s.add(tokens.nextToken().trim());
                Arrays.sort(files, s);
                checkTimeout();
            }

            // Any listinfo other than "name", including null, produces the full set of columns.
            final boolean listNamesOnly = "name".equalsIgnoreCase(listinfo);
            table.populate(files, listNamesOnly, type);
            pageContext.setAttribute(name, table);
        }
        else if ("create".equalsIgnoreCase(action))
        {
            // Create refuses an existing directory or an existing file at the path before calling
            // mkdirs, which also creates any missing parent directories.
            if (dir.exists() && dir.isDirectory())
            {
                throw new CannotCreateDirectoryException(directory, action);
            }
            else if (dir.exists() && dir.isFile())
            {
                throw new DirectoryIsFileException(directory, action);
            }

            // mkdirs returns false whenever it cannot create the path, and that is reported with
            // the same exception as an existing directory.
            if (!dir.mkdirs())
            {
                // something went wrong somewhere
                throw new CannotCreateDirectoryException(directory, action);
            }

            try
            {
                // The extra timeout check runs only when an explicit mode was given.
                if (mode != DEF_MODE)
                    checkTimeout();

                // Called with mode as it stands, which is DEF_MODE when no mode attribute was set.
                FileUtils.setUnixModes(directory, mode);

                checkTimeout();
            }
            catch (final IOException e)
            {
            }
        }
        else if ("delete".equalsIgnoreCase(action))
        {
            // Delete needs an existing directory; a plain file or a missing path throws
            // InvalidDirectoryException.
            if (!dir.isDirectory() || !dir.exists())
            {
                throw new InvalidDirectoryException(directory, action);
            }
            if (recurse)
            {
                // Stops at the first entry that cannot be deleted; entries removed before that
                // stay removed.
                recursiveRemoveDir(dir);
            }
            else
            {
                // Without recurse only an empty directory may be deleted. A null listing counts as
                // empty and goes on to delete().
                final File files[] = dir.listFiles();
                if (files != null && files.length > 0)
                {
                    // cannot delete Non-empty directory
                    throw new NonEmptyDirectoryCannotBeDeletedException(
                            directory, action);
                }
                final boolean ok = dir.delete();
                if (!ok)
                {
                    // error deleting directory
                    throw new DirectoryCannotBeDeletedException(directory,
                            action);
                }
            }
        }
        else if ("rename".equalsIgnoreCase(action))
        {
            File new_dir;
            // A newdirectory that contains the platform separator is taken as a full path. A bare
            // name is placed beside the old directory, so "/data/old" renamed to "new" becomes
            // "/data/new". On Windows only a backslash counts as a separator here.
            final int index = newdirectory
                    .indexOf(File.separatorChar);
            if (index > -1)
            {
                new_dir = new File(newdirectory);
            }
            else
            {
                final String parentPath = dir.getParent();
                new_dir = new File(parentPath, newdirectory);
            }

            if (!dir.exists())
            {
                // directory does not exist
                throw new InvalidDirectoryException(directory, action);
            }
            // Only an existing directory at the target blocks the rename here; an existing file
            // there is left for renameTo to accept or refuse.
            if (new_dir.isDirectory())
            // new dir exist
            {
                throw new NewDirectoryExistedException(newdirectory, action);
            }
            // renameTo reports failure only by returning false, so the exception carries both the
            // old path and the new one.
            if (!dir.renameTo(new_dir))
            {
                // error during rename the directory
                throw new DirectoryCannotBeRenamed(directory, new_dir.getPath(),
                        action);
            }
        }
        else
        {
            // Any other action, including null, ends here, because every equalsIgnoreCase(null)
            // above is false.
            throw new InvalidCFFileActionException(action);
        }
        return Tag.SKIP_BODY;
    }

    /**
     * Deletes depth-first, children before their parent, because File.delete removes only empty
     * directories. Entries that are neither a file nor a directory are skipped, which leaves the
     * directory non-empty, so its final delete fails and throws.
     */
    public void recursiveRemoveDir(final File directory)
    {
        // list() returns null when the directory cannot be read; the loop then does nothing and
        // only the final delete is attempted.
        final String[] filelist = directory.list();
        for (int i = 0; filelist != null && i < filelist.length; i++)
        {
            final File tmpFile = new File(directory.getAbsolutePath(),
                    filelist[i]);
            if (tmpFile.isDirectory())
            {
                recursiveRemoveDir(tmpFile);
            }
            else if (tmpFile.isFile())
            {
                final boolean success = tmpFile.delete();
                if (!success)
                {
                    // could not delete file
                    throw new CouldNotDeleteFileException(tmpFile
                            .getAbsolutePath());
                }
            }
        }
        final boolean success = directory.delete();
        if (!success)
        {
            throw new DirectoryCannotBeDeletedException(directory
                    .getAbsolutePath(), "delete");
        }
    }

    /**
     * Appends to filelist in place. With a filter, each directory's matching entries are added
     * first, then every subdirectory is descended into whether or not it matched, so matches are
     * found at any depth and directories appear only if the filter accepts them. Without a filter
     * every entry is added, each directory just before its own contents.
     */
    public void recursiveGetFiles(final List filelist, final File dir)
    {
        if (filter != null)
        {
            // add filter matched files to the list
            final File[] listMatch = dir.listFiles(filter);
            for (int i = 0; listMatch != null && i < listMatch.length; i++)
            {
                filelist.add(listMatch[i]);
            }
        }

        // walk every entry: without a filter each one is added,
        // and subdirectories are always descended into
        final File[] listAll = dir.listFiles();
        for (int i = 0; listAll != null && i < listAll.length; i++)
        {
            if (filter == null)
            {
                filelist.add(listAll[i]);
            }
            if (listAll[i].isDirectory())
            {
                recursiveGetFiles(filelist, listAll[i]);
            }
        }
    }

    /**
     * Polls RequestMonitor and names the tag, derived from the class, in the exception.
     */
    public void checkTimeout() throws RequestTimedOutException
    {
        if (RequestMonitor.isRequestTimedOut())
        {
            throw new RequestTimedOutException(tagNameFromClass());
        }
    }

    /**
     * This and the other nested exceptions only record the values given to their constructors,
     * exposed through getters or public fields for the error message.
     */
    public static class InvalidDirectoryException extends ApplicationException
    {

        private String dir;
        private String action;

        public InvalidDirectoryException(final String dir, final String action)
        {
            this.dir = dir;
            this.action = action;
        }

        public String getDir()
        {
            return dir;
        }

        public String getAction()
        {
            return action;
        }
    }

    public static class CannotReadDirectoryException extends
            ApplicationException
    {

        private String dir;
        private String action;

        public CannotReadDirectoryException(final String dir,
                final String action)
        {
            this.dir = dir;
            this.action = action;
        }

        public String getDir()
        {
            return dir;
        }

        public String getAction()
        {
            return action;
        }
    }

    public static class CannotCreateDirectoryException extends
            ApplicationException
    {

        private String dir;
        private String action;

        public CannotCreateDirectoryException(final String dir,
                final String action)
        {
            this.dir = dir;
            this.action = action;
        }

        public String getDir()
        {
            return dir;
        }

        public String getAction()
        {
            return action;
        }
    }

    public static class DirectoryIsFileException extends ApplicationException
    {

        private String dir;
        private String action;

        public DirectoryIsFileException(final String dir, final String action)
        {
            this.dir = dir;
            this.action = action;
        }

        public String getDir()
        {
            return dir;
        }

        public String getAction()
        {
            return action;
        }
    }

    public static class NewDirectoryExistedException extends
            ApplicationException
    {

        private String dir;
        private String action;

        public NewDirectoryExistedException(final String dir,
                final String action)
        {
            this.dir = dir;
            this.action = action;
        }

        public String getDir()
        {
            return dir;
        }

        public String getAction()
        {
            return action;
        }
    }

    public static class CouldNotDeleteFileException extends ApplicationException
    {

        private String file;

        public CouldNotDeleteFileException(final String file)
        {
            this.file = file;
        }

        public String getFile()
        {
            return file;
        }
    }

    public static class DirectoryCannotBeRenamed extends ApplicationException
    {

        private String dir;
        private String newdir;
        private String action;

        public DirectoryCannotBeRenamed(final String dir,
                final String newdir, final String action)
        {
            this.dir = dir;
            this.action = action;
            this.newdir = newdir;
        }

        public String getDir()
        {
            return dir;
        }

        public String getNewDir()
        {
            return newdir;
        }

        public String getAction()
        {
            return action;
        }
    }

    public static class DirectoryCannotBeDeletedException extends
            ApplicationException
    {

        private String dir;
        private String action;

        public DirectoryCannotBeDeletedException(final String dir,
                final String action)
        {
            this.dir = dir;
            this.action = action;
        }

        public String getDir()
        {
            return dir;
        }

        public String getAction()
        {
            return action;
        }
    }

    public static class NonEmptyDirectoryCannotBeDeletedException extends
            ApplicationException
    {

        private String dir;
        private String action;

        public NonEmptyDirectoryCannotBeDeletedException(final String dir,
                final String action)
        {
            this.dir = dir;
            this.action = action;
        }

        public String getDir()
        {
            return dir;
        }

        public String getAction()
        {
            return action;
        }
    }

    /**
     * The package-private constructor means only code in this package can create it.
     */
    public static class InvalidCFFileActionException extends ApplicationException
    {

        private String action;

        InvalidCFFileActionException(final String action)
        {
            this.action = action;
        }

        public String getAction()
        {
            return action;
        }
    }
    
    
    
    public static class InvalidTypeAttributeException extends ApplicationException
    {
        /**
         * The raw type attribute value that setType rejected.
         */
        public String value;

        public InvalidTypeAttributeException(final String value)
        {
            this.value = value;
        }

    }
}
