package coldfusion.monitor.memory;

import java.util.Iterator;

/**
 * A container whose memory can be tracked. The container keeps a MemoryTrackerProxy, which is
 * null while tracking is off, and tells it about every value added or removed.
 */
public interface MemoryTrackable
{
    /**
     * -1 for a plain container, otherwise the scope index used by the memory monitor (0 VAR,
     * 1 ARGUMENTS, 2 THREAD, 3 VARIABLES, 4 THIS, 5 REQUEST, 6 SESSION, 7 APPLICATION, 8 SERVER).
     */
    public int getScopeType();

    public MemoryTrackerProxy getMemoryTrackerProxy();

    public void setMemoryTrackerProxy(MemoryTrackerProxy mtp);

    /**
     * The values currently held, used to (re)compute the container's estimate.
     */
    public Iterator valuesIterator();
}
