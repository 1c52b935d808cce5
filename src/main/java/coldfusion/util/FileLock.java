package coldfusion.util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An exclusive lock on a file, taken through a companion lock file ("name.lock" in the same
 * directory). Threads of this VM queue on an in-process lock first; other processes are kept out
 * by an OS lock on the lock file. obtain waits until the lock is free.
 */
public class FileLock
{
    private static final Map localLocks = new HashMap();

    private final File lockFile;
    private ReentrantLock localLock;
    private RandomAccessFile raf;
    private java.nio.channels.FileLock osLock;

    public FileLock(String dir, String name)
    {
        this.lockFile = new File(dir, name + ".lock");
    }

    private static ReentrantLock localLockFor(File f)
    {
        String path = f.getAbsolutePath();
        synchronized (localLocks)
        {
            ReentrantLock l = (ReentrantLock) localLocks.get(path);
            if (l == null)
            {
                l = new ReentrantLock();
                localLocks.put(path, l);
            }
            return l;
        }
    }

    public synchronized void obtain() throws IOException
    {
        if (osLock != null)
            return;
        ReentrantLock l = localLockFor(lockFile);
        l.lock();
        try
        {
            File parent = lockFile.getParentFile();
            if (parent != null && !parent.exists())
                parent.mkdirs();
            raf = new RandomAccessFile(lockFile, "rw");
            FileChannel channel = raf.getChannel();
            osLock = channel.lock();
            localLock = l;
        }
        catch (IOException e)
        {
            closeFile();
            l.unlock();
            throw e;
        }
        catch (RuntimeException e)
        {
            closeFile();
            l.unlock();
            throw e;
        }
    }

    /**
     * Frees the lock if this object holds it; otherwise does nothing.
     */
    public synchronized void release()
    {
        if (osLock == null)
            return;
        try
        {
            osLock.release();
        }
        catch (IOException ignore)
        {
            // closing the file below frees the OS lock as well
        }
        osLock = null;
        closeFile();
        ReentrantLock l = localLock;
        localLock = null;
        if (l != null && l.isHeldByCurrentThread())
            l.unlock();
    }

    private void closeFile()
    {
        if (raf != null)
        {
            try
            {
                raf.close();
            }
            catch (IOException ignore)
            {
            }
            raf = null;
        }
    }
}
