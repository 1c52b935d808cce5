package coldfusion.monitor.scheduler;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.runtime.Struct;
import coldfusion.server.ServiceFactory;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;

/**
 * Heap dumps of the server JVM, in hprof form, and their record in the data store.
 */
public class HeapDump
{
    private static final Logger logger = CFLogs.MONITOR_LOG;

    private HeapDump()
    {
    }

    /**
     * Writes a heap dump. A relative file name is taken in the bin directory of the server root;
     * with live only reachable objects are dumped. An existing file of that name is replaced.
     * Returns the file written.
     */
    public static File dumpHeap(String fileName, boolean live)
    {
        File file = new File(fileName);
        if (!file.isAbsolute())
        {
            file = new File(new File(rootDir(), "bin"), fileName);
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists())
        {
            dir.mkdirs();
        }
        if (file.exists())
        {
            file.delete();
        }
        try
        {
            HotSpotDiagnosticMXBean bean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            if (bean == null)
            {
                throw new IllegalStateException("This JVM cannot write heap dumps.");
            }
            bean.dumpHeap(file.getAbsolutePath(), live);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Unable to write the heap dump " + file + ": " + e.getMessage(), e);
        }
        logger.info("Heap dump written to " + file);
        return file;
    }

    /**
     * Records a heap dump in the data store (misc_data/heap_dumps), when the data store is set
     * up.
     */
    public static void pushHeapDumpInfoToDataSource(String heapDumpId, String userName)
    {
        if (!ElasticSearchClient.INSTANCE.isInitialized())
        {
            return;
        }
        Struct doc = new Struct();
        doc.put("heap_dump_id", heapDumpId);
        doc.put("user_name", userName);
        doc.put("instance_id", Configuration.INSTANCE.getInstanceId());
        doc.put("cluster_id", Configuration.INSTANCE.getClusterId());
        doc.put("file", new File(new File(rootDir(), "bin"), heapDumpId + ".hprof").getAbsolutePath());
        doc.put("time_stamp", Long.valueOf(System.currentTimeMillis()));
        int status = ElasticSearchClient.INSTANCE.indexDocument(JSONConverter.toJson(doc), "/misc_data/heap_dumps/" + heapDumpId);
        if (status != 200 && status != 201)
        {
            logger.error("Unable to record heap dump " + heapDumpId + " in the data store, status " + status);
        }
    }

    private static String rootDir()
    {
        try
        {
            String root = ServiceFactory.getRuntimeService().getRootDir();
            if (root != null)
            {
                return root;
            }
        }
        catch (RuntimeException e)
        {
            // no runtime service: the working directory
        }
        return System.getProperty("user.dir");
    }
}
