package coldfusion.runtime;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A map that can make a deep copy of itself. refCache maps each container already copied to its
 * copy, so shared and circular references come out shared in the copy as well.
 */
public interface CloneableMap extends Map, Cloneable {

    Map duplicate(IdentityHashMap refCache) throws IllegalAccessException;
}
