/*
 * Enum singleton that holds alert configurations grouped by type, the live notifications keyed by
 * name, and the mail and Slack settings shared through static fields. load() rebuilds the
 * configuration map from Configuration.INSTANCE and then reads the general settings; reset() nulls
 * every field, so getters return null until the next load. sendNotification stores a notification
 * in Elasticsearch and then runs its AlertAction.
 */
package coldfusion.monitor.alert;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.GenericSettings;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ElasticSearchUtil;
import coldfusion.monitor.es.JSONConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum CustomAlertManager
{
    INSTANCE;
    /**
     * Keyed by AlertConfig.getType() exactly as configured; each list keeps configuration order.
     */
    private Map<String, List<AlertConfig>> alerts = null;
    private Map<String, Notification> liveNotifications = null;

    private static Logger logger;
    private static GenericSettings.MailConfig mailSetup;
    private static String slackWebHookUrl;

    static
    {
        logger = CFLogs.SERVER_LOG;
        mailSetup = null;
    }

    public Map<String, Notification> getLiveAlerts()
    {
        return liveNotifications;
    }

    public static String getSlackWebHookUrl()
    {
        return slackWebHookUrl;
    }

    public static GenericSettings.MailConfig getMailSetup()
    {
        return mailSetup;
    }

    public List<AlertConfig> getAlertInstance(String alertType)
    {
        if (alerts != null)
        {
            // The requested type is lowercased before lookup, so an entry is found only if its
            // stored type key is lowercase.
            return alerts.get(alertType.toLowerCase());
        }
        return null;

    }

    public Map<String, List<AlertConfig>> getAlerts()
    {
        return alerts;
    }

    public void load()
    {
        // Configs are loaded first, because loadAlertConfigs re-enables request acceptance before
        // the general settings are read.
        loadAlertConfigs();
        loadGeneralSettings();
        logger.debug("Loaded Alert Configuration");
    }

    public void loadGeneralSettings()
    {
        this.mailSetup = Configuration.INSTANCE.getGenericSettings().getMailConfig();
        this.slackWebHookUrl = Configuration.INSTANCE.getGenericSettings().getSlackWebHookUrl();
    }

    public void loadAlertConfigs()
    {
        // Fresh maps drop every previous config and live notification rather than merging with
        // them.
        alerts = new ConcurrentHashMap<String, List<AlertConfig>>();
        liveNotifications = new ConcurrentHashMap<String, Notification>();
        updateAlertsFromConfiguration();
        ActiveRequestMonitor.INSTANCE.acceptNewRequests();
    }

    public void loadAlertConfigs(String id)
    {
        // Uses the text after the first colon, so "alert:cpu" yields "cpu"; an id without a colon
        // throws ArrayIndexOutOfBoundsException.
        String name = id.split(":")[1];
        alerts = new ConcurrentHashMap<String, List<AlertConfig>>();
        // The null check covers the state after reset(); only the named notification is dropped,
        // and the others stay live.
        if (liveNotifications != null && liveNotifications.containsKey(name))
        {
            logger.debug("removed alert from in-memory " + name + liveNotifications.get(name).getAlertId());
            liveNotifications.remove(name);
        }
        updateAlertsFromConfiguration();
        ActiveRequestMonitor.INSTANCE.acceptNewRequests();
    }

    private void updateAlertsFromConfiguration()
    {
        List<AlertConfig> configList = null;
        for (AlertConfig alertConfig : Configuration.INSTANCE.getAlertConfig())
        {
            if (alerts.containsKey(alertConfig.getType()))
            {
                configList = alerts.get(alertConfig.getType());
            }
            else
            {
                configList = new ArrayList<AlertConfig>();
            }
            configList.add(alertConfig);
            // Groups by type: two configs of type "cpu" end up in one two-element list under
            // "cpu".
            alerts.put(alertConfig.getType(), configList);
        }
    }

    public static void sendNotification(AlertConfig config, Notification notification)
    {
        System.out.println("notification alertid " + notification.getAlertId());
        // The notification is indexed under its alert id in the "alerts" index, so resending the
        // same id overwrites that document rather than adding one.
        ElasticSearchUtil.submit(JSONConverter.toJson(notification), "alerts", "notification", notification.getAlertId().toString());
        AlertAction action = new AlertAction(config, notification);
        action.execute();
    }

    public void reset()
    {
        // The static mail and Slack settings are cleared too, so every holder of this singleton
        // sees them as null until loadGeneralSettings runs again.
        this.alerts = null;
        this.mailSetup = null;
        this.slackWebHookUrl = null;
        this.liveNotifications = null;
    }

}
