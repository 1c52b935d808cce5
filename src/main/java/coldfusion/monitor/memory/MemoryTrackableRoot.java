package coldfusion.monitor.memory;

/**
 * A long-lived container (session or application scope) whose own tracker is reported by the
 * memory monitor. Returns null while the container is not tracked.
 */
public interface MemoryTrackableRoot extends MemoryTrackable
{
    public MemoryTracker getMemoryTracker();
}
