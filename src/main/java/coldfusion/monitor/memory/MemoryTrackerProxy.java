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
 * containers that hold this one, so that a change inside a nested container reaches every
 * enclosing tracker that counts it.
 *
 * A nested container is counted once per kind of holder: among plain containers only by the
 * first one that holds it, and among scopes once per scope type, never below a scope of a higher
 * type that holds it. A reference back to an enclosing container is not counted.
 *
 * Tracking is switched on and off for the whole server with setEnabled. While it is off every
 * notification returns at once, and no container gets a proxy.
 */
public class MemoryTrackerProxy
{
    private static volatile boolean enabled = false;
    private static volatile boolean profilingEnabled = false;

    /**
     * Every change of tracker state runs under this one lock, since a change travels through the
     * proxies of several containers. Containers are never read while it is held: reading one may
     * wait for its monitor, which a thread reporting a change to it holds while waiting for LOCK.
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
    private volatile MemoryTracker builtInTracker;
    private volatile boolean disabled = false;

    /**
     * The trackers of the containers that hold this one, each with its Holder.
     */
    private final Map holders = new IdentityHashMap();

    /**
     * Proxies of the contained trackables with which the built-in tracker is registered.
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
            holders.clear();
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
            int scopeType = builtInTracker.getScopeType();
            List counted = detachChildren();
            builtInTracker = new MemoryTracker(trackable);
            propagate(this, -before);
            for (int i = 0; i < counted.size(); i++)
            {
                MemoryTrackerProxy held = (MemoryTrackerProxy) counted.get(i);
                held.handOverCounting(scopeType,
                        MemoryCalculator.CONTAINER_OVERHEAD + held.builtInTracker.getEstimatedMemory());
            }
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
        Contents contents = read(new ArrayList(values).iterator());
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
            recordVariable(key, value, old != value ? size : measure(value));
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
     * Holders, also used by MemoryTracker
     */

    /**
     * Registers tracker as a holder of this container and returns how many times it now holds
     * it, or -1 when the tracker must not count it (its own tracker, or tracking stopped here).
     */
    public int registerMemoryTracker(MemoryTracker tracker)
    {
        synchronized (LOCK)
        {
            if (disabled || tracker == builtInTracker)
            {
                return -1;
            }
            Holder holder = (Holder) holders.get(tracker);
            if (holder == null)
            {
                holder = new Holder(true);
                holders.put(tracker, holder);
            }
            return ++holder.references;
        }
    }

