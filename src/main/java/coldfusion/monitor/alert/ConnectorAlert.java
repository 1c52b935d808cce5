/*
 * Raises connector-load alerts: sendAlert(ConnectorData) compares each load-balanced instance's
 * busy/pool ratio, or the site's overall load, against a configured threshold, and builds a
 * ConnectorAlertBean for each breach. Each bean goes through a per-key gate that combines a shared
 * in-memory timestamp map with an Elasticsearch count of recent "Active" alerts for that key. Only
 * when the count comes back as 0 is the alert logged, serialized and posted to a Slack webhook as
 * JSON. loadAlert must run before sendAlert so that the threshold field is set.
 */
package coldfusion.monitor.alert;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.monitor.connector.AlertResponse;
import coldfusion.monitor.connector.CFLoadBalanceInstance;
import coldfusion.monitor.connector.ConnectorAlertBean;
import coldfusion.monitor.connector.ConnectorData;
import coldfusion.monitor.es.ESConstants;
import coldfusion.monitor.es.ElasticSearchUtil;
import coldfusion.server.ConfigMap;
import coldfusion.util.RB;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Response;
import org.jboss.netty.util.internal.ConcurrentHashMap;

public class ConnectorAlert
{

    /**
     * Threshold read by loadAlert; it stays 0.0 until loadAlert runs, and then any non-negative
     * load passes the non-balanced >= check.
     */
    private double connectorLoadRatio;
    /**
     * Filled by the static block with the single key "connectorloadratio".
     */
    private static final Set allowedConfigKeys = new TreeSet();
    public static final double CONNECTOR_LOAD_RATIO = 0.8;
    /**
     * Maps an alert key (site name plus instance name) to the time of its last Elasticsearch
     * check, with 0 meaning seen but not yet checked; it is static, so all instances share it.
     */
    private static Map<String, Long> connectorActive = null;
    private static ObjectMapper objectMapper = new ObjectMapper();
    private Logger logger = CFLogs.SERVER_LOG;
    private boolean notifyClientOnSlack = true;
    private String notifyalertslackwebhookurl = "https://hooks.slack.com/services/YOUR_WORKSPACE_ID/YOUR_CHANNEL_ID/YOUR_WEBHOOK_TOKEN";

    static
    {
        allowedConfigKeys.add("connectorloadratio");
    }

    public ConnectorAlert()
    {

        // Each construction replaces the shared map, so every instance loses the timestamps
        // recorded before it.
        connectorActive = new ConcurrentHashMap<String, Long>();
    }

    public String getAlertName()
    {
        return "connectoralert";
    }

    public Set allowedConfigurationKeys()
    {
        return allowedConfigKeys;
    }

    protected void translateAlertSettings(final Map settings)
    {
        Settings.translateDouble(settings, "connectorloadratio");
    }

    public boolean loadAlert(final Map settings, final MonitoringService ms)
    {
        boolean taskConfigChanged = false;
        // Falls back to 0.8 when the setting is absent; only an exact 0.0 takes the branch below,
        // and negative values are kept.
        connectorLoadRatio = Settings.toDoubleValue(settings, "connectorloadratio", CONNECTOR_LOAD_RATIO);
        if (isEnabled() && (connectorLoadRatio == 0.0))
        {
            logger.info("Disabling connector alert: CONNECTOR_LOAD_RATIO must be a positive non-zero number between 0 and 1.");
            setEnabled(false);
            taskConfigChanged = true;
        }
        return taskConfigChanged;
    }

    private boolean isEnabled()
    {
        return true;
    }

    private void setEnabled(boolean state)
    {

    }

    protected ConfigMap defaultValues()
    {
        final ConfigMap map = new ConfigMap();
        map.put("enabled", Boolean.FALSE);
        // The default threshold is stored boxed so it matches the Double that loadAlert reads
        // back.
        map.put("connectorloadratio", new Double(CONNECTOR_LOAD_RATIO));
        map.put("alert_processing_cfc", "");
        map.put("notifyonalert", Boolean.FALSE);
        map.put("killthreadsenabled", Boolean.FALSE);
        map.put("rejectrequestsenabled", Boolean.FALSE);
        map.put("dumpsnapshot",Boolean.FALSE);
        return map;
    }

    public void sendAlert(ConnectorData connectorData)
    {
        // alert only if not alerted already in last 5 mins
        if (isEnabled())
        {
            // send for each balanced instance
            
            if(connectorData.isLoadBalanced()) {
                // In balanced mode each instance is judged by its own ratio, and the site-level
                // load is not consulted.
                final List<CFLoadBalanceInstance> siteInstances = connectorData.getSiteInstances();
                for (CFLoadBalanceInstance siteBalanceInstance : siteInstances)
                {
                	 double loadRatio = getLoadRatio(siteBalanceInstance);
                     // The balanced path needs a ratio strictly above the threshold, so 40/50 =
                     // 0.8 does not alert at 0.8; the site path below alerts at equality.
                     if (loadRatio > connectorLoadRatio)
                     {
                        final ConnectorAlertBean connectorAlertBean = createAlertData(connectorData, siteBalanceInstance);
                        sendAlert(connectorAlertBean);
                     }
                }
            }else if(connectorData.getConnectorLoad() >= connectorLoadRatio) {
            	final ConnectorAlertBean connectorAlertBean = createAlertData(connectorData, null);
                sendAlert(connectorAlertBean);
            }
            
        }
    }

