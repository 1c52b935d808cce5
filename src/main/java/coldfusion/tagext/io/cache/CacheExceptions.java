package coldfusion.tagext.io.cache;

/**
 * The particular cache errors; each one's message is in the bundle of its class.
 */
public class CacheExceptions {

    private CacheExceptions() {
    }

    /** The engine could not be reached or set up. */
    public static class CacheInitializationException extends CacheException {
        public String reason;

        public CacheInitializationException(String reason) {
            this.reason = reason;
        }
    }

    /** A named region that does not exist. */
    public static class CacheNotFoundException extends CacheException {
        public String region;

        public CacheNotFoundException(String region) {
            this.region = region;
        }
    }

    /** A custom engine whose folder holds no component implementing the custom cache interface. */
    public static class CustomCacheNotFoundException extends CacheException {
        public String engine;

        public CustomCacheNotFoundException(String engine) {
            this.engine = engine;
        }
    }

    /** OBJECT, TEMPLATE and QUERY can be cleared but not removed. */
    public static class ImpicitCacheRegionDeletionException extends CacheException {
        public String region;

        public ImpicitCacheRegionDeletionException(String region) {
            this.region = region;
        }
    }

    /** A blank region name. */
    public static class InvalidCacheNameException extends CacheException {
        public InvalidCacheNameException() {
        }
    }

    /** A region that exists already. */
    public static class CacheAlreadyExistsException extends CacheException {
        public String region;

        public CacheAlreadyExistsException(String region) {
            this.region = region;
        }
    }

    /** An id that is not in the cache, when the caller asked for an error. */
    public static class CacheIdNotFoundException extends CacheException {
        public String id;
        public String region;

        public CacheIdNotFoundException(String id, String region) {
            this.id = id;
            this.region = region;
        }
    }

    /** A settings file of an application's cache that cannot be read. */
    public static class CacheConfigFileException extends CacheException {
        public String file;
        public String reason;

        public CacheConfigFileException(String file, String reason) {
            this.file = file;
            this.reason = reason;
        }
    }

    /** A value that cannot be stored by an engine that keeps values outside the JVM. */
    public static class CacheSerializationException extends CacheException {
        public String type;
        public String reason;

        public CacheSerializationException(String type, String reason) {
            this.type = type;
            this.reason = reason;
        }
    }

    /** A cfcache action that is not known. */
    public static class InvalidCacheActionException extends CacheException {
        public String action;

        public InvalidCacheActionException(String action) {
            this.action = action;
        }
    }
}
