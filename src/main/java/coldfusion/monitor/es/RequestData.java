/*
 * Collects the monitoring data for one finished request into a bean whose fields are serialized as
 * JSON (the Jackson annotations drop empty lists and maps). updateData copies from
 * RequestMonitorData in a fixed order: tag and function stats and then queries add their times to
 * dbOverhead and externalServiceOverhead, and updateRequestHeaderAttributes runs last so it can
 * take cfOwnOverhead as what is left of the response time. Repeated tags, functions and queries
 * are merged into one Struct each, holding a hit count and a running average time. File tags and
 * file functions are also folded into one "cffile" entry of externalServicesList. updateSessions
 * is a separate public step and needs applicationName to be set by updateData first.
 */
package coldfusion.monitor.es;

import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.beans.TagAttribute;
import coldfusion.monitor.beans.VariableBean;
import coldfusion.monitor.memory.MemoryCalculator;
import coldfusion.monitor.memory.MemoryTracker;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.memory.VariableStat;
import coldfusion.monitor.scheduler.TaskScheduler;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.util.AttributeTypes;
import coldfusion.monitor.util.CodeMergeUtil;
import coldfusion.monitor.util.FunctionStat;
import coldfusion.monitor.util.PageElementStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.TagStat;
import coldfusion.runtime.Struct;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;

public class RequestData {
	private String responseContentType;
	private String httpMethod;
	private String uri;
	private String url;
	private String queryParameters;
	private String clientIp;
	private String clientHost;
	private String templatePath;
	private String threadId;
	private String requestFunctionName;
	private long timeStamp;
	private long requestStartTime;
	private long requestEndTime;
	private long responseTime;
	private boolean isError;
	private String reqType;
	private long estimatedMaxMemory;
	private int responseCode;
	private boolean isTimeOut;
	private boolean rest;
	private boolean tagFunctionLimitExceeded;
	private String restUri;
	private String clusterId;
	private String groupId;
	private String instanceId;
	private String profilingId;
	private String connectorId;
	private String siteId;
	private String applicationName;
	private List<VariableBean> variables;

	/**
	 * With NON_EMPTY, Jackson leaves these collections out of the JSON when they hold no elements.
	 */
	@JsonInclude(Include.NON_EMPTY)
	private List<Struct> tagList = new ArrayList<Struct>();
	@JsonInclude(Include.NON_EMPTY)
	private List<Struct> queryList = new ArrayList<Struct>();
	@JsonInclude(Include.NON_EMPTY)
	private List<Struct> functionList = new ArrayList<Struct>();
	@JsonInclude(Include.NON_EMPTY)
	private Struct codeFlow = new Struct();
	/**
	 * Stays null until updateData has run, and then holds whatever getThreadDataList returns.
	 */
	private List<Map> cfThreadList = null;
	private String error = null;

	@JsonInclude(Include.NON_EMPTY)
	private List<Struct> externalServicesList = new ArrayList<Struct>();

	@JsonInclude(Include.NON_EMPTY)
	private Map<String, String> reqMap;

	@JsonInclude(Include.NON_EMPTY)
	private Map<String, String> respMap;
	private List cfSessions;
	private long sessionCount;
	private long loggedInUsersCount;

	/**
	 * Tags whose attributes are kept and whose time counts as external service overhead; every
	 * entry except cftransaction is also copied into externalServicesList.
	 */
	private static Set<String> tagsWithAttributes = new HashSet<>(
			Arrays.asList("cffile", "cfhttp", "cfftp", "cffeed", "cfldap", "cfmail", "cfpop", "cfinvoke", "cfsharepoint",
					"cftransaction"));

	/**
	 * Function names treated like cffile: their attributes and times are merged into the "cffile"
	 * external service entry.
	 */
	private static Set<String> functionsForExternalServices = new HashSet<>(
			Arrays.asList("FileAppend", "FileCopy", "FileMove", "FileUpload", "FileUploadAll", "FileDelete", "FileWrite",
					"FileWriteLine", "FileReadBinary", "FileRead"));
	private Struct requestScopeVariables;
	private String monitoring;
	private String jdk;
	private long dbOverhead;
	private long externalServiceOverhead;
	private long cfOwnOverhead;


	private void updateLoggedInUserCount() {
		loggedInUsersCount = ActiveRequestMonitor.INSTANCE.getLoggedInUserCount();
	}

