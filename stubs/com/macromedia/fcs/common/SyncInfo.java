// Stand-in for the FMS client API (not available from a registry): one entry of a shared object's
// sync notice: its code ("clear", "change", "delete", "success", "reject"), the property it is
// about and the property's value before the change.
package com.macromedia.fcs.common;

public class SyncInfo {
    private final String code;
    private final String name;
    private final Object oldValue;

    public SyncInfo(String code, String name, Object oldValue) {
        this.code = code;
        this.name = name;
        this.oldValue = oldValue;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public String toString() {
        return code + " " + name;
    }
}
