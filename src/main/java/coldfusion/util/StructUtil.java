package coldfusion.util;

import java.util.Map;

/**
 * Implemented by classes that keep their settings as nested structs and update them by merging.
 */
public interface StructUtil {

    /**
     * Merges newMap into oldMap in place: new keys are added, plain values replaced and nested
     * maps merged the same way.
     */
    void replaceOldValues(Map oldMap, Map newMap);
}
