package coldfusion.tagext.io.cache;

/**
 * Names one cache entry and carries what is stored with it: the application, the region (null
 * for the standard region of the object type), the object type (OBJECT, TEMPLATE or QUERY), the
 * id and the value. Times are in seconds; a negative time means "not given", so the region's or
 * the engine's setting applies.
 */
public class CacheTO {

    public Object id;
    public Object value;
    public String appname;
    public String region;
    public String objecttype = CachingConstants.STR_OBJECT;
    public boolean eternal = false;
    /** For remove: true removes the id itself, false every id matching it as a pattern. */
    public boolean exact = true;
    public long timetoidle = -1;
    public long timetoLive = -1;
    /** A quiet access neither counts as a hit or a miss nor checks a template's staleness. */
    public boolean getQuiet = false;
    /** A disk store directory for the region, or null. */
    public String directory;

    public CacheTO() {
    }

    public CacheTO(Object id, String appname, String region, String objecttype) {
        this.id = id;
        this.appname = appname;
        this.region = region;
        if (objecttype != null) {
            this.objecttype = objecttype;
        }
    }

    public void setId(Object id) {
        this.id = id;
    }

    public Object getId() {
        return id;
    }

    /** The region (cache name) of the entry. */
    public void setKey(String region) {
        this.region = region;
    }

    public String getKey() {
        return region;
    }

    public void setAppname(String appname) {
        this.appname = appname;
    }

    public String getAppname() {
        return appname;
    }

    public void setObjecttype(String objecttype) {
        this.objecttype = objecttype;
    }

    public String getObjecttype() {
        return objecttype;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String toString() {
        return "CacheTO[app=" + appname + ", region=" + region + ", type=" + objecttype + ", id=" + id + "]";
    }
}
