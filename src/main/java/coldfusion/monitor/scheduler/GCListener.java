/*
 * Listens for JVM garbage-collection notifications and turns each one into a struct holding the
 * collector name, action, cause, id, start and end times and duration, which is submitted to
 * Elasticsearch as "non-request" data. registerGCListener must be called first: it attaches a
 * separate listener instance to each GarbageCollector MBean that emits notifications. All
 * instances share the static send timestamp. When at least OFFSET milliseconds have passed since
 * the last full collection, a GC event also triggers a complete NonRequestTask metrics collection
 * into the same data object.
 */
package coldfusion.monitor.scheduler;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.ElasticSearchUtil;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.monitor.es.NonRequestData;
import coldfusion.runtime.Struct;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.sun.management.GcInfo;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;

/**
 * Class to collect GC metrics
 */
public class GCListener implements NotificationListener {
    private static Logger logger = CFLogs.SERVER_LOG;
    /**
     * Set when the class loads, so the first full collection from a GC event happens only once
     * OFFSET has passed after loading.
     */
    private static long nonRequestMetricsSentTime = System.currentTimeMillis();
    private static long OFFSET = 5000; // in milliseconds

    /**
     * Handles GC notification and collects GC metrics
     * 
     * @param notif
     *            GC notification contains details of each GC
     * @param handback
     *            a handback that may have been associated with the listener
     */
    public void handleNotification(Notification notif, Object handback) {
        logger.debug("start GC notification " + notif.getType());
        // Both the global monitoring switch and the GC-metrics switch must be on, otherwise the
        // notification is dropped.
        if (!Configuration.INSTANCE.getMonitorSettings().isMonitoringEnabled() ||
            !Configuration.INSTANCE.getMonitorSettings().getBasicMonitoring().isGcmetrics()) {
            return;
        }
        String type = notif.getType();
        logger.debug("GC notification type " + type);
        // Other notification types sent by the same emitter are ignored.
        if (type.equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
            GarbageCollectionNotificationInfo gcNotif = GarbageCollectionNotificationInfo
                    .from((CompositeData) notif.getUserData());
            // Exceptions are logged here so they never propagate back into the MBean server's
            // notification dispatch.
            try {
                checkGarbageCollectionNotificationInfoContent(gcNotif);
            } catch (Exception e) {
                logger.error("GCListener:checkGarbageCollectionNotificationInfoContent", e);
            }
        }
    }

    private static void checkGarbageCollectionNotificationInfoContent(GarbageCollectionNotificationInfo notif)
            throws Exception {

        GcInfo info = notif.getGcInfo();
        info.getMemoryUsageBeforeGc();
        NonRequestData jsonDataCont;

        Struct gc = new Struct();
        gc.put("notification", notif.getGcName());
        gc.put("action", notif.getGcAction());
        gc.put("cause", notif.getGcCause());
        gc.put("id", info.getId());
        // GcInfo start and end times are milliseconds since the JVM started, and duration is in
        // milliseconds.
        gc.put("start", info.getStartTime());
        gc.put("end", info.getEndTime());
        gc.put("duration", info.getDuration());

        jsonDataCont = new NonRequestData();
        // The GC struct and the timestamp are attached only while monitoring is enabled in
        // Configuration.
        if (Configuration.INSTANCE.isMonitoringEnabled()) {
            jsonDataCont.setGcData(gc);
            jsonDataCont.setTimeStamp(System.currentTimeMillis());
            // Example: if the last send was at t=10000 ms, a GC at t=12000 sends only GC data,
            // while a GC at t=15000 also triggers the full collection.
            if (System.currentTimeMillis() >= nonRequestMetricsSentTime + OFFSET) {
                NonRequestTask task = new NonRequestTask();
                // Fills the same object that carries the GC struct, so the GC data and the full
                // metrics go out in one document.
                task.collectNonRequestMetrics(jsonDataCont);
                // Reset only after a collection, which starts the next OFFSET window.
                nonRequestMetricsSentTime = System.currentTimeMillis();
                logger.debug("Sending non-request metrics after 5 sec ");
            }
        }

        // If the Elasticsearch client is not initialized yet, the event is discarded rather than
        // queued.
        if (ElasticSearchClient.INSTANCE.isInitialized()) {
            ElasticSearchUtil.submit(JSONConverter.toJson(jsonDataCont), "non-request");
        }
    }

    public static void registerGCListener() {
        logger.debug("GCListener: register GC listener start");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            // Pattern matches every GarbageCollector MBean in the java.lang domain, one per
            // collector.
            ObjectName gcMXBeanPattern = new ObjectName("java.lang:type=GarbageCollector,*");
            Set<ObjectName> names = mbs.queryNames(gcMXBeanPattern, null);
            for (ObjectName n : names) {
                // Only notification emitters can accept listeners.
                if (mbs.isInstanceOf(n, "javax.management.NotificationEmitter")) {
                    GCListener listener = new GCListener();
                    mbs.addNotificationListener(n, listener, null, null);
                }
            }
        } catch (MalformedObjectNameException e) {
            logger.error("GCListener:MalformedObjectNameException", e);
        } catch (InstanceNotFoundException e) {
            // The names come from the platform MBean server query, so they are expected to exist
        }
        // Logged even when the pattern failed or no emitter was found.
        logger.info("GCListener: registered GC listener ");
    }
}