	private void updatecfThreadaData(RequestMonitorData rmd) {
		cfThreadList = rmd.getThreadDataList();
	}

	public void setDbOverhead(long dbOverhead) {
		this.dbOverhead = dbOverhead;
	}

	public void setExternalServiceOverhead(long externalServiceOverhead) {
		this.externalServiceOverhead = externalServiceOverhead;
	}

	public void setCfOwnOverhead(long cfOwnOverhead) {
		this.cfOwnOverhead = cfOwnOverhead;
	}

	/**
	 * Order matters: updateTagData and updatecfQueryData must add to the overhead fields before
	 * updateRequestHeaderAttributes computes cfOwnOverhead, and updateVariables creates the
	 * variables list that its hidden scope step appends to.
	 */
	public void updateData(RequestMonitorData rmd) {
		updateLoggedInUserCount();
		updateMemoryDetails(rmd);
		updateTagData(rmd);
		updatecfQueryData(rmd);
		updateVariables(rmd);
		updatecfErrorData(rmd);
		updatecfThreadaData(rmd);
		updateRequestHeaderAttributes(rmd);
	}

	/**
	 * Only called from updateVariables after variables has been created. The hidden scope maps
	 * each scope name to a map of variable name to value, and each entry becomes one VariableBean.
	 */
	private void updateHiddenScopeVariable(RequestMonitorData rmd) {
		Map hiddenScope = rmd.getHiddenScope();
		if (hiddenScope == null || hiddenScope.keySet() == null) {
			return;
		}
		Iterator itrAllScopes = hiddenScope.keySet().iterator();
		while (itrAllScopes.hasNext()) {
			String scpType = (String) itrAllScopes.next();
			ArrayList listVar = null;
			if (hiddenScope.get(scpType) == null) {
				continue;
			}
			Iterator itrScope = ((Map) hiddenScope.get(scpType)).entrySet().iterator();
			while (itrScope.hasNext()) {
				Struct scopeStruct = new Struct();
				Entry entry = (Entry) itrScope.next();
				String varType = AttributeTypes.getAttributeType(entry.getValue());
				VariableBean var = new VariableBean();
				var.setType(varType);
				var.setName(entry.getKey().toString());
				var.setScope(scpType);

				if ("SIMPLE".equals(varType)) {
					String varValue = "";
					if (entry.getValue() != null) {
						varValue = entry.getValue().toString();
					}
					if (varValue.length() > 100) {
						varValue = varValue.substring(0, 99);
					}
				}

				// Sizes are measured only when the request is both profiled and memory profiled;
				// otherwise the bean keeps no size.
				if (rmd.shouldProfile() && rmd.isProfileMemory()) {
					var.setSize(Long.valueOf(MemoryCalculator.calculateMemory(entry.getValue())));
				}
				variables.add(var);
			}
		}
	}

	private void updateRequestHeaderAttributes(RequestMonitorData rmd) {
		responseContentType = rmd.getResponseContentType();
		httpMethod = rmd.getHttpMethod();
		uri = rmd.getUri();
		url = rmd.getUrl();
		queryParameters = rmd.getQueryParameters();
		templatePath = rmd.getTemplatePath();
		requestFunctionName = rmd.getRequestFunctionName();
		timeStamp = rmd.getRequestStartTime();
		requestStartTime = rmd.getRequestStartTime();
		requestEndTime = rmd.getRequestEndTime();
		responseTime = rmd.getResponseTime();
		reqType = rmd.getReqType();
		isError = rmd.isError();
		responseCode = rmd.getResponseCode();
		reqMap = rmd.getReqMap();
		respMap = rmd.getRespMap();
		isTimeOut = rmd.isTimeOut();
		threadId = rmd.getThreadId();
		clientHost = rmd.getClientHost();
		clientIp = rmd.getClientIp();
		applicationName = rmd.getApplicationName();
		rest = rmd.getRest();
		restUri = rmd.getRestUri();
		// Worked example: responseTime 500 with dbOverhead 120 and externalServiceOverhead 80
		// gives cfOwnOverhead 300.
		cfOwnOverhead = rmd.getResponseTime() - (dbOverhead + externalServiceOverhead);
		
		Configuration settings = Configuration.INSTANCE;
		clusterId = settings.getClusterId();
		groupId = settings.getGroupId();
		instanceId = settings.getInstanceId();

		// A non-empty cluster id is used as the connector id; otherwise the value is
		// "host:instanceName".
		if (clusterId != null && !clusterId.isEmpty()) {
			connectorId = settings.getClusterId();
		} else {
			connectorId = Configuration.INSTANCE.getServerHostName() + ":" + Configuration.INSTANCE.getInstanceName();
		}
		
		if (Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isTagMetrics()) {
			monitoring = "tag_metrics";
		}

		// An error that still carries a success or informational code is reported as 500, for
		// example an error with 200 becomes 500, so a code of 300 or above is left as it is.
		if (isError && rmd.getResponseCode() < 300) {
			responseCode = 500;
		}

		jdk = TaskScheduler.INSTANCE.getJvm();
	}

