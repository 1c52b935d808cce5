/*
 * Connects the request monitor's callbacks to the performance monitoring data store, acting only
 * at request start and request completion; every thread, function, tag and template callback is
 * empty. At start it sets the shared code-profiling flag. At completion, while the feed is active,
 * it builds a RequestData from the request's monitor data and tags it with the profiling id when
 * the session covers the request. It then records unseen application and data source names in
 * Configuration and submits the document through ElasticSearchClient.
 */
package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.event.FunctionEvent;
import coldfusion.monitor.event.RequestEvent;
import coldfusion.monitor.event.RequestMonitorEventHandler;
import coldfusion.monitor.event.TagEvent;
import coldfusion.monitor.event.ThreadEvent;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.util.RequestMonitorData;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Feeds the performance monitoring data store: every finished request becomes a RequestData
 * document, and the applications and data sources it used are listed once per configuration.
 */
public class ESRequestEventHandler implements RequestMonitorEventHandler
{
    private static final Logger logger = CFLogs.MONITOR_LOG;

    /**
     * May be null; then only the data store's profiler turns code profiling on.
     */
    private final coldfusion.monitor.MonitoringService service;

    /**
     * service decides, besides the data store's profiler, whether code is profiled.
     */
    public ESRequestEventHandler(coldfusion.monitor.MonitoringService service)
    {
        this.service = service;
    }

    /**
     * Whether the data store feed runs now.
     */
    public static boolean isActive()
    {
        // All three checks must pass; while any fails, completed requests are dropped without
        // building a document.
        return ElasticSearchClient.INSTANCE.isInitialized() && Configuration.INSTANCE.isSettingsLoaded()
                && Configuration.INSTANCE.isMonitoringEnabled();
    }

    public void onRequestStart(RequestEvent e)
    {
        // the profiler of the data store, or the service, decides whether the requests after this
        // one are profiled
        boolean byService = service != null && service.isProfilingEnabled();
        // Recomputed at every request start, so switching either source off takes effect at the
        // next start.
        RequestMonitorData.setCodeProfilingEnabled(byService || Configuration.INSTANCE.isCodeProfilerOn());
    }

    public void onRequestEnd(RequestEvent e)
    {
        // the document is built once every handler has finished with the request
    }

    public void onRequestComplete(RequestEvent e)
    {
        if (!isActive())
        {
            return;
        }
        RequestMonitorData rmd = e.getRequestMonitorData();
        if (rmd == null)
        {
            return;
        }
        try
        {
            RequestData data = new RequestData();
            data.updateData(rmd);
            data.updateSessions();
            // The request's own flag and session coverage must both hold; otherwise the id is set
            // to null explicitly, so the document carries no profiling id.
            if (rmd.shouldProfile() && isProfiled(rmd))
            {
                data.setProfilingId(Configuration.INSTANCE.getProfileId());
            }
            else
            {
                data.setProfilingId(null);
            }
            // Runs before submit, so the application and data source lists grow even if the submit
            // then fails; a RuntimeException here skips the submit.
            listApplication(rmd);
            listDataSources(rmd);
            ElasticSearchClient.INSTANCE.submit(data);
        }
        catch (RuntimeException ex)
        {
            // Only RuntimeExceptions are caught; they are logged with the template path and the
            // failure ends here instead of leaving onRequestComplete.
            logger.error("Unable to send the data of request " + rmd.getTemplatePath() + " to the data store", ex);
        }
    }

    public void onThreadStart(ThreadEvent e)
    {
    }

    public void onThreadEnd(ThreadEvent e)
    {
    }

    public void onFunctionStart(FunctionEvent e)
    {
    }

    public void onFunctionEnd(FunctionEvent e)
    {
    }

    public void onTagStart(TagEvent e)
    {
    }

    public void onTagEnd(TagEvent e)
    {
    }

    public void onTemplateChanged(String templatePath)
    {
    }

    /**
     * Whether the running profiling session covers this request: every request for a server
     * session, the listed applications or URLs otherwise.
     */
    private static boolean isProfiled(RequestMonitorData rmd)
    {
        Configuration config = Configuration.INSTANCE;
        // With no profiling id there is nothing to tag, so the answer is false even while the
        // profiler is on.
        if (!config.isCodeProfilerOn() || config.getProfileId() == null)
        {
            return false;
        }
        String level = config.getprofilingLevel();
        if ("APPLICATION".equals(level))
        {
            Set<String> apps = config.getListToProfile();
            return apps != null && rmd.getApplicationName() != null && apps.contains(rmd.getApplicationName());
        }
        if ("URL".equals(level))
        {
            // Without an HTTP request the URL check gets an empty parameter map.
            Map params = rmd.hasHttpRequest() ? queryParameters(rmd.getQueryParameters()) : java.util.Collections.EMPTY_MAP;
            try
            {
                return rmd.getUri() != null && config.validateUrlForProfiling(rmd.getUri(), params);
            }
            catch (RuntimeException ex)
            {
                // A failing URL check counts as not covered instead of aborting the document.
                return false;
            }
        }
        // Reached for any level other than the two above, null included, so every request is
        // covered.
        return true;
    }

    /**
     * name to String[] values, as the servlet API gives request parameters.
     */
    private static Map queryParameters(String query)
    {
        Map result = new java.util.HashMap();
        if (query == null || query.length() == 0)
        {
            return result;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            // The limit of 2 keeps later '=' signs in the value: "x=a=b" maps x to {"a=b"}, and a
            // bare "b" maps b to {""}.
            String[] kv = pairs[i].split("=", 2);
            String name = decode(kv[0]);
            String value = kv.length > 1 ? decode(kv[1]) : "";
            String[] old = (String[]) result.get(name);
            if (old == null)
            {
                result.put(name, new String[] { value });
            }
            else
            {
                // A repeated name grows its array by one copy per occurrence: "a=1&a=2" maps a to
                // {"1", "2"}.
                String[] values = new String[old.length + 1];
                System.arraycopy(old, 0, values, 0, old.length);
                values[old.length] = value;
                result.put(name, values);
            }
        }
        return result;
    }

    private static String decode(String s)
    {
        try
        {
            return java.net.URLDecoder.decode(s, "UTF-8");
        }
        catch (Exception e)
        {
            // A malformed escape makes URLDecoder throw; the raw text is kept instead.
            return s;
        }
    }

    private static void listApplication(RequestMonitorData rmd)
    {
        String app = rmd.getApplicationName();
        // Empty names are skipped, and the existence check comes first so updateAppList is only
        // called for a name Configuration does not yet know.
        if (app != null && app.length() > 0 && !Configuration.INSTANCE.checkIfAppExists(app))
        {
            Configuration.INSTANCE.updateAppList(app, rmd.getRest());
        }
    }

    private static void listDataSources(RequestMonitorData rmd)
    {
        List<QueryStat> stats = rmd.getQueryStatList();
        if (stats == null)
        {
            return;
        }
        for (QueryStat stat : stats)
        {
            String dsn = stat.getDSN();
            // Same rule per query: each non-empty data source name not yet known is passed to
            // updateDBList.
            if (dsn != null && dsn.length() > 0 && !Configuration.INSTANCE.checkIfDBExists(dsn))
            {
                Configuration.INSTANCE.updateDBList(dsn);
            }
        }
    }
}