    /**
     * Drops one hold of tracker and returns how many remain, or -1 when it did not hold this
     * container.
     */
    public int unregisterMemoryTracker(MemoryTracker tracker)
    {
        synchronized (LOCK)
        {
            if (disabled || tracker == builtInTracker)
            {
                return -1;
            }
            Holder holder = (Holder) holders.get(tracker);
            if (holder == null)
            {
                return -1;
            }
            if (--holder.references <= 0)
            {
                holders.remove(tracker);
                return 0;
            }
            return holder.references;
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
            for (Iterator it = holders.keySet().iterator(); it.hasNext();)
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
     * A tracker holding this container: how often, and whether it counts the contents.
     */
    private static final class Holder
    {
        int references;
        final boolean counted;

        Holder(boolean counted)
        {
            this.counted = counted;
        }
    }

    /**
     * Whether a new holder of type scopeType counts this container: not when one of the same
     * type counts it already, nor below a scope of a higher type holding it.
     */
    private boolean countsFor(int scopeType)
    {
        for (Iterator it = holders.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            int type = ((MemoryTracker) e.getKey()).getScopeType();
            if (((Holder) e.getValue()).counted && type == scopeType)
            {
                return false;
            }
            if (scopeType != -1 && type > scopeType)
            {
                return false;
            }
        }
        return true;
    }

    private void add(Object value, long size)
    {
        MemoryTracker tracker = builtInTracker;
        long before = tracker.getEstimatedMemory();
        if (value instanceof MemoryTrackable)
        {
            MemoryTrackerProxy held = ((MemoryTrackable) value).getMemoryTrackerProxy();
            if (held == null || held.disabled)
            {
                // An untracked container counts inside plain containers only.
                if (tracker.getScopeType() != -1)
                {
                    return;
                }
                tracker.incrementMemory(size);
            }
            else
            {
                if (held == this || held.reaches(this))
                {
                    // A reference back to an enclosing container: counted there.
                    return;
                }
                Holder holder = (Holder) held.holders.get(tracker);
                if (holder != null)
                {
                    holder.references++;
                    return;
                }
                holder = new Holder(held.countsFor(tracker.getScopeType()));
                holder.references = 1;
                held.holders.put(tracker, holder);
                children.put(held, Boolean.TRUE);
                if (holder.counted)
                {
                    tracker.incrementMemory(size);
                }
            }
        }
        else
        {
            // A plain value is counted once per place it is stored in.
            tracker.incrementMemory(size);
        }
        propagate(this, tracker.getEstimatedMemory() - before);
    }

    private void remove(Object value, long size)
    {
        MemoryTracker tracker = builtInTracker;
        long before = tracker.getEstimatedMemory();
        // Never below zero: a value stored before tracking started was not counted.
        long removable = Math.min(size, Math.max(before, 0));
        MemoryTrackerProxy handOver = null;
        if (value instanceof MemoryTrackable)
        {
            MemoryTrackerProxy held = ((MemoryTrackable) value).getMemoryTrackerProxy();
            if (held == null || held.disabled)
            {
                if (tracker.getScopeType() != -1)
                {
                    return;
                }
                tracker.decrementMemory(removable);
            }
            else
            {
                Holder holder = (Holder) held.holders.get(tracker);
                if (holder == null)
                {
                    return;
                }
                if (--holder.references > 0)
                {
                    return;
                }
                held.holders.remove(tracker);
                children.remove(held);
                if (holder.counted)
                {
                    tracker.decrementMemory(removable);
                    handOver = held;
                }
            }
        }
        else
        {
            tracker.decrementMemory(removable);
        }
        propagate(this, tracker.getEstimatedMemory() - before);
        // after the removal has reached the enclosing trackers, so that a holder that is itself
        // held here adds the size back only once
        if (handOver != null)
        {
            handOver.handOverCounting(tracker.getScopeType(), size);
        }
    }

    /**
     * After the tracker of scopeType that counted this container let go of it, lets another
     * holder of the same type count it, and passes the size on to the trackers enclosing it.
     */
    private void handOverCounting(int scopeType, long size)
    {
        if (!countsFor(scopeType))
        {
            return;
        }
        for (Iterator it = holders.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry e = (Map.Entry) it.next();
            MemoryTracker other = (MemoryTracker) e.getKey();
            if (other.getScopeType() != scopeType)
            {
                continue;
            }
            Holder counting = new Holder(true);
            counting.references = ((Holder) e.getValue()).references;
            holders.put(other, counting);
            other.incrementMemory(size);
            Object tracked = other.getTrackedObject();
            if (tracked instanceof MemoryTrackable)
            {
                MemoryTrackerProxy owner = ((MemoryTrackable) tracked).getMemoryTrackerProxy();
                if (owner != null && owner.builtInTracker == other)
                {
                    propagate(owner, size);
                }
            }
            return;
        }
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

    /**
     * Forgets the built-in tracker in the proxies of the contained trackables, and returns those
     * it counted.
     */
    private List detachChildren()
    {
        List counted = new ArrayList();
        for (Iterator it = children.keySet().iterator(); it.hasNext();)
        {
            MemoryTrackerProxy child = (MemoryTrackerProxy) it.next();
            Holder holder = (Holder) child.holders.remove(builtInTracker);
            if (holder != null && holder.counted)
            {
                counted.add(child);
            }
        }
        children.clear();
        return counted;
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
        if (visited.put(proxy, Boolean.TRUE) != null || proxy.holders.isEmpty())
        {
            return;
        }
        List entries = new ArrayList(proxy.holders.entrySet());
        for (int i = 0; i < entries.size(); i++)
        {
            Map.Entry e = (Map.Entry) entries.get(i);
            if (!((Holder) e.getValue()).counted)
            {
                continue;
            }
            MemoryTracker tracker = (MemoryTracker) e.getKey();
            MemoryTrackerProxy owner = null;
            Object tracked = tracker.getTrackedObject();
            if (tracked instanceof MemoryTrackable)
            {
                owner = ((MemoryTrackable) tracked).getMemoryTrackerProxy();
                if (owner != null && owner.builtInTracker != tracker)
                {
                    owner = null;
                }
            }
            if (owner != null && visited.containsKey(owner))
            {
                continue;
            }
            if (delta > 0)
            {
                tracker.incrementMemory(delta);
            }
            else
            {
                tracker.decrementMemory(Math.min(-delta, Math.max(tracker.getEstimatedMemory(), 0)));
            }
            if (owner != null)
            {
                propagate(owner, delta, visited);
            }
        }
    }

    /**
     * Values of a container with their sizes, read without holding LOCK.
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
