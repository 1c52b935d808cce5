/*
 * Mutable value object for one profiling span: an id, a level, start and stop times as longs, and
 * the owning instance id. The constructor fills all five fields and each setter replaces one of
 * them later.
 */
package coldfusion.monitor.es;

public class CodeProfilingRecord {

    private String profilingId;

    private String profileLevel;

    /**
     * The two times are stored exactly as given; nothing here orders them or fixes their unit.
     */
    private long startTime;

    private long stopTime;

    private String instanceId;

    public CodeProfilingRecord(String profilingId, String profileLevel, long startTime, long stopTime, String instanceId) {
        this.profilingId = profilingId;
        this.profileLevel = profileLevel;
        this.startTime = startTime;
        this.stopTime = stopTime;
        this.instanceId = instanceId;
    }

    public String getProfilingId() {
        return profilingId;
    }

    public void setProfilingId(String profilingId) {
        this.profilingId = profilingId;
    }

    public String getProfileLevel() {
        return profileLevel;
    }

    public void setProfileLevel(String profileLevel) {
        this.profileLevel = profileLevel;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