	/**
	 * Does nothing while applicationName is null, so it only has an effect after updateData has
	 * filled in the request attributes.
	 */
	public void updateSessions() {
		if (applicationName != null) {
			cfSessions = ActiveRequestMonitor.INSTANCE.getAllActiveSessions(applicationName, true);
			sessionCount = ActiveRequestMonitor.INSTANCE.getActiveSessionCount(applicationName);
		}
	}

	/**
	 * Skipped when memory monitoring is off or the request has no memory tracker proxy, and
	 * estimatedMaxMemory then keeps its previous value.
	 */
	public void updateMemoryDetails(RequestMonitorData rmd) {
		if (Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()) {
			MemoryTrackerProxy requestMTP = rmd.getRequestMTProxy();
			if (requestMTP == null) {
				return;
			}
			MemoryTracker mt = requestMTP.getBuiltInMemoryTracker();
			estimatedMaxMemory = mt.getEstimatedMaxMemory();
		}
	}

	/**
	 * Queries are grouped by SQL text joined with line number. Every execution, merged or not,
	 * still adds its full time to dbOverhead.
	 */
	private void updatecfQueryData(RequestMonitorData rmd) {

		if (rmd.getQueryStatList() == null) {
			return;
		}

		Map<String, QueryStat> qryMap = new HashMap<String, QueryStat>();
		Iterator<QueryStat> itr = rmd.getQueryStatList().iterator();
		while (itr.hasNext()) {
			QueryStat st = itr.next();
			if (qryMap.containsKey(st.getSql() + st.getLineNo())) {
				QueryStat tempStat = qryMap.get(st.getSql() + st.getLineNo());
				// Running average, truncated by integer division: average 10 over 2 hits plus a
				// new run of 16 gives (20+16)/3 = 12 with 3 hits.
				tempStat.setExecutionTime(((tempStat.getExecutionTime() * tempStat.getQryHitCount()) + st.getExecutionTime())
						/ (tempStat.getQryHitCount() + 1));
				tempStat.setQryHitCount(tempStat.getQryHitCount() + 1);
			} else {
				qryMap.put(st.getSql() + st.getLineNo(), st);
			}
			dbOverhead += st.getExecutionTime();
		}

		if (qryMap.values() != null) {
			Iterator<QueryStat> itrQryMap = qryMap.values().iterator();
			while (itrQryMap.hasNext()) {
				QueryStat qrSt = itrQryMap.next();
				qrSt.setApplicationName(rmd.getApplicationName());
				qrSt.setInstanceId(Configuration.INSTANCE.getInstanceId());
				qrSt.setThreadId(rmd.getThreadId());
				// The first QueryStat seen for each key is the one that carries the merged average
				// and hit count into queryList.
				queryList.add((Struct) qrSt.toMap());
			}
		}

	}

	/**
	 * Maps the numeric scope codes 0 to 8 to scope names; any other code is returned as its
	 * decimal string.
	 */
	private String getVariableType(int type) {
		switch (type) {
		case 0:
			return "LOCAL";
		case 1:
			return "ARGUMENTS";
		case 2:
			return "THREAD";
		case 3:
			return "PAGE";
		case 4:
			return "THIS";
		case 5:
			return "REQUEST";
		case 6:
			return "SESSION";
		case 7:
			return "APPLICATION";
		case 8:
			return "SERVER";
		default:
			return type + "";
		}
	}

