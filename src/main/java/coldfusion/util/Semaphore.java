package coldfusion.util;

/**
 * A plain counting semaphore. acquire waits without being cut short by interrupts; an interrupt
 * that arrives while waiting is kept on the thread for its later code to see.
 */
public class Semaphore
{
    private int permits;

    public Semaphore(int permits)
    {
        this.permits = permits;
    }

    public synchronized void acquire()
    {
        boolean interrupted = false;
        while (permits <= 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        permits--;
        if (interrupted)
            Thread.currentThread().interrupt();
    }

    public synchronized void release()
    {
        permits++;
        notify();
    }
}
