/*
 * Mutable holder for one thread's entry in a thread dump: its names and ids, state, Java and OS
 * priority, daemon flag, stack text, CPU usage and ColdFusion template list, plus the dump, alert,
 * instance and timestamp it belongs to. Each field is set and read through its own accessor with
 * no validation or copying, and toString renders only part of them.
 */
package coldfusion.monitor.es;

import java.util.List;
import java.util.UUID;

public class ThreadDumpData {
    private String threadDumpId = null;
    private String threadId = null;
    private String threadStackTrace = null;
    /**
     * Starts as an empty buffer rather than null, so a caller can append trace text without
     * calling the setter first; setThreadFullStackTrace can still replace it, including with null.
     */
    private StringBuffer threadFullStackTrace = new StringBuffer();
    private String threadGroupName = null;
    private String state = null;
    /**
     * Null until setColfusionTemplatesList is called; getColfusionTemplate hands back this same
     * list object, so changes made through it show up here.
     */
    private List<String> colfusionTemplatesList = null;
    /**
     * Left at -1 when setPriority is never called, while osPriority defaults to 0.
     */
    private int priority = -1;
    private boolean isDaemon = false;
    private boolean executesColdfusionTemplate = false;
    private float cpuUsage = 0f;
    private UUID relatedAlertId;
    private String instanceId;
    /**
     * Boxed Long, so it reads as null rather than zero until setTimeStamp is called.
     */
    private Long timeStamp;
    private String threadName;
    private String nid;
    private String tid;
    private int osPriority;

    public int getOsPriority() {
		return osPriority;
	}

	public void setOsPriority(int osPriority) {
		this.osPriority = osPriority;
	}

	public String getTid() {
		return tid;
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public String getNid() {
		return nid;
	}

	public void setNid(String nid) {
		this.nid = nid;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	/**
	 * Returns the list given to setColfusionTemplatesList, or null if none was set; the getter's
	 * name ends in Template while the setter's ends in TemplatesList.
	 */
	public List<String> getColfusionTemplate() {
		return colfusionTemplatesList;
	}

	public void setColfusionTemplatesList(List<String> colfusionTemplatesList) {
		this.colfusionTemplatesList = colfusionTemplatesList;
	}

	public String getThreadGroupName() {
		return threadGroupName;
	}

	public void setThreadGroupName(String threadGroupName) {
		this.threadGroupName = threadGroupName;
	}

	public float getCpuUsage() {
		return cpuUsage;
	}

	public void setCpuUsage(float cpuUsage) {
		this.cpuUsage = cpuUsage;
	}

	public boolean isDaemon() {
		return isDaemon;
	}

	public void setDaemon(boolean isDaemon) {
		this.isDaemon = isDaemon;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getThreadDumpId() {
        return threadDumpId;
    }

    public void setThreadDumpId(String threadDumpId) {
        this.threadDumpId = threadDumpId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getThreadStackTrace() {
        return threadStackTrace;
    }

    public void setThreadStackTrace(String threadStackTrace) {
        this.threadStackTrace = threadStackTrace;
    }

    public StringBuffer getThreadFullStackTrace() {
        return threadFullStackTrace;
    }

    public void setThreadFullStackTrace(StringBuffer threadFullStackTrace) {
        this.threadFullStackTrace = threadFullStackTrace;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean getExecutesColdfusionTemplate() {
        return executesColdfusionTemplate;
    }

    public void setExecutesColdfusionTemplate(boolean executesColdfusionTemplate) {
        this.executesColdfusionTemplate = executesColdfusionTemplate;
    }

    public UUID getRelatedAlertId() {
        return relatedAlertId;
    }

    public void setRelatedAlertId(UUID relatedAlertId) {
        this.relatedAlertId = relatedAlertId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

	@Override
	public String toString() {
		// Only thread name, group, ids, state, both priorities, daemon flag and the full trace are
		// printed; cpuUsage, templates, dump, alert and instance ids, timestamp and
		// threadStackTrace are left out. A null buffer prints as the text null.
		return "ThreadDumpData [threadName=" + threadName + ", threadGroupName=" + threadGroupName + ", threadId="
				+ threadId + ", state=" + state + ", priority=" + priority + ", isDaemon=" + isDaemon + ", nid=" + nid
				+ ", tid=" + tid + ", osPriority=" + osPriority + ", threadFullStackTrace=" + threadFullStackTrace
				+ "]";
	}
}