	private void updateTagData(RequestMonitorData rmd) {
		// Runs when tag metrics are enabled or when the request used external services, so the
		// external service entries can be built even with tag metrics off.
		if (Configuration.INSTANCE.getMonitorSettings().getAdvancedMonitoring().isTagMetrics() || rmd.hasExternalServices()) {
			tagFunctionLimitExceeded = rmd.isTagFunctionLimitExceeded();
			List<PageElementStat> pgElemList = rmd.getPageElementList();
			if (pgElemList == null) {
				return;
			}
			Iterator<PageElementStat> iterator = pgElemList.iterator();
			List<String> tagStack = new ArrayList<String>();
			Map<String, Struct> tagMap = new HashMap<String, Struct>();
			Map<String, Struct> fnMap = new HashMap<String, Struct>();
			int fileHitCount = 0;
			long totalFileFunctionTime = 0L;
			List<TagAttribute> attrbtListFileFunctions = null;
			// Update tag and function blocks
			for (PageElementStat stat : pgElemList) {
				if (stat instanceof TagStat) {
					updateTagMetrics(stat, tagMap);
					// Each tag's or function's stack frames are appended as one block with "\n"
					// after it, and CodeMergeUtil later merges these blocks into the code flow
					// tree.
					tagStack.addAll(stat.getStackTrace().getStackFramesAsStrings());
					tagStack.add("\n");
				} else if (stat instanceof FunctionStat) {
					updateFunctionMetrics(stat, fnMap);
					tagStack.addAll(stat.getStackTrace().getStackFramesAsStrings());
					tagStack.add("\n");
				}
			}

			// Update tag and function attributes
			Iterator<Struct> tags = tagMap.values().iterator();
			while (tags.hasNext()) {
				Struct st = tags.next();
				this.tagList.add(st);
				// cftransaction is kept in tagList but not listed as an external service, which
				// matches its exclusion from externalServiceOverhead in updateTagMetrics.
				if (tagsWithAttributes.contains(st.get("name")) && !"cftransaction".equals(st.get("name"))) {
					Struct extStruct = useNewStructForCfFile(st);
					externalServicesList.add(extStruct);
				}
			}

			for (Struct fnStruct : fnMap.values()) {
				functionList.add(fnStruct);
				if (functionsForExternalServices.contains(fnStruct.get("name"))) {
					// time_taken is an average, so it is multiplied back by the hit count to give
					// a total that can be averaged together with cffile later.
					int currentHitCount = (int) fnStruct.get("hitcount");
					totalFileFunctionTime += (long) fnStruct.get("time_taken") * currentHitCount;
					fileHitCount += currentHitCount;
					attrbtListFileFunctions = updateTagAttributeList(attrbtListFileFunctions, fnStruct);
				}
			}
			// Called even when no file function ran; with a zero hit count it does nothing.
			addFileFunctionsInExternalServiceList(fileHitCount, totalFileFunctionTime, attrbtListFileFunctions);
			if (rmd.shouldProfile()) {
				profilingId = rmd.getProfilingId();
				// The merged stack is stored only for profiled requests, together with the
				// profiling id.
				codeFlow.put("tag_stack", CodeMergeUtil.getInstance().mergeStackTrace(tagStack));
			}
		}
	}

	/**
	 * The first non-null attribute list is reused as the accumulator, and the lists of later
	 * functions are appended onto that same object.
	 */
	private List<TagAttribute> updateTagAttributeList(List<TagAttribute> attrbtListFileFunctions, Struct fnStruct) {
		if (fnStruct.get("tag_attributes") != null) {
			if (attrbtListFileFunctions == null) {
				attrbtListFileFunctions = (List<TagAttribute>) fnStruct.get("tag_attributes");
			} else {
				attrbtListFileFunctions.addAll((List<TagAttribute>) fnStruct.get("tag_attributes"));
			}
		}
		return attrbtListFileFunctions;
	}

	/**
	 * For cffile, new Struct objects are used for hitcount and time_taken so that merging file
	 * function times into the external entry leaves the tagList entry unchanged. The
	 * tag_attributes list is the same object in both. Other tags share their Struct with tagList.
	 */
	private Struct useNewStructForCfFile(Struct st) {
		if ("cffile".equals(st.get("name"))) {
			Struct extStruct = new Struct();
			extStruct.put("name", "cffile");
			extStruct.put("hitcount", Integer.valueOf(((Integer) st.get("hitcount")).intValue()));
			extStruct.put("time_taken", Long.valueOf(((Long) st.get("time_taken")).longValue()));
			extStruct.put("tag_attributes", (List<TagAttribute>) st.get("tag_attributes"));
			return extStruct;
		} else {
			return st;
		}
	}

