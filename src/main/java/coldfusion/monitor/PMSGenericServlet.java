/*
 * Lets a remote monitoring side (called PMS and PMT in the code) query and control this server
 * node over HTTP. Every GET and POST first has to carry a "uuid" header equal to
 * Configuration.INSTANCE.getUuid(); otherwise the response is 403. GET picks a handler by the
 * "module" parameter; the handlers read metrics, change settings, take dumps, stop profiling or
 * disable monitoring. POST either sets up monitoring from a JSON list of ESDetails or starts code
 * profiling from a JSON list of strings. Most shared state lives in the Configuration.INSTANCE
 * singleton; the servlet's own field carries the memory-monitoring flag from profiling start to
 * profiling stop.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.discovery.ESDetails;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.monitor.es.ThreadDumpUtil;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.monitor.scheduler.HeapDump;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.util.RB;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import macromedia.util.StringUtils;

import org.apache.commons.io.input.ReversedLinesFileReader;

public class PMSGenericServlet extends HttpServlet{
    private static final long serialVersionUID = -7602315247902686403L;
    private Logger logger = CFLogs.MONITOR_LOG;
    /**
     * Memory-monitoring flag as it was just before the current profiling run began; null means
     * nothing is saved. startCodeProfilerModule sets it only when it starts a new run, and
     * stopCodeProfilerModule restores it and then clears it. It is volatile because one servlet
     * instance serves many request threads.
     */
    private volatile Boolean memoryMonitoringBeforeProfiling;
    
    /**
     * Nothing to set up, since the handlers work on singletons obtained at call time.
     */
    @Override
    public void init() {
    }

    /**
     * The uuid check runs before anything else, so a rejected call gets 403 with no content type
     * and no body. A missing or unknown module matches no branch and ends with the default status
     * and an empty body. Any Throwable from a handler is logged and turned into 500 with no body.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException{
    	
    	if(!validateSecret(request)){
    		response.setStatus(403);
            logger.error("Invalid secret provided");
    		return;
    	}
        try{
            response.setContentType("application/json");
            String module = request.getParameter("module");
            logger.debug("invoked by PMS for module "+module);
            // On GET, code_profiler stops profiling; starting it is done by doPost.
            if("code_profiler".equals(module)){
                stopCodeProfilerModule(request, response);
                return;
            }
            if("active_request_monitor".equals(module)){
                invokeActiveMonitoringModule(request, response);  
                return;
            } 
            if("ping".equals(module)){
                invokePingModule(request);
                return;  
            }
            if("logging".equals(module)){
                invokeLoggingModule(request, response);
                return;
            }
            if("thread_dump".equals(module)){
                invokeThreadDumpModule(request, response);
                return;
            }
            if("heap_dump".equals(module)){
            	invokeHeapDumpModule(request, response);
            	return;
            }
            if("gc".equals(module)){
            	invokeGC(request, response);
            	return;
            }
            if("caching".equals(module)){
                invokeCachingModule(request, response);
                return;
            }
            if("memory_monitor".equals(module)){
                invokeMemoryMonitoringModule(request, response);
                return;
            }
            if("disable_monitoring".equals(module)){
                try{
                    // The steps run in order: clear the static list, stop monitoring, then blank
                    // the ES host and port. If a later step throws, the earlier ones stay done and
                    // the caller still gets 500.
                    Configuration.INSTANCE.clearStaticList();
                    ServiceFactory.getMonitoringService().stopMonitoring();
                    ((MonitoringServiceImpl) ServiceFactory.getMonitoringService()).setBlankEsSetting("",0);
                    response.setStatus(200);
                    response.getWriter().print("Successfully stopped monitoring.");
                }
                catch (Exception e) {
                    response.setStatus(500);
                    response.getWriter().print("Error stopping monitoring service");
                    logger.error("Exception while stopping CF node ",e);
                }
                return;
            }
        }
        catch (Throwable e) {
            response.setStatus(500);
            logger.error("Exception while performing action on CF node ", e);
        }
    }
       
    
    /**
     * Only setup_monitoring and code_profiler are handled; any other module ends with an empty
     * body. Both branches read the request body, which can be read only once.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

    	if(!validateSecret(request)){
    		response.setStatus(403);
            logger.error("Invalid secret provided");
    		return;
    	}
        response.setContentType("application/json");
    	String module = request.getParameter("module");
        logger.trace("invoked by PMS for module "+module);
        if("setup_monitoring".equals(module)){
        	// A null or empty list writes nothing and leaves the default status. Only the first
        	// ESDetails entry is used.
        	List<ESDetails> esList = getESList(request, response);
        	if(esList != null && !esList.isEmpty()){
        		ESDetails esDetails = esList.get(0);
        		// When validateUrl rejects the host and port, the response is 500 with a
        		// resource-bundle message that has its double quotes removed.
        		if(!ElasticSearchClient.INSTANCE.validateUrl(esDetails.getElasticSearchHost(), esDetails.getElsaticSearchPort())){
    		        response.setStatus(500);
    		        response.getWriter().print(StringUtils.replaceAll(RB.getString(PMSGenericServlet.class, "eserror",esDetails.getElasticSearchHost(),esDetails.getElsaticSearchPort()),"\"",""));
        		} else {
	        		boolean standaloneCF = ((MonitoringServiceImpl) ServiceFactory.getMonitoringService()).isStandaloneCF();
	        		// Only a non-standalone node records the host, port and context path this
	        		// request arrived on, so its J2EE address is registered.
	        		if (!standaloneCF) {
		        		String contextPath = request.getContextPath();
		        		boolean httpsEnabled = false;
		        		String protocol = request.getParameter(Fields.PROTOCOL);
		        		// The comparison is exact, so only the value "https" turns HTTPS on;
		        		// "HTTPS" or a missing parameter leaves it off.
		        		if(Fields.HTTPS.equals(protocol)){
		        			httpsEnabled = true;
		        		}
		        		// Drops the leading slash: "/app" becomes "app" and "/" becomes "". An
		        		// empty context path is left as it is.
		        		if(contextPath.length()>1){
		        			contextPath = contextPath.substring(1);
		        		}else if(contextPath.length()==1&&"/".equals(contextPath)){
		        			contextPath="";
		        		}
		        		String hostname = request.getServerName();
		        		int serverPort = request.getServerPort(); 
		        		logger.debug("hostname: "+hostname+" serverPort: "+serverPort+" contextPath: "+contextPath);
		        		((MonitoringServiceImpl) ServiceFactory.getMonitoringService()).updateJ2eeHostPort(hostname, serverPort, contextPath, httpsEnabled);
	        		}
	        		boolean intializeNodeWithEs = ((MonitoringServiceImpl) ServiceFactory.getMonitoringService()).intializeNodeWithEs(esDetails);
	        		// The call fails only when initialization returns false and the client is not
	        		// already initialized, so a client set up by an earlier call still counts as
	        		// success.
	        		if(!intializeNodeWithEs && !ElasticSearchClient.INSTANCE.isInitialized()){
	        		        response.setStatus(500);
	        		        response.getWriter().print(StringUtils.replaceAll(RB.getString(PMSGenericServlet.class, "errorintializing"),"\"",""));
	        		} else {
	        			// The dashboard URL is stored only on the success path.
	        			Configuration.INSTANCE.setPMTDashboardUrl(esDetails.getPMTDashboardUrl());
	        			response.getWriter().print("Monitoring service configured successfully.");
	        			response.getWriter().flush();
	        		}
        		}
        	}
        	
        } else if("code_profiler".equals(module)){
            startCodeProfilerModule(request, response);
        }
	}
    
    
    /**
     * The comparison ignores case. A missing header gives false, and so does a null configured
     * uuid, because equalsIgnoreCase(null) returns false.
     */
    private boolean validateSecret(HttpServletRequest request) {
    	String uuid = request.getHeader("uuid");
    	if(uuid!= null && uuid.equalsIgnoreCase(Configuration.INSTANCE.getUuid())){
    		return true;
    	}
		return false;
	}

	private List<ESDetails> getESList(HttpServletRequest request, HttpServletResponse response) throws ServletException {

		// Lines are joined without separators, so line breaks in the body are dropped before the
		// JSON is parsed.
		StringBuffer jb = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null){
                jb.append(line);
            }
        } catch (Exception e) { 
            // Any read failure becomes a ServletException that carries only this message.
            throw new ServletException("Error reading the post message");
        }
        // Parses the body as JSON and maps its nodes to ESDetails objects, with null as the second
        // argument to getAllNodes.
        return JSONConverter.getAllNodes(JSONConverter.INSTANCE.toJsonNode(jb.toString()), null, ESDetails.class);
	}

	/**
	 * The "type" parameter selects server regions, one application's cache (by app_name) or the
	 * application list. Any other type writes nothing.
	 */
	private void invokeCachingModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
        String type = request.getParameter("type");
        if("server".equals(type)){
            String regionCache = JSONConverter.INSTANCE.toJson(CacheTagHelper.getAllServerCacheMetatdata());
            logger.debug("caching result for server regions "+regionCache);
            response.getWriter().print(regionCache);
        }else if("app".equals(type)){
            String app = request.getParameter("app_name");
            String appCache =  JSONConverter.INSTANCE.toJson(CacheTagHelper.getApplicationCacheMetadata(app));
            response.getWriter().print(appCache);
            logger.debug("application list returned is "+appCache);
        }else if("applist".equals(type)){
            String appList = JSONConverter.INSTANCE.toJson(CacheTagHelper.getAllApplicationList());
            response.getWriter().print(appList);
            logger.debug("application list returned is "+appList);
        }
    }
    
    /**
     * Only action "take" does anything. The id is username + "-" + current millis, e.g.
     * "user-12345"; a missing username gives "null-12345". The dump is written and its info is
     * pushed before the path is printed.
     */
    private void invokeHeapDumpModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
    	String action = request.getParameter("action");
    	if("take".equals(action)){
    		String userName = request.getParameter("username");
    		String heapDumpId = userName + "-"+ System.currentTimeMillis();
    		HeapDump.dumpHeap(heapDumpId + ".hprof", true);
    		HeapDump.pushHeapDumpInfoToDataSource(heapDumpId, userName);
    		// The printed path is built here as rootDir/bin/<id>.hprof.
    		response.getWriter().print(ServiceFactory.getRuntimeService().getRootDir()+File.separator+"bin"+File.separator+heapDumpId+".hprof");
    	}
    }
    
    /**
     * Prints "true" when callGC returns normally. It prints "false" when there is no monitoring
     * service or when callGC throws.
     */
    private void invokeGC(HttpServletRequest request, HttpServletResponse response) throws IOException{
    	String action = request.getParameter("action");
    	if("take".equals(action)){
    		boolean gcDone = false;
    		try{
    			MonitoringService ms = ServiceFactory.getMonitoringService();
    			if(ms!=null){
    				ms.callGC();
    				gcDone = true;
    			}
    		}catch(Exception ex){
    			gcDone = false;
    		}
    		response.getWriter().print(String.valueOf(gcDone));
    	}
    }
    
    
    /**
     * "scope" selects server-scope memory, all application-scope memory or all active sessions.
     * Any other scope writes nothing.
     */
    private void invokeMemoryMonitoringModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
        String scope = request.getParameter("scope");
        if("server".equals(scope)){
            response.getWriter().print(JSONConverter.INSTANCE.toJson(MemoryMonitor.INSTANCE.getServerScopeMemoryUsed(true)));
        }else if("application".equals(scope)){
            String application = request.getParameter("application");
            response.getWriter().print(JSONConverter.INSTANCE.toJson(MemoryMonitor.INSTANCE.getAllApplicationScopeMemoryUsed()));
        }else if("session".equals(scope)){
            String session = request.getParameter("session");
            response.getWriter().print(JSONConverter.INSTANCE.toJson(ActiveRequestMonitor.INSTANCE.getAllActiveSessions(null)));
        }
    }
    
    /**
     * Prints an int code: 2 when no profiling is running, 1 when the running profile id does not
     * start with this username, and 0 after stopping. The stop path restores the memory-monitoring
     * flag saved at start; if none was saved, it uses the value read at the start of this call.
     */
    private void stopCodeProfilerModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
        String event = request.getParameter("event");
        String[] appsList = (String[])request.getParameterMap().get("app_list");
        String[] urlList = (String[])request.getParameterMap().get("url_list");
        boolean profileMemory = Boolean.parseBoolean(request.getParameter("profile_memory"));
        // Read before the change a few lines down, so the fallback restore uses the value from
        // before this request.
        boolean isMemoryMonitoringOn = Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled(); 
        // Runs before the ownership check, so a caller who is then refused can still have turned
        // memory monitoring on.
        if(profileMemory && Configuration.INSTANCE.isCodeProfilerOn()){
            Configuration.INSTANCE.getMonitorSettings().setCfMemoryMonitoringEnabled(profileMemory);
            Configuration.INSTANCE.setMemoryProfilerOn(profileMemory);
            MemoryTrackerProxy.setEnabled(profileMemory);
        }
        String userName = request.getParameter("username");
        String profilingId = userName+":"+UUID.randomUUID().toString();
        logger.debug("event? "+event+" memory monitoring enabled? "+profileMemory);
        if(!Configuration.INSTANCE.isCodeProfilerOn()){
            logger.debug("profiling is not running..unable to stop");
            response.getWriter().print(Fields.PROFILLING_NOT_RUNNING_ERROR);
        }else if(!Configuration.INSTANCE.getProfileId().startsWith(userName)){
            logger.debug("Unauthorized : Profiling with id "+Configuration.INSTANCE.getProfileId()+" can't be stopped by user "+userName);
            response.getWriter().print(Fields.UNAUTHORIZED_ERROR);
        }else{
            Configuration.INSTANCE.stopProfiling();
            if(memoryMonitoringBeforeProfiling != null){
                isMemoryMonitoringOn = memoryMonitoringBeforeProfiling;
                memoryMonitoringBeforeProfiling = null;
            }
            Configuration.INSTANCE.getMonitorSettings().setCfMemoryMonitoringEnabled(isMemoryMonitoringOn);
            Configuration.INSTANCE.setMemoryProfilerOn(false);
            MemoryTrackerProxy.setEnabled(isMemoryMonitoringOn);
            logger.debug("Profiling with id "+Configuration.INSTANCE.getProfileId()+" is off..");
            response.getWriter().print(Fields.RESPONSE_SUCCESS);
        }
    }
    
    /**
     * profile_type "application" always uses the body list, even an empty one. "url" uses the list
     * only when it is non-empty. Anything else leads to server-wide profiling. When profiling is
     * already on, the existing id is printed and the new one is discarded.
     */
    private void startCodeProfilerModule(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
        String event = request.getParameter("event");
        String profileType = request.getParameter("profile_type");
        List<String> inputList = getURLAndApplicationList(request, response);
        String[] appsList = null;
        String[] urlList = null;
        if("application".equals(profileType)){
            appsList = inputList.toArray(new String[0]);
        } else if("url".equals(profileType) && !inputList.isEmpty()){
            urlList = inputList.toArray(new String[0]);
        }
        boolean profileMemory = Boolean.parseBoolean(request.getParameter("profile_memory"));
        boolean isMemoryMonitoringOn = Configuration.INSTANCE.getMonitorSettings().isCfMemoryMonitoringEnabled(); 
        // This happens before the already-running check, so memory profiling is switched on even
        // when no new run starts.
        if(profileMemory){
            Configuration.INSTANCE.getMonitorSettings().setCfMemoryMonitoringEnabled(profileMemory);
            Configuration.INSTANCE.setMemoryProfilerOn(profileMemory);
            MemoryTrackerProxy.setEnabled(profileMemory);
        }
        String userName = request.getParameter("username");
        // Format "<username>:<random UUID>"; stopCodeProfilerModule matches the owner by this
        // prefix.
        String profilingId = userName+":"+UUID.randomUUID().toString();
        logger.debug("event? "+event+" memory monitoring enabled? "+profileMemory);
        if(Configuration.INSTANCE.isCodeProfilerOn()){
            response.getWriter().print(Configuration.INSTANCE.getProfileId());
            logger.debug("Profiling with id "+profilingId+" is on.." + Configuration.INSTANCE.getProfileId());
        } else {
            // Saved only when a new run starts, so a repeated start cannot overwrite the value
            // that stop will restore.
            memoryMonitoringBeforeProfiling = isMemoryMonitoringOn;
            // The URL list is checked first, but only one of the two lists can be set. With
            // neither, the whole server is profiled.
            if(urlList!=null){
                Configuration.INSTANCE.startProfiling(Fields.URL, profilingId);
                Configuration.INSTANCE.setListToProfile(urlList);
                logger.debug("Profiling with URL List "+urlList.toString());
            }else if(appsList!=null){
                Configuration.INSTANCE.startProfiling(Fields.APPLICATION, profilingId);
                Configuration.INSTANCE.setListToProfile(appsList);
                logger.debug("Profiling with application List ");
            } else{
                Configuration.INSTANCE.startProfiling(Fields.SERVER, profilingId);
                logger.warn("Server level code profiling is ON ");
            }
            response.getWriter().print(profilingId);
        }
    }

    /**
     * Reads the body in the same way as getESList, but maps the JSON nodes to plain strings.
     */
    private List<String> getURLAndApplicationList(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        StringBuffer jb = new StringBuffer();
        String line = null;
        try {
            BufferedReader reader = request.getReader();
            while ((line = reader.readLine()) != null){
                jb.append(line);
            }
        } catch (Exception e) { 
            throw new ServletException("Error reading the post message");
        }
        return JSONConverter.getAllNodes(JSONConverter.INSTANCE.toJsonNode(jb.toString()), null, String.class);
    }
    
    private void invokeLoggingModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
        // The path is the log_dir property and file_name joined with no separator added. So
        // "/logs/" + "a.log" works, while "/logs" + "a.log" gives "/logsa.log", which then fails
        // the directory check.
        String logDir = System.getProperty(Fields.LOG_DIR);
        File file = new File(logDir+request.getParameter(Fields.FILE_NAME));
        // String.valueOf turns a null log_dir into the literal "null".
        if(!isInsideDirectory(new File(String.valueOf(logDir)), file)){
            response.setStatus(403);
            logger.error("Requested log file is outside the log directory");
            return;
        }
        // Capped at LINE_LIMIT, so 5000 becomes 1000. A missing or non-numeric value throws
        // NumberFormatException, which doGet turns into 500. A value of zero or less returns an
        // empty list.
        int nLines = Math.min(Integer.parseInt(request.getParameter(Fields.NUMBER_OF_LINES)), Fields.LINE_LIMIT);
        // The list is printed through its toString, e.g. "[last, second-last]", with the newest
        // line first.
        response.getWriter().print(getLastNLogLines(file, nLines));
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator keeps "/logs2/x" from matching base "/logs". Example: "/var/logs/../etc/x"
     * resolves to "/var/etc/x", which does not start with "/var/logs/", so the result is false.
     * The directory itself also gives false.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException{
        String base = dir.getCanonicalPath();
        if(!base.endsWith(File.separator)){
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    
    private void invokePingModule(HttpServletRequest request){
        String event = request.getParameter(Fields.EVENT);
        // With global filter "global" and action "restore", the filter id becomes this node's own
        // config id. Monitor settings also reset the heartbeat-started flag, alert types are those
        // starting with "alert:" and are passed along in full, and generic settings are updated
        // last.
        if(Fields.EVENT_UPDATE_CONFIG.equals(event)){
            String filterId = request.getParameter(Fields.GLOBAL_FILTER);
            String action = request.getParameter(Fields.ACTION);
            String settingType = request.getParameter(Fields.SETTING_TYPE);
            logger.debug("pinged CF Server from PMT "+filterId+" "+action+" "+settingType);
            if(Fields.GLOBAL.equals(filterId) && Fields.RESTORE.equals(action)){
                filterId = Configuration.INSTANCE.getConfigId();
            }
            if(Fields.MONITOR_SETTINGS.equals(settingType)){
                Configuration.INSTANCE.updateMonitorSettings(filterId);
                ((MonitoringServiceImpl) ServiceFactory.getMonitoringService()).updateHeartBeatStartedFlag(false);
            }else if(settingType.startsWith(Fields.ALERT_PREFIX)){
                Configuration.INSTANCE.updateAlertSettings(filterId, settingType);
            }else if(Fields.GENERIC_SETTINGS.equals(settingType)){
                Configuration.INSTANCE.updateGenericSettings(filterId);
            }
            logger.trace(settingType+" settings for global filter "+filterId);
        }else if(Fields.EVENT_REMOVE_FROM_GROUP.equals(event)){
            logger.debug("removed this node from group "+Configuration.INSTANCE.getGroupId());
            // Leaving a group clears its id, its name and the static list.
            Configuration.INSTANCE.setGroupId(null);
            Configuration.INSTANCE.setGroupName(null);
            Configuration.INSTANCE.clearStaticList();
        }else if(Fields.EVENT_ADD_TO_GROUP.equals(event)){
            String groupDtl = request.getParameter(Fields.GROUP_ID);
            // group_id is "id:name", e.g. "g1:Web" gives id "g1" and name "Web". Without a colon,
            // the index 1 lookup throws. With "g1:a:b", the name is only "a".
            String groupId = groupDtl.split(":")[0];
            String groupName = groupDtl.split(":")[1];
            Configuration.INSTANCE.setGroupId(groupId);
            Configuration.INSTANCE.setGroupName(groupName);
            logger.debug("Added this node to group "+groupId);
        }else if(Fields.EVENT_UPDATE_GROUP_NAME.equals(event)){
            String groupDtl = request.getParameter(Fields.GROUP_ID);
            String groupId = groupDtl.split(":")[0];
            String groupName = groupDtl.split(":")[1];
            Configuration.INSTANCE.setGroupId(groupId);
            Configuration.INSTANCE.setGroupName(groupName);
            logger.debug("Group name changed for  "+groupId);
        }else if(Fields.EVENT_REMOVE_APPLICATION.equals(event)){
        	String appName = request.getParameter(Fields.APPLICATION_NAME);
        	Configuration.INSTANCE.removeApplication(appName);
        } else if(Fields.EVENT_REMOVE_SITE.equals(event)){
        	String siteName = request.getParameter(Fields.SITE_NAME);
        	Configuration.INSTANCE.removeSite(siteName);
        }
    }

    /**
     * Only action "take" does anything. On failure the status is 417 (Expectation Failed), and the
     * error is logged.
     */
    private void invokeThreadDumpModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
        String action = request.getParameter(Fields.ACTION);
        String userName = request.getParameter("username");
        if(Fields.TAKE.equals(action)){
            try {
                Map<String, Map<String, Object>> threadDumpOverview = ThreadDumpUtil.getInstance().takeThreadDumpAndPushToES(userName, null);
                response.getWriter().print(JSONConverter.INSTANCE.toJson(threadDumpOverview));
            } catch (Exception e) {
            	response.setStatus(Response.Status.EXPECTATION_FAILED.getStatusCode());
              logger.error("Error while taking thread dump",e);
            }
        }
    }
   
    /**
     * The action parameter selects a JSON listing or a kill. kill_request prints false only when
     * abortRequest throws ThreadDeath; other exceptions reach doGet and give 500.
     */
    private void invokeActiveMonitoringModule(HttpServletRequest request, HttpServletResponse response) throws IOException{
        String action = request.getParameter(Fields.ACTION);
        if(Fields.FETCH_ACTIVE_REQUESTS.equals(action)){
            response.getWriter().print(JSONConverter.INSTANCE.toJson(ActiveRequestMonitor.INSTANCE.getAllActiveRequests()));
        }else if(Fields.KILL_CF_THREAD.equals(action)){
            response.getWriter().print(JSONConverter.INSTANCE.toJson(ActiveRequestMonitor.INSTANCE.abortCFThread(request.getParameter("cf_thread_name"))));
        }else if(Fields.STACK_TRACE.equals(action)){
            response.getWriter().print(JSONConverter.INSTANCE.toJson(ActiveRequestMonitor.INSTANCE.getActiveRequestStackTrace(request.getParameter("request_thread_name"))));
        }else if(Fields.KILL_REQUEST.equals(action)){
            boolean abortRequest = true;
            try{
                ActiveRequestMonitor.INSTANCE.abortRequest(request.getParameter("request_thread_name"));
            }catch(ThreadDeath e){
                abortRequest = false;
            }
            response.getWriter().print(abortRequest);
        }else if(Fields.FETCH_ACTIVE_CF_THREADS.equals(action)){
            response.getWriter().print(JSONConverter.INSTANCE.toJson(ActiveRequestMonitor.INSTANCE.getAllActiveCFThreads()));
        }else if("fetch_active_queries".equals(action)){
            response.getWriter().print(JSONConverter.INSTANCE.toJson(ActiveRequestMonitor.INSTANCE.getActiveQueries()));
        }
    }

    /**
     * Reads up to nLines lines from the end of the file, last line first.
     */
	public List<String> getLastNLogLines(File file, int nLines) {

		List<String> lastNLines = new ArrayList<String>();
		try(ReversedLinesFileReader reader = new ReversedLinesFileReader(file)){
			
			// Stops early when the start of the file is reached, so a file shorter than nLines
			// gives all its lines.
			for(int i=0;i<nLines;i++){
				
				String line = reader.readLine();
				
				if(line==null){
					return lastNLines;
				}
				
				lastNLines.add(line);	
			}
		}
		catch (IOException e) {
			// On an I/O error, the lines gathered so far are returned, possibly none.
			e.printStackTrace();
		}
		return lastNLines;
	}
    

    /**
     * Nothing to release.
     */
    @Override
    public void destroy() {
    }
       
    /**
     * Request parameter names and values, plus the codes and limits the handlers print or apply.
     */
    static final class Fields{
        // Request parameter fields
        static final String TAKE = "take";
        static final String ACTION = "action";
        static final String EVENT = "event";
        static final String GLOBAL = "global";
        static final String GLOBAL_FILTER = "global_filter";
        static final String RESTORE = "restore";
        static final String SETTING_TYPE = "setting_type";
        static final String MONITOR_SETTINGS = "monitor_settings";
        static final String GENERIC_SETTINGS = "generic_settings";
        static final String ALERT_PREFIX = "alert:";
        static final String GROUP_ID = "group_id";
        
        //Values of action
        static final String FETCH_ACTIVE_REQUESTS = "fetch_active_requests";
        static final String FETCH_ACTIVE_CF_THREADS = "fetch_active_cf_threads";
        static final String KILL_CF_THREAD = "kill_cf_thread";
        static final String STACK_TRACE = "stack_trace";
        static final String KILL_REQUEST = "kill_request";
        
        //Values of event
        static final String EVENT_REMOVE_FROM_GROUP = "remove_from_group";
        static final String EVENT_ADD_TO_GROUP = "add_to_group";
        static final String EVENT_UPDATE_CONFIG = "update_config";
        static final String EVENT_UPDATE_GROUP_NAME = "update_group_name";
        static final String EVENT_REMOVE_APPLICATION = "remove_application";
        static final String EVENT_REMOVE_SITE = "remove_site";
        
        // Misc
        static final String LOG_DIR = "log_dir";
        static final String FILE_NAME = "file_name";
        static final String NUMBER_OF_LINES = "number_of_lines"; 
        /**
         * Int codes printed as the response body by stopCodeProfilerModule.
         */
        static final int RESPONSE_SUCCESS = 0;
        static final int PROFILLING_NOT_RUNNING_ERROR = 2;
        static final int UNAUTHORIZED_ERROR = 1;
        /**
         * Upper bound on number_of_lines for the logging module.
         */
        static final int LINE_LIMIT = 1000; 

        static final String PROTOCOL = "protocol";
        static final String HTTPS = "https";

        /**
         * Profiling scopes passed to startProfiling.
         */
        static final String SERVER = "SERVER";
        static final String APPLICATION = "APPLICATION";
        static final String URL = "URL";
    
        static final String APPLICATION_NAME = "application_name";
        static final String SITE_NAME = "site_name";
        
    }
}
