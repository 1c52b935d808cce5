package coldfusion.monitor.memory;

import java.util.HashSet;
import java.util.Vector;

/**
  *<P> This class is used for tracking the memory used by an object and all contained objects.
  */
public class MemoryTracker
{
    private MemoryTrackable trackedObject;
    /**
     * A value of -1 means no scope, and registerWithObject then skips the higher-scope check.
     */
    private int scopeType = -1;
    /**
     * These are the current, cumulative and peak estimates. Only incrementMemory raises the last
     * two.
     */
    private volatile long estimatedMemory = 0;
    private volatile long estimatedCumulativeMemory = 0;
    private volatile long estimatedMaxMemory = 0;
    private Vector untrackedObjectList = new Vector(1);
    private HashSet trackedObjects = new HashSet();

    /**
     * Instantiates a new memory tracker.
     * @param trackedObject the tracked object
     */
    public MemoryTracker (MemoryTrackable trackedObject)
    {
        this.trackedObject = trackedObject;
        this.scopeType = trackedObject.getScopeType();
    }

    /**
     * Sets the scope type for this tracker.
     * @param scopeType the scope type
     */
    public void setScopeType(int scopeType)
    {
        this.scopeType = scopeType;
    }

    /**
     * Returns the scope type of this tracker.
     * @return the scope type
     */
    public int getScopeType()
    {
        return this.scopeType;
    }

    /**
     * Is tracker on persistent scope?
     * @return true if persistent scope
     */
    public boolean isPersistentScope()
    {
        // Scope types of 6 and above count as persistent.
        return (this.scopeType >= 6);
    }

    /**
     * Returns the object to which this tracker is attached.
     * @return The object to which this tracker is attached.
     */
    public Object getTrackedObject()
    {
        return trackedObject;
    }

    /**
     * Returns the estimated memory currently occupied by this tracker
     * @return The estimated memory size for this tracker
     */
    public long getEstimatedMemory()
    {
        return estimatedMemory;
    }

    /**
     * Returns the estimated memory cumulatively added to this tracker
     * throughout it's existence.
     * @return The estimated cumulative memory attached to the tracker.
     */
    public long getEstimatedCumulativeMemory()
    {
        return estimatedCumulativeMemory;
    }

    /**
     * Returns the estimated maximum memory occupied by this tracker
     * throughout it's existence.
     * @return The estimated maximum memory for this tracker
     */
    public long getEstimatedMaxMemory()
    {
        return estimatedMaxMemory;
    }

    /**
     * Resets the estimated memory to zero.
     */
    public void reset()
    {
        // Only the current estimate is cleared. The peak and cumulative totals are kept.
        estimatedMemory = 0;
    }

    /**
     * Helper method called from within MemoryTrackable implementors.
     * Should be invoked when the MemoryTrackable object is added to it's
     * tracked objects collection.
     * @param object The object that is being added
     * @param size The estimated memory within this object
     */
    public void onAddObject(Object object, long size)
    {
        if (object == null)
            return;

        // Objects are deduplicated by identity hash code, so adding the same instance twice counts
        // its size once.
        if (registerWithObject(object))
        {
            Integer identityHashCode = new Integer(System.identityHashCode(object));
            if (!trackedObjects.contains(identityHashCode))
            {
                trackedObjects.add(identityHashCode);
                incrementMemory(size);
            }
        }
    }

    /**
     * <P> Helper method called from within MemoryTrackable implementors.
     * <P> Should be invoked when the MemoryTrackable object is removed
     * from it's tracked objects collection.
     * @param object The object that is being removed
     * @param size The estimated memory within this object
     */
    public void onRemoveObject(Object object, long size)
    {
        if (object == null)
            return;

        // Size is subtracted only when unregisterFromObject reports that no other reference or
        // higher scope holds the object.
        if (unregisterFromObject(object))
        {
            Integer identityHashCode = new Integer(System.identityHashCode(object));
            if (trackedObjects.remove(identityHashCode))
                decrementMemory(size);
        }
    }

    /**
     * <P> Register this tracker with the specified object.
     * @param object the object to register
     * @return true if the object's memory should be counted by this tracker
     */
    private boolean registerWithObject(Object object)
    {
        boolean isReferenced = false;
        boolean isUntrackedObject = false;
        // Objects that are not MemoryTrackable are always counted.
        if (object instanceof MemoryTrackable)
        {
            MemoryTrackable trackable = (MemoryTrackable) object;
            MemoryTrackerProxy proxy = trackable.getMemoryTrackerProxy();
            int refCount = 0;
                if (proxy != null)
                    refCount = proxy.registerMemoryTracker(this);
            // A count of -1 from the proxy means this tracker does not count the object at all.
            if (refCount == -1)
            {
                return false;
            }
            else if (refCount > 1)
            {
                // A count above 1 means the object is already referenced elsewhere, so its size is
                // not added again.
                isReferenced = true;
            }
            // An object held by a tracker of higher scope type is listed as untracked here and not
            // counted. An object with no proxy is always treated as untracked.
            if (scopeType != -1)
            {
                if (proxy != null)
                    isUntrackedObject = proxy.getHighestTrackerScopeType() > scopeType;
                else
                    isUntrackedObject = true;
            }
            if (isUntrackedObject)
            {
                if (!this.isUntracked(object))
                {
                    this.untrackedObjectList.add(object);
                }
            }
        }
        return (!isReferenced && !isUntrackedObject);
    }

    /**
     * <P> Unregister this tracker from the specified object.
     * @param object the object to unregister
     * @return true if the object's memory should be subtracted from this tracker
     */
    private boolean unregisterFromObject(Object object)
    {
        boolean isUntrackedObject = false;
        boolean isReferenced = false;

        if (object instanceof MemoryTrackable)
        {
            MemoryTrackable trackable = (MemoryTrackable) object;
            MemoryTrackerProxy proxy = trackable.getMemoryTrackerProxy();
            int refCount = 0;
            if (proxy != null)
                refCount = proxy.unregisterMemoryTracker(this);
            if (refCount == -1)
            {
                return false;
            }
            // Any remaining reference keeps the size in place and keeps the object in the
            // untracked list.
            isReferenced = refCount > 0;

            isUntrackedObject = this.isUntracked(object);

            if (isUntrackedObject)
            {
                if (!isReferenced)
                {
                    untrackedObjectList.remove(object);
                }
            }
        }
        return (!isUntrackedObject && !isReferenced);
    }

     /**
     * Determines if the object is untracked by this tracker
     * due to higher scopes.
     * @param object the object to check
     * @return true if the object is untracked
     */
    private boolean isUntracked(Object object)
    {
        boolean isUntrackedObject = false;
        for (int i=0; i<untrackedObjectList.size(); i++)
        {
            // Objects are matched by reference, not by equals.
            if (untrackedObjectList.elementAt(i) == object)
            {
                isUntrackedObject = true;
                break;
            }
        }

        return isUntrackedObject;
    }

    /**
     * Increments the  memory by the specified size.
     * @param change The size of the object we are adding
     */
    void incrementMemory(long change)
    {
        // The peak follows only increases. The cumulative total grows with every addition and
        // never falls.
        estimatedMemory += change;
        if (estimatedMemory > estimatedMaxMemory)
        {
            estimatedMaxMemory = estimatedMemory;
        }
        estimatedCumulativeMemory += change;
    }

    /**
     * Decrements the memory by the specified size
     * @param change The size of the object we are removing
     */
    void decrementMemory(long change)
    {
        // Peak and cumulative totals are left unchanged on removal.
        estimatedMemory -= change;
    }
}