	private void addFileFunctionsInExternalServiceList(int fileFunctionHitCount, long totalFileFunctionTime,
			List<TagAttribute> attrbtListFileFunctions) {
		Struct cffileStruct = null;
		// The zero check also keeps the division by fileFunctionHitCount below from dividing by
		// zero.
		if (fileFunctionHitCount > 0) {
			List<TagAttribute> attrbtListCFFile = null;
			/*
			 * If any file functions are present then it will be update in existing cffile
			 * block or a new block will be created. So that we can have timing contribution
			 * of the file functions in external services list.
			 */
			for (Struct externalService : externalServicesList) {
				if ("cffile".equals(externalService.get("name"))) {
					cffileStruct = externalService;
				}
			}
			if (cffileStruct == null) {
				cffileStruct = new Struct();
				cffileStruct.put("name", "cffile");
				cffileStruct.put("hitcount", Integer.valueOf(fileFunctionHitCount));
				cffileStruct.put("time_taken", Long.valueOf(totalFileFunctionTime / fileFunctionHitCount));
			} else {
				updateExistingCfFile(fileFunctionHitCount, totalFileFunctionTime, cffileStruct);
			}
			updateAttributeListForFileExternalService(attrbtListFileFunctions, cffileStruct);

		}
	}

	/**
	 * The Struct is added to externalServicesList only in the branch where it has no attribute
	 * list yet.
	 */
	private void updateAttributeListForFileExternalService(List<TagAttribute> attrbtListFileFunctions, Struct cffileStruct) {
		if (cffileStruct.get("tag_attributes") != null) {
			List<TagAttribute> attrbtListCFFile;
			attrbtListCFFile = (List<TagAttribute>) cffileStruct.get("tag_attributes");
			attrbtListCFFile.addAll(attrbtListFileFunctions);
		} else {
			cffileStruct.put("tag_attributes", attrbtListFileFunctions);
			externalServicesList.add(cffileStruct);
		}
	}

	private void updateExistingCfFile(int fileHitCount, long totalFileFunctionTime, Struct cffileStruct) {
		long existingTimeTaken = (long) cffileStruct.get("time_taken");
		int existingHitCount = (int) cffileStruct.get("hitcount");
		// Weighted average: file functions total 30 over 3 hits and cffile average 10 over 2 hits
		// give (30+20)/5 = 10, with the hit count becoming 5.
		long avgCffileTime = (totalFileFunctionTime + (existingTimeTaken * existingHitCount))
				/ (existingHitCount + fileHitCount);
		cffileStruct.put("hitcount", Integer.valueOf(fileHitCount + existingHitCount));
		cffileStruct.put("time_taken", Long.valueOf(avgCffileTime));
	}

	/**
	 * A function in functionsForExternalServices has its attributes gathered in its Struct, and
	 * its execution time is added to externalServiceOverhead on every call.
	 */
	private void updateFunctionMetrics(PageElementStat stat, Map<String, Struct> fnMap) {
		Struct mp = processTagMetrics(stat, fnMap);

		if (functionsForExternalServices.contains(stat.getName())) {
			List<TagAttribute> attrbtList = null;
			if (mp.get("tag_attributes") != null) {
				attrbtList = (List<TagAttribute>) mp.get("tag_attributes");
				attrbtList.addAll(stat.getTagAttributes());
			} else {
				attrbtList = stat.getTagAttributes();
			}
			mp.put("tag_attributes", attrbtList);
			externalServiceOverhead = externalServiceOverhead + stat.getExecutionTime();
		}
	}

	private void updateTagMetrics(PageElementStat stat, Map<String, Struct> tagMap) {
		Struct mp = processTagMetrics(stat, tagMap);

		if (tagsWithAttributes.contains(stat.getName())) {
			List<TagAttribute> attrbtList = null;
			if (mp.get("tag_attributes") != null) {
				attrbtList = (List<TagAttribute>) mp.get("tag_attributes");
				attrbtList.addAll(stat.getTagAttributes());
			} else {
				attrbtList = stat.getTagAttributes();
			}
			mp.put("tag_attributes", attrbtList);
			/*
			 * In case of cftransaction the time includes time taken by queries and external
			 * services called under the transactions. So we need to exclude the time of
			 * cftransaction from external service overhead.
			 */
			if (!"cftransaction".equals(stat.getName())) {
				externalServiceOverhead = externalServiceOverhead + stat.getExecutionTime();
			}
		}
	}

