package coldfusion.runtime;

import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;

import java.io.Serializable;
import java.util.Map;

/**
 * A named slot of a scope. Scopes keep one Variable per name and compiled pages hold on to
 * them, so a value set through the Variable is seen by the scope and the other way round.
 * A Variable whose value is null is undefined. inScope is cleared while a query column of the
 * same name hides it (cfoutput/cfloop over a query), so cached references look the name up
 * again instead of reading the hidden value.
 */
public final class Variable implements Map.Entry, Serializable {

    public final String name;

    public Object value;

    public boolean inScope = true;

    /**
     * The scope or collection holding this variable; its memory tracker, if any, follows the
     * values set here.
     */
    private transient MemoryTrackable container;

    public Variable(String name) {
        this.name = name;
    }

    public Variable(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public MemoryTrackable getContainer() {
        return container;
    }

    public void setContainer(MemoryTrackable container) {
        this.container = container;
    }

    public boolean isDefined() {
        return value != null;
    }

    public Object get() {
        return value;
    }

    public void set(Object newValue) {
        Object oldValue = value;
        value = newValue;
        if (container != null && oldValue != newValue) {
            MemoryTrackerProxy mtp = container.getMemoryTrackerProxy();
            if (mtp != null) {
                if (oldValue != null) {
                    mtp.onRemoveObject(oldValue);
                }
                if (newValue != null) {
                    mtp.onAddObject(newValue);
                }
            }
        }
    }

    public void set(String newValue) {
        set((Object) newValue);
    }

    public void setArray(Array array) {
        set((Object) array);
    }

    /**
     * Undefines the variable and brings it back into scope.
     */
    public void reset() {
        set((Object) null);
        inScope = true;
    }

    /*
     * Map.Entry
     */

    public Object getKey() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public Object setValue(Object newValue) {
        Object old = value;
        set(newValue);
        return old;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name + "=" + value;
    }
}