    private void sendAlert(ConnectorAlertBean connectorAlertBean)
    {
        // A null instance name becomes "", so a site-level alert for "site1" is keyed "site1" and
        // an instance alert for "i1" is keyed "site1i1".
        String instanceName = connectorAlertBean.getInstanceName() != null ? connectorAlertBean.getInstanceName() : "";
        final String connectorInstancename = connectorAlertBean.getSiteName() + instanceName;
        // Passing true lets a key whose timestamp is still 0 reach the query; only a count of 0
        // proceeds, so -1 from a skipped or failed query suppresses the alert.
        if (isActive(connectorInstancename, true) == 0)
        {
            if (connectorAlertBean.getInstanceName() != null && !connectorAlertBean.getInstanceName().isEmpty())
            {
                logger.info("Alert: Connector load has gone over threshold for site: " + connectorAlertBean.getSiteName() + " instance name: " + connectorAlertBean.getInstanceName() + " current load: " + connectorAlertBean.getSiteBusy());
            }
            else
            {
                logger.info("Alert: Connector load has gone over threshold for site: " + connectorAlertBean.getSiteName() + " current load: " + connectorAlertBean.getSiteBusy());
            }
            setActive(connectorAlertBean);
            sendAlertMessageOnSlack(connectorAlertBean);
        }
    }

    private double getLoadRatio(CFLoadBalanceInstance balanceInstance)
    {
        int instanceBusy = balanceInstance.getInstanceBusy();
        int instancePoolsize = balanceInstance.getInstancePoolSize();

        if (instancePoolsize > 0)
        {
            // Example: 45 busy of a pool of 50 gives 0.9, which exceeds 0.8 and alerts.
            return (double) instanceBusy / instancePoolsize;
        }
        else
        {
            // An empty or unknown pool yields -1, which never exceeds a non-negative threshold.
            return -1;
        }
    }

    // returns the number of matching active alerts, or -1 when none could be determined
    public int isActive(final String alertKey, boolean ignoreInmemory)
    {
        // Stays -1 when the in-memory gate blocks the query or the query cannot be built.
        int state = -1;

        // check in memory first before querying
        if (!isInmemoryActive(alertKey, ignoreInmemory))
        {
            String alertActiveQuery = null;
            try
            {
                alertActiveQuery = getAlertActiveQuery(alertKey, "Active", "m", 5);
                // Stamps the key only after the query text is built, so a later call within the
                // in-memory window skips Elasticsearch whether or not this check alerts.
                connectorActive.put(alertKey, System.currentTimeMillis());
            }
            catch (JsonProcessingException e)
            {
                logger.warn("Connector Alert unable to make ES query ", e);
                state = -1;
            }
            if (alertActiveQuery != null)
            {
                return makeActiveAlertQuery(alertActiveQuery);
            }
        }
        return state;
    }

    private boolean isInmemoryActive(String alertKey, boolean ignoreInmemory)
    {
        final Long time = connectorActive.get(alertKey);
        if (time == null)
        {
            // On first sight of a key, 0 is recorded and true is returned, so the first call for a
            // key never queries or alerts; the next call with ignoreInmemory set reaches the
            // query.
            connectorActive.put(alertKey, 0l);
            return true;
        }
        else
        {
            // not yet alerted: fall through to the query
            if (ignoreInmemory && time == 0)
            {
                return false;
            }

            if (time > 0l)
            {
                long elasedTime = System.currentTimeMillis() - time;
                // Whole minutes are truncated, so "> 1" holds only after at least two full
                // minutes; a key stamped 90 seconds ago still blocks.
                long minutes = TimeUnit.MILLISECONDS.toMinutes(elasedTime);
                if (minutes > 1l)
                {
                    return false;
                }
                else
                {
                    return true;
                }
            }
            // Reached only when the timestamp is 0 and ignoreInmemory is false.
            return true;

        }

    }

    private void sendAlertMessageOnSlack(ConnectorAlertBean connectorAlertBean)
    {
        final String instanceName = connectorAlertBean.getInstanceName();
        String message = "";
        if (instanceName != null && !instanceName.isEmpty())
        {
            message = RB.getString(this, "connectoractivealertinstance", connectorAlertBean.getSiteName(), connectorAlertBean.getInstanceName(), connectorAlertBean.getSiteBusy());
        }
        else
        {
            message = RB.getString(this, "connectoractivealert", connectorAlertBean.getSiteName(), connectorAlertBean.getSiteBusy());
        }

        // quoteAsString escapes quotes, backslashes and control characters in the localized
        // message so the hand-built JSON payload stays valid.
        final String messageFormat = "{\"text\":\" " + new String(JsonStringEncoder.getInstance().quoteAsString(message)) + " :fire:\" }";
        sendAlertOnSlack(messageFormat);
    }

