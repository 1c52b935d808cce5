package coldfusion.monitor.memory;

import coldfusion.monitor.util.RequestMonitorData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Connects a MemoryTrackable container to the memory trackers. Each proxy owns a built-in
 * tracker holding the estimate of its container's contents, and remembers the trackers of the
 * containers that hold this one, so a change inside a nested container reaches every enclosing
 * tracker.
 *
 * Tracking is switched on and off for the whole server with setEnabled. While it is off every
 * notification returns at once, and no container gets a proxy.
 */
public class MemoryTrackerProxy
{
    private static volatile boolean enabled = false;
    private static volatile boolean profilingEnabled = false;

    /**
     * All tracker state changes run under this one lock, since a change travels through the
     * proxies of several containers.
     */
    private static final Object LOCK = new Object();

    /**
     * Containers whose contents the current thread is reading in checkEnabled.
     */
    private static final ThreadLocal inProgress = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new IdentityHashMap();
        }
    };

    private final MemoryTrackable trackable;
    private MemoryTracker builtInTracker;
    private boolean disabled = false;

    /**
     * Trackers of enclosing containers that hold this container, with their reference counts.
     */
    private final Map registeredTrackers = new IdentityHashMap();

    /**
     * Proxies of contained trackables with which the built-in tracker is registered.
     */
    private final Map children = new IdentityHashMap();

    public MemoryTrackerProxy(MemoryTrackable trackable)
    {
        this.trackable = trackable;
        this.builtInTracker = new MemoryTracker(trackable);
    }

    /*
     * Global switches
     */

    public static void setEnabled(boolean on)
    {
        enabled = on;
        if (!on)
        {
            profilingEnabled = false;
        }
    }

    public static boolean isEnabled()
    {
        return enabled;
    }

    public static void setProfilingEnabled(boolean on)
    {
        profilingEnabled = on;
    }

    public static boolean isProfilingEnabled()
    {
        return profilingEnabled;
    }

    /**
     * Gives the trackable a proxy, computed from its current contents, when tracking is on and
     * it has none yet. Returns the trackable's proxy, or null when it is not tracked (tracking
     * off, or a container that refuses a proxy).
     */
    public static MemoryTrackerProxy checkEnabled(MemoryTrackable trackable)
    {
        if (trackable == null)
        {
            return null;
        }
        MemoryTrackerProxy proxy = trackable.getMemoryTrackerProxy();
        if (!enabled || (proxy != null && !proxy.disabled))
        {
            return proxy;
        }
        Map pending = (Map) inProgress.get();
        if (pending.containsKey(trackable))
        {
            // A container that (indirectly) holds itself, while its contents are being read.
            return null;
        }
        pending.put(trackable, Boolean.TRUE);
        Contents contents;
        try
        {
            contents = read(trackable);
        }
        finally
        {
            pending.remove(trackable);
        }
        synchronized (LOCK)
        {
            proxy = trackable.getMemoryTrackerProxy();
            if (proxy == null || proxy.disabled)
            {
                MemoryTrackerProxy created = new MemoryTrackerProxy(trackable);
                trackable.setMemoryTrackerProxy(created);
                proxy = trackable.getMemoryTrackerProxy();
                if (proxy == created)
                {
                    created.addAll(contents);
                }
            }
        }
        return proxy;
    }

    /*
     * State
     */

    public MemoryTrackable getTrackedObject()
    {
        return trackable;
    }

    public MemoryTracker getBuiltInMemoryTracker()
    {
        return builtInTracker;
    }

    public boolean isDisabled()
    {
        return disabled;
    }

    /**
     * Recomputes the estimate from the container's current contents, with a fresh built-in
     * tracker, and passes the difference on to the enclosing trackers.
     */
    public void reload()
    {
        if (disabled)
        {
            return;
        }
        Contents contents = read(trackable);
        synchronized (LOCK)
        {
            if (disabled)
            {
                return;
            }
            long before = builtInTracker.getEstimatedMemory();
            detachChildren();
            builtInTracker = new MemoryTracker(trackable);
            addAll(contents);
            propagate(this, builtInTracker.getEstimatedMemory() - before);
        }
    }

    /**
     * Stops tracking this container: its contents are taken off the enclosing trackers and the
     * container drops its proxy.
     */
    public void disable()
    {
        synchronized (LOCK)
        {
            if (disabled)
            {
                return;
            }
            long before = builtInTracker.getEstimatedMemory();
            detachChildren();
            propagate(this, -before);
            builtInTracker = new MemoryTracker(trackable);
            disabled = true;
            registeredTrackers.clear();
            if (trackable.getMemoryTrackerProxy() == this)
            {
                trackable.setMemoryTrackerProxy(null);
            }
        }
    }

    /**
     * The container was emptied.
     */
    public void resetMemory()
    {
        if (!enabled || disabled)
        {
            return;
        }
        synchronized (LOCK)
        {
            long before = builtInTracker.getEstimatedMemory();
            detachChildren();
            builtInTracker = new MemoryTracker(trackable);
            propagate(this, -before);
        }
    }

    /*
     * Notifications from the container
     */

    public void onAddObject(Object value)
    {
        if (value == null || !enabled || disabled)
        {
            return;
        }
        long size = measure(value);
        synchronized (LOCK)
        {
            add(value, size);
        }
    }

    public void onRemoveObject(Object value)
    {
        if (value == null || !enabled || disabled)
        {
            return;
        }
        long size = measure(value);
        synchronized (LOCK)
        {
            remove(value, size);
        }
    }

    public void onAddCollection(Collection values)
    {
        if (values == null || !enabled || disabled)
        {
            return;
        }
        Contents contents = read(values.iterator());
        synchronized (LOCK)
        {
            addAll(contents);
        }
    }

    public void onReplace(Object newValue, Object oldValue)
    {
        if (newValue == oldValue || !enabled || disabled)
        {
            return;
        }
        long oldSize = oldValue != null ? measure(oldValue) : 0;
        long newSize = newValue != null ? measure(newValue) : 0;
        synchronized (LOCK)
        {
            if (oldValue != null)
            {
                remove(oldValue, oldSize);
            }
            if (newValue != null)
            {
                add(newValue, newSize);
            }
        }
    }

    /**
     * A keyed container stored value under key. old is the value it replaced, when keyExists.
     */
    public void onPut(Object key, Object value, Object old, boolean keyExists)
    {
        if (!enabled || disabled)
        {
            return;
        }
        long size = 0;
        if (old != value)
        {
            long oldSize = keyExists && old != null ? measure(old) : 0;
            size = value != null ? measure(value) : 0;
            synchronized (LOCK)
            {
                if (keyExists && old != null)
                {
                    remove(old, oldSize);
                }
                if (value != null)
                {
                    add(value, size);
                }
            }
        }
        if (profilingEnabled && key != null && value != null)
        {
            recordVariable(key, value, size);
        }
    }

    public void onRemove(Object key, Object old, boolean keyExists)
    {
        if (!enabled || disabled)
        {
            return;
        }
        if (keyExists && old != null)
        {
            long size = measure(old);
            synchronized (LOCK)
            {
                remove(old, size);
            }
        }
        if (profilingEnabled && key != null)
        {
            int scopeType = trackable.getScopeType();
            if (scopeType >= 0)
            {
                RequestMonitorData rmd = RequestMonitorData.getCurrent();
                if (rmd != null)
                {
                    rmd.removeVariableStat(String.valueOf(key), scopeType);
                }
            }
        }
    }

    /*
     * Registration of enclosing trackers, called by MemoryTracker
     */

    /**
     * Returns the reference count of tracker on this container after registering, or -1 when
     * the tracker must not count it (its own tracker, or tracking stopped here).
     */
    public int registerMemoryTracker(MemoryTracker tracker)
    {
        synchronized (LOCK)
        {
            if (disabled || tracker == builtInTracker)
            {
                return -1;
            }
            int[] count = (int[]) registeredTrackers.get(tracker);
            if (count == null)
            {
                count = new int[1];
                registeredTrackers.put(tracker, count);
            }
            return ++count[0];
        }
    }

    /**
     * Returns the references tracker still holds on this container after unregistering, or -1
     * when it was never counted here.
     */
    public int unregisterMemoryTracker(MemoryTracker tracker)
    {
        synchronized (LOCK)
        {
            if (disabled || tracker == builtInTracker)
            {
                return -1;
            }
            int[] count = (int[]) registeredTrackers.get(tracker);
            if (count == null)
            {
                return -1;
            }
            if (--count[0] <= 0)
            {
                registeredTrackers.remove(tracker);
                return 0;
            }
            return count[0];
        }
    }

    /**
     * The highest scope type among the trackers holding this container, or -1.
     */
    public int getHighestTrackerScopeType()
    {
        synchronized (LOCK)
        {
            int highest = -1;
            for (Iterator it = registeredTrackers.keySet().iterator(); it.hasNext();)
            {
                int type = ((MemoryTracker) it.next()).getScopeType();
                if (type > highest)
                {
                    highest = type;
                }
            }
            return highest;
        }
    }

    /*
     * Internals
     */

    /**
     * Values of a container with their sizes, read without holding LOCK: reading a container
     * may wait for its own monitor, which a thread reporting a change to it holds while it waits
     * for LOCK.
     */
    private static final class Contents
    {
        final List values = new ArrayList();
        long[] sizes = new long[0];
    }

    private static Contents read(MemoryTrackable trackable)
    {
        Iterator values = null;
        try
        {
            values = trackable.valuesIterator();
        }
        catch (RuntimeException concurrentChange)
        {
            // Nothing read; later notifications keep counting.
        }
        return read(values);
    }

    private static Contents read(Iterator values)
    {
        Contents contents = new Contents();
        try
        {
            while (values != null && values.hasNext())
            {
                Object value = values.next();
                if (value != null)
                {
                    contents.values.add(value);
                }
            }
        }
        catch (RuntimeException concurrentChange)
        {
            // Count what was read.
        }
        contents.sizes = new long[contents.values.size()];
        for (int i = 0; i < contents.sizes.length; i++)
        {
            contents.sizes[i] = measure(contents.values.get(i));
        }
        return contents;
    }

    private void add(Object value, long size)
    {
        MemoryTracker tracker = builtInTracker;
        long before = tracker.getEstimatedMemory();
        if (!(value instanceof MemoryTrackable))
        {
            // A plain value is counted once per place it is stored in.
            tracker.incrementMemory(size);
        }
        else
        {
            MemoryTrackerProxy held = ((MemoryTrackable) value).getMemoryTrackerProxy();
            if (held != null && (held == this || held.reaches(this)))
            {
                // A reference back to an enclosing container: its contents are counted there.
                return;
            }
            tracker.onAddObject(value, size);
            MemoryTrackerProxy child = ((MemoryTrackable) value).getMemoryTrackerProxy();
            if (child != null && child.registeredTrackers.containsKey(tracker))
            {
                children.put(child, Boolean.TRUE);
            }
        }
        propagate(this, tracker.getEstimatedMemory() - before);
    }

    private void remove(Object value, long size)
    {
        MemoryTracker tracker = builtInTracker;
        long before = tracker.getEstimatedMemory();
        if (!(value instanceof MemoryTrackable))
        {
            // Never below zero: a value stored before tracking started was not counted.
            tracker.decrementMemory(Math.min(size, Math.max(before, 0)));
        }
        else
        {
            tracker.onRemoveObject(value, size);
            MemoryTrackerProxy child = ((MemoryTrackable) value).getMemoryTrackerProxy();
            if (child != null && !child.registeredTrackers.containsKey(tracker))
            {
                children.remove(child);
            }
        }
        propagate(this, tracker.getEstimatedMemory() - before);
    }

    /**
     * Whether target is this container or one held in it, at any depth.
     */
    private boolean reaches(MemoryTrackerProxy target)
    {
        Map seen = new IdentityHashMap();
        List pending = new ArrayList();
        pending.add(this);
        while (!pending.isEmpty())
        {
            MemoryTrackerProxy proxy = (MemoryTrackerProxy) pending.remove(pending.size() - 1);
            if (proxy == target)
            {
                return true;
            }
            if (seen.put(proxy, Boolean.TRUE) == null)
            {
                pending.addAll(proxy.children.keySet());
            }
        }
        return false;
    }

    private void addAll(Contents contents)
    {
        for (int i = 0; i < contents.sizes.length; i++)
        {
            add(contents.values.get(i), contents.sizes[i]);
        }
    }

    /**
     * Size of a value: a tracked container by its tracker (giving it one first), anything else
     * by the MemoryCalculator. Called without holding LOCK.
     */
    private static long measure(Object value)
    {
        if (value instanceof MemoryTrackable)
        {
            MemoryTrackerProxy child = checkEnabled((MemoryTrackable) value);
            if (child != null && !child.disabled)
            {
                return MemoryCalculator.CONTAINER_OVERHEAD + child.builtInTracker.getEstimatedMemory();
            }
        }
        return MemoryCalculator.calculateMemory(value);
    }

    /**
     * Forgets the built-in tracker in the proxies of contained trackables.
     */
    private void detachChildren()
    {
        for (Iterator it = children.keySet().iterator(); it.hasNext();)
        {
            ((MemoryTrackerProxy) it.next()).registeredTrackers.remove(builtInTracker);
        }
        children.clear();
    }

    /**
     * Passes a change of proxy's built-in estimate on to every enclosing tracker that counts the
     * container, and from each of them on to the trackers enclosing it.
     */
    private static void propagate(MemoryTrackerProxy proxy, long delta)
    {
        if (delta != 0)
        {
            propagate(proxy, delta, new IdentityHashMap());
        }
    }

    private static void propagate(MemoryTrackerProxy proxy, long delta, Map visited)
    {
        if (visited.put(proxy, Boolean.TRUE) != null || proxy.registeredTrackers.isEmpty())
        {
            return;
        }
        int highest = proxy.getHighestTrackerScopeType();
        List trackers = new ArrayList(proxy.registeredTrackers.keySet());
        for (int i = 0; i < trackers.size(); i++)
        {
            MemoryTracker tracker = (MemoryTracker) trackers.get(i);
            int type = tracker.getScopeType();
            if (type != -1 && highest > type)
            {
                // A container held by a higher scope is counted there, not here.
                continue;
            }
            Object owner = tracker.getTrackedObject();
            MemoryTrackerProxy ownerProxy = null;
            if (owner instanceof MemoryTrackable)
            {
                ownerProxy = ((MemoryTrackable) owner).getMemoryTrackerProxy();
                if (ownerProxy != null && ownerProxy.builtInTracker != tracker)
                {
                    ownerProxy = null;
                }
            }
            if (ownerProxy != null && visited.containsKey(ownerProxy))
            {
                // Containers that hold each other: the change has been counted there already.
                continue;
            }
            if (delta > 0)
            {
                tracker.incrementMemory(delta);
            }
            else
            {
                tracker.decrementMemory(-delta);
            }
            if (ownerProxy != null)
            {
                propagate(ownerProxy, delta, visited);
            }
        }
    }

    private void recordVariable(Object key, Object value, long size)
    {
        int scopeType = trackable.getScopeType();
        if (scopeType < 0)
        {
            return;
        }
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd != null)
        {
            MemoryTracker valueTracker = null;
            if (value instanceof MemoryTrackable)
            {
                MemoryTrackerProxy mtp = ((MemoryTrackable) value).getMemoryTrackerProxy();
                if (mtp != null)
                {
                    valueTracker = mtp.getBuiltInMemoryTracker();
                }
            }
            rmd.updateVariableStat(String.valueOf(key), value, scopeType, size, valueTracker);
        }
    }
}
