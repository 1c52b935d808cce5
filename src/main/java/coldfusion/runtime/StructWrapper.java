package coldfusion.runtime;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The serialized form of a Struct (see Struct.writeReplace): its keys and values as two
 * parallel lists, plus the table's size and removed counters. On reading, it turns back into a
 * Struct. A struct that refers to itself, directly or through others, is read back as this
 * wrapper where the back-reference was; the Struct resolves those from the wrapper map on first
 * access, so every wrapper is registered there against the Struct it became.
 */
public final class StructWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private List keyList = new ArrayList();
    private List valueList = new ArrayList();
    private int size;
    private int removed;

    public StructWrapper() {
    }

    public List getKeyList() {
        return keyList;
    }

    public void setKeyList(List keyList) {
        this.keyList = keyList;
    }

    public List getValueList() {
        return valueList;
    }

    public void setValueList(List valueList) {
        this.valueList = valueList;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getRemoved() {
        return removed;
    }

    public void setRemoved(int removed) {
        this.removed = removed;
    }

    private Object readResolve() throws ObjectStreamException {
        Struct struct = new Struct(this);
        synchronized (Struct.class) {
            struct.getStructWrapperMap().put(this, struct);
        }
        return struct;
    }
}
