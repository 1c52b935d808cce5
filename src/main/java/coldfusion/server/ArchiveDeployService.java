package coldfusion.server;

import java.util.Map;

/**
 * Archives of server settings and applications, and their deployment.
 */
public interface ArchiveDeployService extends Service
{
    /** The archive definitions, by name. */
    public Map getArchives();

    /** The definition stored in the archive file, as a map. */
    public Map getArchive(String filepath);

    /** Builds the archive file of the named definition. */
    public void archive(String name, String archiveFile) throws ServiceException;
}
