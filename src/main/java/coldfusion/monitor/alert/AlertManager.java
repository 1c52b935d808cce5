/*
 * Keeps one alert instance per type in a map keyed by lowercase type name, plus a history of alert
 * occurrences held newest first. load walks that registry and fetches each type's settings from
 * the MonitoringService, seeding defaults where none are stored, then hands them to the alert.
 * validateSettings checks a settings map against the target alert's allowed keys before the alert
 * translates it. History methods synchronize on this manager. The status and type listings read
 * the registry without locking.
 */
package coldfusion.monitor.alert;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.MonitoringService;
import coldfusion.monitor.Settings;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.tagext.io.FileUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlertManager
{
	/**
	 * Filled only in the constructor and only read afterwards, so its key set is the fixed list of
	 * valid alert type names.
	 */
	private Map alerts;
	private static Logger logger = CFLogs.SERVER_LOG;
	/**
	 * Index 0 is the most recent entry; entries are read back by their ALERTTYPE, ALERTSTATE,
	 * ALERTMESSAGE, OCCUREDAT and ALERTSNAPSHOTFILE keys.
	 */
	private ArrayList alertHistory;

	public AlertManager()
	{
		this.alerts = new HashMap();
		this.alertHistory = new ArrayList();
		alerts.put("unresponsiveserveralert".toLowerCase(), new HungServerAlert());
		alerts.put("slowserveralert".toLowerCase(), new SlowServerAlert());
		alerts.put("jvmmemoryalert".toLowerCase(), new JVMMemoryAlert());
		alerts.put("timeoutsalert".toLowerCase(), new TimeoutsAlert());
	}

	public Alert getAlertInstance(String alertType)
	{
		// Lowercasing makes lookups case-insensitive; an unknown type yields null and a null type
		// throws NullPointerException.
		return (Alert) alerts.get(alertType.toLowerCase());
	}

	public synchronized void addHistory(Map historyEntry)
	{
		// Inserting at the front keeps newest first, so findIndexInAlertHistory finds the newest
		// matching entry.
		alertHistory.add(0, historyEntry);
	}

	public synchronized boolean deleteHistory(String alertType, String alertTime)
	{
		boolean delAlert = false;

		int pos = findIndexInAlertHistory(alertType, alertTime);

		if (pos != -1)
		{
			String file = (String) ((Map) alertHistory.get(pos)).get("ALERTSNAPSHOTFILE");

			try
			{
				// A failed delete is swallowed so the history entry below is still removed.
				if (file != null && (!file.equals("")))
					FileUtils.delete(file);
			}
			catch (ApplicationException ex)
			{
			}

			if (alertHistory.remove(pos) != null)
				delAlert = true;
		}
		return delAlert;
	}

    /**
     * Returns the index of the first entry whose type matches ignoring case and whose OCCUREDAT
     * falls in the same second as the parsed time, or -1 when nothing matches or an argument is
     * null or unparsed.
     */
    private int findIndexInAlertHistory(String alertType, String activeAtdate)
    {
        Date date = Cast._Date(activeAtdate);
        if ((alertType != null) && (date != null))
        {
            Map ah = null;
            int pos = 0;
            // Both sides are formatted to whole seconds, so milliseconds are ignored: two times
            // 250 ms apart within one second compare equal.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
            String prevDisplay = dateFormatter.format(date);

			Iterator itr = alertHistory.iterator();
			while (itr.hasNext())
			{
				ah = (Map) itr.next();
				String activeAtDisplay = dateFormatter.format(ah.get("OCCUREDAT"));
				if (alertType.equalsIgnoreCase((String) ah.get("ALERTTYPE"))
					&& prevDisplay.equalsIgnoreCase(activeAtDisplay))
					return pos;
				pos += 1;
			}

        }
        return -1;
    }


	/**
	 * Builds fresh Struct copies of the five known keys, so callers cannot change the internal
	 * list itself; the values are shared.
	 */
	public synchronized List getAlertHistory()
	{
		List result = new ArrayList();

        Iterator itr = alertHistory.iterator();
        while (itr.hasNext())
        {
            Map ah = (Map) itr.next();
		    Struct status = new Struct();
		    status.put("ALERTTYPE", ah.get("ALERTTYPE"));
		    status.put("ALERTSTATE", ah.get("ALERTSTATE"));
		    status.put("ALERTMESSAGE", ah.get("ALERTMESSAGE"));
		    status.put("OCCUREDAT", ah.get("OCCUREDAT"));
		    status.put("ALERTSNAPSHOTFILE", ah.get("ALERTSNAPSHOTFILE"));
		    result.add(status);
        }
        return result;
	}

	public void load(MonitoringService ms, boolean enabledChanged)
	{
		Iterator keys = this.alerts.keySet().iterator();
		while (keys.hasNext())
		{
			String alertType = (String) keys.next();
			Alert alert = (Alert) alerts.get(alertType);
			// Missing settings are replaced by the alert's defaults written into the service's
			// internal map and read back, so they persist for later calls.
			Map alertSettings = ms.getAlertSettings(alertType);
			if (alertSettings == null)
			{
				ms.getAlertSettingsInternal().put(alertType, alert.defaultValues());
				alertSettings = ms.getAlertSettings(alertType);
			}
			alert.load(alertSettings, ms);
		}
	}

	public void validateSettings(String alertType, Map settings)
	{
		alertType = alertType.toLowerCase();
		if (!alerts.keySet().contains(alertType))
		{
			String msg = "Error setting alert configuration, invalid alert type - " + alertType;
			logger.error(msg);
			throw new Settings.MonitorConfigurationException(msg);
		}

		Alert alert = (Alert) alerts.get(alertType);
		if (alert == null)
		{
			String msg = "Error setting alert configuration, invalid alert type - " + alertType;
			logger.error(msg);
			throw new Settings.MonitorConfigurationException(msg);
		}
		else
		{
			Set allowedKeys = alert.allowedConfigurationKeys();
			Iterator keys = settings.keySet().iterator();
			while (keys.hasNext())
			{
				// Keys are lowercased to match the lowercase allowed sets; one unknown key rejects
				// the whole map, and because the throw comes before translateSettings the map is
				// left untouched.
				String key = ((String) keys.next()).toLowerCase();
				if (!allowedKeys.contains(key))
				{
					String msg = "Error setting alert configuration, invalid keys in alert settings for alert - " + alertType;
					logger.error(msg);
					throw new Settings.MonitorConfigurationException(msg);
				}
			}

			// force some setting into struct
			alert.translateSettings(settings);
		}
	}

	// if true, return active alerts only, else active and inactive
	public List getAlertStatus(boolean getActiveAlerts)
	{
		List status = new ArrayList();
		Iterator alertsItr = this.alerts.values().iterator();
		while (alertsItr.hasNext())
		{
			Alert alert = (Alert) alertsItr.next();

			// Active-only mode also drops invalidated alerts, the ones disabled while active.
			if (getActiveAlerts)
			{
				if (alert.isActive() && (!alert.isInvalidated()))
					status.add(alert.getStatus());
			}
			else
			{
				status.add(alert.getStatus());
			}

		}
		return status;
	}

	public Map getAlertStatusFlags()
	{
		Map statusFlags = new Struct();
		Iterator alertsItr = this.alerts.values().iterator();
		while (alertsItr.hasNext())
		{
			Alert alert = (Alert) alertsItr.next();
			statusFlags.put(alert.getAlertName(), new Integer(alert.getStatusFlag()));
		}
		return statusFlags;
	}

	public List listValidAlertTypes()
	{
		List list = new ArrayList();
		Iterator alertsItr = this.alerts.keySet().iterator();
		// Names are the registry keys, so they are lowercase and come in HashMap order, which is
		// unspecified.
		while (alertsItr.hasNext())
			list.add(alertsItr.next());

		return list;
	}
}