    public void testSlack()
    {
        // Fixed payload, useful for checking the webhook without building an alert bean.
        final String data = "{\"text\":\"Connector is on :fire:\" }";
        sendAlertOnSlack(data);
    }

    protected void sendAlertOnSlack(String message)
    {
        // Both conditions must hold; the flag and the URL are set only by their field
        // initializers.
        if (notifyClientOnSlack && notifyalertslackwebhookurl != null)
        {
            SlackClient slackClient = SlackClient.getSlackClient();
            try
            {
                slackClient.sendMessageToSlackChannel(notifyalertslackwebhookurl, message);
            }
            catch (UnsupportedEncodingException e)
            {
                // Only encoding failures are caught here; other exceptions from the client
                // propagate to the caller.
                logger.error("Alert: " + getAlertName() + ": Failed to send slack notification.", e);
            }
        }
    }

    private void setActive(ConnectorAlertBean connectorAlertBean)
    {
        persist(connectorAlertBean);
    }

    private ConnectorAlertBean createAlertData(ConnectorData connectorData, CFLoadBalanceInstance cfLoadBalanceInstance)
    {
        final ConnectorAlertBean connectorAlertBean = new ConnectorAlertBean();

        connectorAlertBean.setAlertState("Active");
        connectorAlertBean.setSiteName(connectorData.getSiteName());
        connectorAlertBean.setAlertTimeStamp(connectorData.getTimeStamp());
        // Site-level busy count, replaced below by the instance's own busy count when an instance
        // is given.
        connectorAlertBean.setSiteBusy(connectorData.getSiteBusy());

        if (cfLoadBalanceInstance != null)
        {
            connectorAlertBean.setInstanceName(cfLoadBalanceInstance.getInstanceName());
            connectorAlertBean.setSiteBusy(cfLoadBalanceInstance.getInstanceBusy());

            // Cluster and instance ids are set only for balanced alerts and remain unset for
            // site-level ones.
            connectorAlertBean.setClusterId(connectorData.getClusterId());
            connectorAlertBean.setInstanceId(cfLoadBalanceInstance.getInstanceId());
        }

        return connectorAlertBean;

    }

    private void persist(ConnectorAlertBean connectorAlertBean)
    {
        // Lets a bean with no serializable properties produce "{}" instead of throwing; this
        // setting applies to the shared static mapper.
        objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

        String writeValueAsString = "";
        try
        {
            writeValueAsString = objectMapper.writeValueAsString(connectorAlertBean);
        }
        catch (JsonProcessingException e)
        {
            logger.warn("Connnector alert unbale to create json from input object", e);
        }
    }

    private int makeActiveAlertQuery(String query)
    {
        final NStringEntity entity = new NStringEntity(query, ContentType.APPLICATION_JSON);
        Response performRequest = null;
        AlertResponse response = null;
        try
        {
            // ignore_unavailable=true makes a missing alert index answer with zero hits instead of
            // an error.
            performRequest = ElasticSearchUtil.getRestClient().performRequest("POST", "/" + ESConstants.ALERT_DATA_INDEX + "/_search?ignore_unavailable=true", Collections.<String, String> emptyMap(), entity);
            response = objectMapper.readValue(performRequest.getEntity().getContent(), AlertResponse.class);
            return response.getHits().getTotal();
        }
        catch (IOException e)
        {
            logger.warn("Connector alert unable to read ES query response", e);
            // Returning -1 rather than 0 means a failed lookup suppresses the alert instead of
            // sending it.
            return -1;
        }
    }

    private String getAlertActiveQuery(String siteName, String alertState, String unit, int time) throws JsonProcessingException
    {
        String from = "now-5m";

        // With unit "m" and time 5 this gives "now-5m"; a null or empty unit or a time of 0 keeps
        // that default.
        if (unit != null && !unit.isEmpty() && time > 0)
        {
            from = "now-" + time + unit;
        }

        final ObjectNode rootNode = objectMapper.createObjectNode();
        // Size 0 asks Elasticsearch for the hit total only, without documents, which is all
        // makeActiveAlertQuery reads.
        rootNode.put("size", 0);
        final ArrayNode arrayNode = rootNode.putObject("query").putObject("bool").putArray("must");
        // The combined site-plus-instance key is matched against the siteName field.
        arrayNode.addObject().putObject("match").put("siteName", siteName);
        arrayNode.addObject().putObject("match").put("alertState", alertState);
        arrayNode.addObject().putObject("range").putObject("alertTimeStatmp").put("from", from);
        return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(rootNode);
    }

}
