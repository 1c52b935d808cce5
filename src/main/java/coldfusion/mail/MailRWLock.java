package coldfusion.mail;

import coldfusion.runtime.RWLock;

/**
 * The spool directory lock: spool writers share the read lock, the spool listing takes the write
 * lock. Timeouts are in milliseconds; running out of time throws InterruptedException.
 */
public class MailRWLock extends RWLock
{
    public void requestReadLock(long timeout) throws InterruptedException
    {
        requestLock(true, timeout);
    }

    public void releaseReadLock()
    {
        releaseLock(true);
    }

    public void requestWriteLock(long timeout) throws InterruptedException
    {
        requestLock(false, timeout);
    }

    public void releaseWriteLock()
    {
        releaseLock(false);
    }
}