	/**
	 * Merges by name into dataMap. Example: average 8 over 3 hits plus a new time of 12 gives
	 * (24+12)/4 = 9 and a hit count of 4. hitcount is stored as Integer and time_taken as Long,
	 * which the unboxing casts elsewhere depend on.
	 */
	private Struct processTagMetrics(PageElementStat stat, Map<String, Struct> dataMap) {
		Struct mp;
		if (dataMap.containsKey(stat.getName())) {
			mp = dataMap.get(stat.getName());

			int count = (int) mp.get("hitcount");
			long avg = (long) mp.get("time_taken");

			mp.put("time_taken", Long.valueOf(((avg * count) + stat.getExecutionTime()) / (count + 1)));
			mp.put("hitcount", Integer.valueOf(count + 1));
		} else {
			mp = new Struct();
			mp.put("name", stat.getName());
			mp.put("hitcount", Integer.valueOf(1));
			mp.put("time_taken", Long.valueOf(stat.getExecutionTime()));
		}
		dataMap.put(stat.getName(), mp);
		return mp;
	}

	private void updatecfErrorData(RequestMonitorData rmd) {
		if (rmd.getThrowable() == null) {
			return;
		}
		error = ExceptionUtils.getStackTrace(rmd.getThrowable());
		// A trace of more than 16000 characters (over 32000 bytes at two bytes per char) is cut to
		// its first 200 characters; for example 20000 characters becomes 200.
		if ((error.length() * 2) > 32000) {
			error = error.substring(0, 200);
		}
	}

	/**
	 * Runs only when memory monitoring is on. Otherwise variables stays null, and
	 * updateHiddenScopeVariable, which appends to it, is never reached.
	 */
	private void updateVariables(RequestMonitorData rmd) {
		if (Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled()) {
			Iterator itr = rmd.getVariableStatsIterator();

			if (itr == null) {
				return;
			}

			List list = new ArrayList();
			while (itr.hasNext()) {
				list.add(itr.next());
			}

			// Sorts in descending order of scope code and then of max size, so SERVER (8) comes
			// before LOCAL (0), and within one scope the largest variable comes first.
			Collections.sort(list, new Comparator() {
				@Override
				public int compare(Object o1, Object o2) {
					VariableStat vs1 = (VariableStat) o1;
					VariableStat vs2 = (VariableStat) o2;
					boolean condition = vs2.getScopeType() > vs1.getScopeType();
					condition = condition || (vs2.getScopeType() == vs1.getScopeType() && vs2.getMaxSize() > vs1.getMaxSize());
					if (condition) {
						return 1;
					}
					boolean reverse = vs1.getScopeType() > vs2.getScopeType()
							|| (vs1.getScopeType() == vs2.getScopeType() && vs1.getMaxSize() > vs2.getMaxSize());
					return reverse ? -1 : 0;
				}
			});

			Iterator sortedItr = list.iterator();
			variables = new ArrayList<VariableBean>();
			while (sortedItr.hasNext()) {
				VariableBean var = new VariableBean();
				VariableStat stat = (VariableStat) sortedItr.next();
				var.setType(stat.getType());
				var.setName(stat.getName());
				var.setFunctionName(stat.getFunctionName());
				var.setTemplateName(stat.getTemplateName());
				var.setScope(getVariableType(stat.getScopeType()));
				var.setSize(stat.getMaxSize());

				// A variable is kept only with a positive max size, or when it is a query whose
				// memory tracker estimates more than zero bytes.
				if (stat.getMaxSize() > 0) {
					variables.add(var);
				} else if ("QUERY".equalsIgnoreCase(stat.getType())) {
					MemoryTracker memoryTracker = stat.getMemoryTracker();
					if (memoryTracker != null) {
						long estimatedMemory = memoryTracker.getEstimatedMemory();
						var.setSize(estimatedMemory);
						if (estimatedMemory > 0) {
							variables.add(var);
						}
					}
				}
			}
			updateHiddenScopeVariable(rmd);
		}
	}

	public void setConnectorId(String connectorId) {
		this.connectorId = connectorId;
	}

	public String getProfilingId() {
		return profilingId;
	}

	public void setProfilingId(String profilingId) {
		this.profilingId = profilingId;
	}

	public boolean isTagFunctionLimitExceeded() {
		return tagFunctionLimitExceeded;
	}

	public void setTagFunctionLimitExceeded(boolean tagFunctionLimitExceeded) {
		this.tagFunctionLimitExceeded = tagFunctionLimitExceeded;
	}

}
