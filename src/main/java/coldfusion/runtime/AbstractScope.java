package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackerProxy;

/**
 * A Scope whose subclass stores plain values through bind, unbind and resolve. Binding null
 * unbinds the name. The scope's memory tracker, when one is attached, is told of every value
 * added and removed.
 */
public abstract class AbstractScope extends Scope {

    protected abstract void bind(String name, Object value);

    protected abstract void unbind(String name);

    protected abstract Object resolve(String name);

    protected Object resolveName(String name) {
        return resolve(name);
    }

    protected boolean containsName(String name) {
        return resolve(name) != null;
    }

    protected void bindName(String name, Object value) {
        MemoryTrackerProxy mtp = getMemoryTrackerProxy();
        Object old = (mtp != null) ? resolve(name) : null;
        if (value == null) {
            unbind(name);
        } else {
            bind(name, value);
        }
        if (mtp != null && old != value) {
            if (old != null) {
                mtp.onRemoveObject(old);
            }
            if (value != null) {
                mtp.onAddObject(value);
            }
        }
    }

    protected void unbindName(String name) {
        MemoryTrackerProxy mtp = getMemoryTrackerProxy();
        Object old = (mtp != null) ? resolve(name) : null;
        unbind(name);
        if (mtp != null && old != null) {
            mtp.onRemoveObject(old);
        }
    }

    public Object put(Object key, Object value) {
        String name = String.valueOf(key);
        Object old = resolve(name);
        bindName(name, value);
        return old;
    }
}
