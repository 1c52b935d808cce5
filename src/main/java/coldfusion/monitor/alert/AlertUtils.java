/*
 * Evaluates monitoring alerts on a schedule and raises or recovers each one as its condition
 * changes. triggerSchedulerBasedAlert runs the alert families in turn, and each looks up its
 * AlertConfig list by type from CustomAlertManager. Hung alerts inspect live request threads
 * through ThreadDictionary; the others build an Elasticsearch query with buildQuery, parse the
 * result and test it in beyondThreshold. The shared state is CustomAlertManager's live-alert map,
 * keyed by config name. raiseAlert adds an entry and indexes the notification, and recoverAlert
 * reads that entry's alert id before removing it, so a recovery only happens after a raise.
 */
package coldfusion.monitor.alert;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.es.Configuration;
import coldfusion.monitor.es.ElasticSearchClient;
import coldfusion.monitor.es.JSONConverter;
import coldfusion.monitor.datastore.QueryBuilder;
import coldfusion.monitor.util.ThreadDictionary;
import coldfusion.runtime.Struct;
import coldfusion.util.RB;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class AlertUtils {
    /**
     * Server log shared by every method; most evaluation detail goes to debug or trace level.
     */
    private static Logger logger = CFLogs.SERVER_LOG;

    /**
     * Triggers all the alerts
     */

    public static void triggerSchedulerBasedAlert() {
        // Runs the families in a fixed order inside one try. The JVM, CPU and system memory steps
        // catch their own exceptions, but an exception from the hung, slow server or time-out step
        // skips every step after it in this pass.
        try {
            processJVMMemoryAlerts();
            processCPUAlerts();
            processHungAlert();
            processSlowServerAlert();
            processTimeOutAlerts();
            processSystemMemoryAlert();
        } catch ( Exception ex ) {
            logger.error( "Exception while triggering alerts", ex );
        }
    }

    /**
     * Process JVM Memory based alerts
     */


    private static void processJVMMemoryAlerts() {

        // A null list means no "jvm" alerts are configured, and the method returns without
        // evaluating anything.
        List < AlertConfig > alertConfigList = CustomAlertManager.INSTANCE.getAlertInstance( "jvm" );

        if ( alertConfigList == null )
            return;
        try {
            // Shares the memory and CPU evaluation with the "cpu" and "system" families, so all
            // three follow the same query, threshold and recovery rules.
            processJVMandCPUAlerts( alertConfigList );
        } catch ( Exception ex ) {
            logger.error( "Exception while triggering JVM Memory alerts", ex );
        }

    }

    /**
     * Process CPU based alerts
     */

    private static void processCPUAlerts() {
        List < AlertConfig > alertConfigList = CustomAlertManager.INSTANCE.getAlertInstance( "cpu" );

        if ( alertConfigList == null )
            return;


        try {
            processJVMandCPUAlerts( alertConfigList );
        } catch ( Exception ex ) {
            logger.error( "Exception while triggering CPU alerts", ex );
        }

    }

    /**
     * Computes and raise alert when server hung alert is turned on
     */

    private static void processHungAlert() {
        // Hung alerts need no query; each active config is checked against the requests currently
        // in flight.
        List < AlertConfig > configList = CustomAlertManager.INSTANCE.getAlertInstance( "hung" );
        if ( configList == null )
            return;

        for ( AlertConfig config : configList ) {
            if ( config.isActive() ) {
                // Raising and recovering only happen on a change of state. A still-hung server
                // does not raise again, and a healthy server with no live alert does nothing.
                if ( isHung( config ) ) {
                    if ( !isAlertRaised( config ) ) {
                        raiseAlert( config, "" );
                    }
                } else {
                    if ( isAlertRaised( config ) ) {
                        recoverAlert( config );
                    }
                }
            }
        }
    }

    /**
     * Process Slow Server alert. Average response time beyond threshold value
     * set in config file.
     */

    public static void processSlowServerAlert() {

        List < AlertConfig > configList = CustomAlertManager.INSTANCE.getAlertInstance( "request" );
        if ( configList == null )
            return;


        for ( AlertConfig config : configList ) {
            // The "request" list also holds time-out alerts, so only active configs with the
            // AVERAGE_RESPONSE_TIME criterion are handled here.
            if ( !config.isActive() || !"AVERAGE_RESPONSE_TIME".equals( config.getCriterion() ) )
                continue;
            //If alert is turned off, don't evaluate this
            if ( !config.isActive() ) continue;

            // For the "average" metric this gives the aggregation name, for example
            // "avg_response_time" for SLOW-SERVER-ALERT; for other metrics it is empty.
            String keyMetrics = getKeyMetricsForAlert( config );
            String qry = buildQuery( config );
            String latestIndex = ElasticSearchClient.INSTANCE.getLatestRequestIndex();
            String jsonOutput = ElasticSearchClient.INSTANCE.query( latestIndex, getRequestType( config ), qry, null );
            logger.debug( config.getName() + " : query: " + qry + " result: " + jsonOutput );

            JsonNode node = JSONConverter.INSTANCE.toJsonNode( jsonOutput );

            // The builder exists only for the "average" metric; beyondThreshold writes the
            // measured value into it, and that text becomes the notification value.
            StringBuilder bldr = null;
            String currentValue = null;

            if ( "average".equals( config.getMetric() ) ) {
                bldr = new StringBuilder();
            }


            // A missing or malformed result counts as not beyond the threshold, so an alert that
            // is already live is recovered.
            if ( beyondThreshold( node, config, keyMetrics, bldr, null ) ) {
                if ( !alertAlreadyRaised( config ) ) {
                    if ( bldr != null ) {
                        currentValue = bldr.toString();
                    }
                    raiseAlert( config, currentValue );
                }
            } else {
                if ( alertAlreadyRaised( config ) ) {

                    recoverAlert( config );
                }
            }
        }
    }

    /**
     * Raise an alert based on current value of the metrics. All alert states
     * are maintained in a hash-map.
     */

    private static void raiseAlert( AlertConfig config, String currentValue ) {
        // The notification is put into the live map before the actions run and before the cluster
        // and filter ids are set. The map holds this same object, so those later fields are
        // visible through the live entry as well.
        logger.trace( "raising alert for " + config.getDisplayName() );

        Notification notification = new Notification();
        notification.setDisplayName( config.getDisplayName() );
        notification.setAlertId( UUID.randomUUID() );
        notification.setTimeStamp( System.currentTimeMillis() );
        notification.setCriterion( config.getCriterion() );
        notification.setName( config.getName() );
        notification.setType( config.getType() );
        notification.setValue( currentValue );
        notification.setRead( false );


        notification.setMessage( getAlertMessage( config ) );
        // Keyed by config name, so each config has at most one live alert, and recoverAlert later
        // finds it by that name.
        CustomAlertManager.INSTANCE.getLiveAlerts().put( config.getName(), notification );

        AlertAction action = new AlertAction( config, notification );
        action.execute();

        notification.setClusterId( Configuration.INSTANCE.getClusterId() );
        setGlobalFilterId( notification );
        String alertJson = JSONConverter.toJson( notification );
        // The random alert UUID is also the document id under /alerts/notification/, so each raise
        // stores a separate document.
        ElasticSearchClient.INSTANCE.indexDocument( alertJson, "/alerts/notification/" + notification.getAlertId().toString() );
        logger.debug( "Raised alert being sent to DataSource " + alertJson );
    }

    /**
     * Instance id is filled only when absent and cluster id only when non-null, but group id and
     * group name are always overwritten, even with null.
     */
    private static void setGlobalFilterId( Notification notf ) {

        String clusterId = Configuration.INSTANCE.getClusterId();
        String grpName = Configuration.INSTANCE.getGroupName();
        String grpId = Configuration.INSTANCE.getGroupId();
        String instanceId = Configuration.INSTANCE.getInstanceId();

        if ( notf.getInstanceId() == null ) notf.setInstanceId( instanceId );
        if ( clusterId != null ) notf.setClusterId( clusterId );
        notf.setGroupId( grpId );
        notf.setGroupName( grpName );
    }

    /**
     * Picks the resource-bundle key by case. With a metric, "JVM-HEAP-MEMORY-USAGE-ALERT" and
     * "average" give "JVM-HEAP-MEMORY-USAGE-ALERT-average.message", with threshold and duration as
     * arguments. Hung alerts without a metric pass the hung-thread count and busy-thread time
     * instead.
     */
    private static String getAlertMessage( AlertConfig config ) {
        String message = "";

        if ( config.getMetric() != null ) {
            message = RB.getString( AlertUtils.class, config.getName() + "-" +
                    config.getMetric() + ".message", config.getThreshold(), config.getDuration() );
        } else if ( "hung".equals( config.getType() ) ) {
            message = RB.getString( AlertUtils.class, config.getName() + ".message", config.getHungThreadCount(), config.getBusyThreadTime() );
        } else {
            message = RB.getString( AlertUtils.class, config.getName() + ".message", config.getThreshold(), config.getDuration() );
        }
        return message;
    }


    /**
     * Performs all the alert actions associated with the alert for recovery
     */


    public static void recoverAlert( AlertConfig config ) {

        // This guard must come first, because building the recovery notification reads the live
        // entry's alert id.
        if ( !isAlertAlreadyRaised( config ) ) {
            logger.trace( "Alert already recovered for " + config.getName() );
            return;
        }
        logger.debug( "recovering Alert  for " + config.getName() );
        // Despite the helper's name, this builds the recovery notification, linked to the live
        // alert.
        Notification notification = createNotificationForRaisingAlert( config );
        AlertAction action = new AlertAction( config, notification );
        // Recovery actions run first, then the notification is indexed, and only then is the live
        // entry removed. While the entry is present, a repeated recovery is not blocked.
        action.recoverActions();
        String jsonAlert = persistAlertNotification( config, notification );
        CustomAlertManager.INSTANCE.getLiveAlerts().remove( config.getName() );
        logger.debug( "Persisting recovery alert to DataSource " + jsonAlert );
    }

    /**
     * Persists the notification alert containing all the attributes needed for
     * a successful alert to DataSource.
     */


    private static String persistAlertNotification( AlertConfig config, Notification notif ) {
        // Indexed under its own new UUID, so a recovery is stored as a separate document from the
        // alert it clears.
        String jsonAlert = JSONConverter.toJson( notif );
        ElasticSearchClient.INSTANCE.indexDocument( jsonAlert, "/alerts/notification/" + notif.getAlertId().toString() );
        return jsonAlert;

    }

    /**
     * Returns true if the alert is already raised
     */


    private static boolean isAlertAlreadyRaised( AlertConfig config ) {

        // Uses get rather than containsKey, so a key mapped to null counts as not raised.
        if ( CustomAlertManager.INSTANCE.getLiveAlerts().get( config.getName() ) != null ) {
            logger.debug( "Alert already raised for " + config.getName() );
            return true;
        }
        logger.debug( "Alert not raised for " + config.getName() );
        return false;
    }

    /**
     * Creates a notification message for recovering a alert Copy all the
     * context information from the alert inorder to clear the alert properly.
     */

    private static Notification createNotificationForRaisingAlert( AlertConfig config ) {

        // Gets a fresh UUID and timestamp and the type "recovery", and carries the raised alert's
        // id in recoveredAlertId so the two documents can be paired.
        long timeStamp = System.currentTimeMillis();
        Notification notification = new Notification();
        notification.setTimeStamp( timeStamp );
        notification.setDisplayName( config.getDisplayName() );
        notification.setAlertId( UUID.randomUUID() );
        notification.setCriterion( config.getCriterion() );
        notification.setName( config.getName() );
        notification.setType( "recovery" );
        notification.setMessage( RB.getString( AlertUtils.class , "RECOVERED.message", config.getDisplayName() ) );

        notification.setRead( false );
        // Throws if no live entry exists for this name, which is why every caller goes through
        // recoverAlert's check.
        notification.setRecoveredAlertId( CustomAlertManager.INSTANCE.getLiveAlerts().get( config.getName() ).getAlertId() );
        setGlobalFilterId( notification );

        // Set without a null check, unlike setGlobalFilterId, so a null cluster id from
        // Configuration ends up as null here.
        notification.setClusterId( Configuration.INSTANCE.getClusterId() );

        if ( notification.getInstanceId() == null ) {
            notification.setInstanceId( Configuration.INSTANCE.getInstanceId() );
        }
        return notification;
    }

    /**
     * Called from custom alert manager to check whether alert is raised or not.
     */


    public static boolean isAlertRaised( AlertConfig config ) {
        return isAlertAlreadyRaised( config );
    }

    /**
     * Checks for the long running requests as per the given parameters to see
     * if Server is hung.
     */

    public static boolean isHung( AlertConfig config ) {
        // Counts in-flight requests whose elapsed time since their recorded start exceeds the
        // busy-thread time. Requests with response code 503 are left out of the count.
        logger.debug( "Evaluating UnresponsiveServerAlert" );
        // Using config.getBusyThreadTime() as time to check upon and
        // config.getHungThreadCount() as count
        boolean hung = false;
        int currentHungThreadCount = 0;

        long currentTime = System.currentTimeMillis();
        ThreadDictionary.FusionContextExtraInfo[] info = ThreadDictionary.getInstance().getCurrentValues();
        for ( int i = 0; i < info.length; i++ ) {
            long startedAt = info[ i ].getMonitorData().getRequestStartTime();

            // Elapsed time is taken against System.currentTimeMillis(). For example, with a
            // busy-thread time of 60000, a request started 70000 earlier counts as hung.
            if ( ( ( currentTime - startedAt ) > config.getBusyThreadTime() ) && ( info[ i ].getMonitorData().getResponseCode() != 503 ) ) {
                logger.debug( "hung request url " + info[ i ].getMonitorData().getTemplatePath() );
                currentHungThreadCount++;
            }
        }

        // The bound is inclusive. With a hung-thread count of 3, exactly three long requests mark
        // the server hung, and a count of 0 marks it hung even with no requests.
        if ( currentHungThreadCount >= config.getHungThreadCount() )
            hung = true;
        logger.debug( "Server Hung? " + hung + "current hung thread " +
                currentHungThreadCount );

        return hung;
    }

    /**
     * Process Time Out Alerts. If the number of overall request time outs is
     * more than the threshold then raises the alert, otherwise recovers it.
     */

    public static void processTimeOutAlerts() {
        // Reads the same "request" list as the slow server check, but keeps only configs whose
        // criterion is "timeout".
        List < AlertConfig > configList = CustomAlertManager.INSTANCE.getAlertInstance( "request" );
        if ( configList == null )
            return;
        for ( AlertConfig config : configList ) {
            String criterion = config.getCriterion();
            if ( !"timeout".equals( criterion ) )
                continue;

            if ( config.isActive() ) {
                logger.debug( "Time Out Alert: processing starts" );
                String keyMetrics = getKeyMetricsForAlert( config );
                String qry = buildQuery( config );
                String latestIndex = ElasticSearchClient.INSTANCE.getLatestRequestIndex();
                String jsonOutput = ElasticSearchClient.INSTANCE.query( latestIndex, getRequestType( config ), qry, null );
                logger.debug( config.getName() + " : query: " + qry + " result: " + jsonOutput );

                JsonNode node = JSONConverter.INSTANCE.toJsonNode( jsonOutput );
                StringBuilder bldr = null;
                String currentValue = null;
                // The builder is always created here, so a raised time-out alert carries the count
                // of timed-out requests as its value.
                bldr = new StringBuilder();


                // The time-out branch of beyondThreshold applies only when the metric is neither
                // "average" nor "all" and the name is REQUEST-TIME-OUT; any other config falls
                // through as not beyond the threshold.
                if ( beyondThreshold( node, config, keyMetrics, bldr, null ) ) {
                    if ( !alertAlreadyRaised( config ) ) {
                        if ( bldr != null ) {
                            currentValue = bldr.toString();
                        }
                        raiseAlert( config, currentValue );
                    }
                } else {
                    if ( alertAlreadyRaised( config ) ) {
                        recoverAlert( config );
                    }
                }
                logger.debug( "Time Out Alert: processing ends" );
            }

        }

    }

    /**
     * Process JVM memory and Jvm CPU alerts
     */

    @SuppressWarnings( "unchecked" )

    private static void processJVMandCPUAlerts( List < AlertConfig > alertConfigList ) {

        // Inactive configs are skipped entirely, so they are neither raised nor recovered, even if
        // a live entry exists.
        for ( AlertConfig config : alertConfigList ) {

            //If alert is turned off, don't evaluate this
            if ( !config.isActive() )
                continue;

            logger.debug( "evaluating alert " + config.getName() + ":" + config.getMetric() + config.getThreshold() );
            String keyMetric = getKeyMetricsForAlert( config );
            JsonNode queryResult = getQueryResult( config );
            StringBuilder bldr = null;
            String currentValue = null;
            // The "all" metric gets a Struct so beyondThreshold can report the hit count back.
            // That count is used only to decide whether recovery is allowed.
            Struct valueMap = null;

            if ( "average".equals( config.getMetric() ) ) {
                bldr = new StringBuilder();
            } else if ( "all".equals( config.getMetric() ) ) {
                valueMap = new coldfusion.runtime.Struct();
            }

            // When no alert is live, only a crossing raises; when one is live, only a non-crossing
            // can recover it.
            if ( beyondThreshold( queryResult, config, keyMetric, bldr, valueMap ) ) {
                if ( !alertAlreadyRaised( config ) ) {
                    if ( bldr != null ) {
                        currentValue = bldr.toString();
                    }
                    raiseAlert( config, currentValue );
                }
            } else {

                if ( alertAlreadyRaised( config ) ) {
                    if ( "all".equals( config.getMetric() ) ) {
                        // The count is stored by beyondThreshold for the "all" metric when the query
                        // returned a result. Recovery needs at least one hit, so a window with no
                        // matching samples, or no result, leaves the alert raised.
                        Integer count = ( Integer ) valueMap.get( "count" );
                        if ( count != null && count > 0 ) {
                            recoverAlert( config );
                        }
                    } else {
                        // Metrics other than "all" recover whenever the threshold is not exceeded,
                        // including when the query returned nothing.
                        recoverAlert( config );
                    }
                }
            }


        }


    }

    /**
     * Queries Elastic search and returns the value
     *
     * @param config
     * @return the parsed query result
     */

    private static JsonNode getQueryResult( AlertConfig config ) {
        // Always queries the latest request index; getRequestType then picks the document type
        // inside it.
        String latestIndex = ElasticSearchClient.INSTANCE.getLatestRequestIndex();
        String qry = buildQuery( config );
        String jsonOutput = ElasticSearchClient.INSTANCE.query( latestIndex, getRequestType( config ), qry, null );

        logger.debug( config.getName() + " : query: " + qry + " result: " + jsonOutput );
        return JSONConverter.INSTANCE.toJsonNode( jsonOutput );

    }

    /**
     * Returns the request type to query: "request" for request alerts,
     * "non-request" for all others.
     */

    private static String getRequestType( AlertConfig config ) {

        // Any type other than "request", including "jvm", "cpu", "system" and "hung", maps to
        // "non-request".
        if ( "request".equals( config.getType() ) )
            return "request";
        return "non-request";
    }

    /**
     * Maps the metric from alertconfig to JSON equivalent.
     */

    private static String getKeyMetricsForAlert( AlertConfig config ) {

        // Names each average aggregation to read from the result. An unlisted name gives an empty
        // key, so beyondThreshold finds no aggregation and reports false.
        if ( !"average".equals( config.getMetric() ) )
            return "";

        String keyMetrics = "";

        if ( "JVM-CPU-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "avg_jvm_cpu_load";
        } else if ( "SYSTEM-CPU-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "avg_system_cpu_load";
        } else if ( "JVM-HEAP-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "avg_heap_usage";
        } else if ( "JVM-METASPACE-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "avg_metaspace_usage";
        } else if ( "OLD-GENERATION-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "avg_oldgen_usage";
        } else if ( "CODE-CACHE-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "avg_codecache_usage";
        } else if ( "SLOW-SERVER-ALERT".equals( config.getName() ) ) {
            keyMetrics = "avg_response_time";
        } else if ( "SYSTEM-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "avg_system_memory_usage";
        }


        return keyMetrics;
    }

    /**
     * Checks for given node whether the current value exceeds the threshold.
     *
     * @param node - JsonNode which is obtained from Elastic Search query
     * @param config - AlertConfig based on which alerts need to raised
     * @param keyMetric - Metrics to look for in json file.
     * @return true if current value is greater than threshold
     */

    private static boolean beyondThreshold( JsonNode node , AlertConfig config, String keyMetric,
                                            StringBuilder bldr, Struct valueMap ) {

        // Handles three cases in this order: the "average" metric, the "all" metric, and the
        // REQUEST-TIME-OUT name. Any other config, or a null node, returns false.
        boolean match = false;

        if ( node != null ) {
            if ( "average".equals( config.getMetric() ) ) {
                // A result without the named aggregation is treated as within the threshold rather
                // than as an error.
                if ( !node.hasNonNull( "aggregations" ) ) return false;
                if ( !node.get( "aggregations" ).hasNonNull( keyMetric ) )
                    return false;
                JsonNode metricNode = node.get( "aggregations" ).get( keyMetric );
                double existingValue = metricNode.get( "value" ).asDouble();
                // For "jvm" and "system" types, the value is divided by 1024*1024 before the
                // comparison. For example, 536870912 becomes 512.0, which exceeds a threshold of
                // 400, so "512.0" is appended to the builder.
                if ( "jvm".equals( config.getType() ) || "system".equals( config.getType() ) ) {
                    existingValue = existingValue / ( 1024 * 1024 );
                }
                // The comparison is strict, so a value equal to the threshold does not raise.
                if ( existingValue > config.getThreshold() ) {
                    bldr.append( String.valueOf( existingValue ) );
                    return true;
                }
            } else if ( "all".equals( config.getMetric() ) ) {
                // Parses hits.total from its JSON text and reports the count into valueMap when
                // one is given, so the caller can see it during recovery.
                int count = Integer.parseInt( node.get( "hits" ).get( "total" ).toString() );
                if ( valueMap != null )
                    valueMap.put( "count", count );

                // Fires only when the filtered query matched nothing while the window still holds
                // documents. For example, 0 hits with a range bucket count of 12 is true, and 0
                // hits with 0 documents is false.
                if ( count == 0 && getTotalDocumentCount( node, config ) != 0 ) {
                    return true;
                }
            } else if ( "REQUEST-TIME-OUT".equals( config.getName() ) ) {
                // Raises when the number of matching time-out hits is strictly above the
                // threshold. With a threshold of 5, six hits return true and put "6" in the
                // builder.
                int count = Integer.parseInt( node.get( "hits" ).get( "total" ).toString() );
                if ( count > config.getThreshold() ) {
                    bldr.append( String.valueOf( count ) );
                    return true;
                }
            }
        }
        return match;
    }

    /**
     * Builds a JSON Query String from the Alert Config for querying Elastic
     * Search. Depending upon the type and metrics, corresponding JSON File will
     * be chosen as a template and over that few parameters will be passed to
     * generate the final JSON Query. Parameters to be passed are instanceId,
     * min time, current time, cpu range and threshold.Threshold will be multiplied
     * by 1024 * 1024 if it is memory alert.
     */

    private static String buildQuery( AlertConfig config ) {

        // The int cast drops any fractional part of the threshold before it goes into the query,
        // so a threshold of 75.9 becomes 75.
        String metric = config.getMetric();
        long duration = config.getDuration();
        String instanceId = Configuration.INSTANCE.getInstanceId();
        String cpuRange = "0";
        long threshold = ( int ) config.getThreshold();
        long currentTime = System.currentTimeMillis();
        // The window covers the last duration seconds. A duration of 300 sets minTime 300000
        // milliseconds before now.
        long minTime = currentTime - ( duration * 1000 );

        String qry = null;


        if ( "all".equals( metric ) ) {
            // Scales the threshold up by 1024*1024 for "jvm" and "system" types, mirroring the
            // division applied to averages in beyondThreshold. For example, 512 becomes 536870912.
            if ( "jvm".equals( config.getType() ) || "system".equals( config.getType() ) )
                threshold = threshold * 1024 * 1024;
            // Parameter names and values are paired by position. The fifth name is the range field
            // from getQueryMetric, and it receives the threshold.
            qry = QueryBuilder.getQuery( getTemplateId( config ), Arrays.asList( "instance_id",
                    "min_time", "max_time", "cpu_range", getQueryMetric( config ) ), Arrays.asList( instanceId, String.valueOf( minTime ),
                    String.valueOf( currentTime ), cpuRange, String.valueOf( threshold ) ) );
        } else if ( "average".equals( metric ) ) {
            // Average queries send only the time window and the avg flag; the threshold is
            // compared afterwards in beyondThreshold.
            qry = QueryBuilder.getQuery( getTemplateId( config ),
                    Arrays.asList( "instance_id", "min_time", "max_time", "avg" ),
                    Arrays.asList( instanceId, String.valueOf( minTime ), String.valueOf( currentTime ), "true" ) );

        } else if ( "REQUEST-TIME-OUT".equals( config.getName() ) ) {
            // The time-out template gets a request_timeout flag in place of a threshold; the count
            // of hits is compared to the threshold afterwards.
            qry = QueryBuilder.getQuery( getTemplateId( config ),
                    Arrays.asList( "instance_id", "min_time", "max_time", "cpu_range", "request_timeout" ),

                    Arrays.asList( instanceId, String.valueOf( minTime ), String.valueOf( currentTime ), cpuRange, "true" ) );
        }


        // Null when no case matches; that null is still passed on to the Elasticsearch query call.
        return qry;
    }

    /**
     * Maps the alert Config into Query String.
     */

    private static String getQueryMetric( AlertConfig config ) {
        // Gives the range field name used as the threshold parameter for "all" queries; an
        // unlisted name gives an empty parameter name.
        if ( "average".equals( config.getMetric() ) )
            return "";
        String keyMetrics = "";

        if ( "JVM-CPU-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "jvm_cpu_range_value";
        } else if ( "SYSTEM-CPU-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "system_cpu_range_value";
        } else if ( "JVM-HEAP-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "jvm_heap_range_value";
        } else if ( "JVM-METASPACE-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "jvm_meta_range_value";
        } else if ( "OLD-GENERATION-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "jvm_oldgen_range_value";
        } else if ( "CODE-CACHE-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "jvm_codecache_range_value";
        } else if ( "SYSTEM-MEMORY-USAGE-ALERT".equals( config.getName() ) ) {
            keyMetrics = "system_memory_range_value";
        }

        return keyMetrics;

    }

    /**
     * Gets the templateid by reading from the given type.
     */


    private static String getTemplateId( AlertConfig config ) {
        // Request alerts use the request-alerts template and every other type uses the general
        // one, matching the split in getRequestType.
        if ( "request".equals( config.getType() ) )
            return "coldfusion-request-alerts";
        return "coldfusion-alerts";

    }

    /**
     * Checks for whether alert is already raised.
     */

    private static boolean alertAlreadyRaised( AlertConfig config ) {

        // Taken together, these checks are true only when the key is present with a non-null
        // notification.
        if ( !CustomAlertManager.INSTANCE.getLiveAlerts().containsKey( config.getName() ) ) return false;

        if ( isAlertAlreadyRaised( config ) ) return true;
        return false;

    }

    /**
     * Gives the number of documents in the window for the "all" check. A missing global
     * aggregation gives 0, which stops that alert from firing.
     */
    private static int getTotalDocumentCount( JsonNode node, AlertConfig config ) {
        int count = 1;
        if ( node.hasNonNull( "aggregations" ) && node.get( "aggregations" ).hasNonNull( "global" ) ) {
            JsonNode global = node.get( "aggregations" ).get( "global" );
            // A zero global count returns at once, before the nested buckets are read.
            count = Integer.parseInt( global.get( "doc_count" ).toString() );
            if ( count == 0 ) {
                logger.debug( "total documents count is zero " );
                return count;
            }
            // Uses the first bucket of global.all.non-gc.range_bound as the count of documents in
            // the time range.
            ArrayNode bucket = ( ArrayNode ) global.get( "all" ).get( "non-gc" ).get( "range_bound" ).get( "buckets" );
            count = Integer.parseInt( bucket.get( 0 ).get( "doc_count" ).toString() );
            logger.debug( "total documents in given time range  is  " + count );
        } else {
            count = 0;
        }

        return count;
    }

    private static void processSystemMemoryAlert() {
        // "system" configs go through the same path as JVM and CPU alerts, so their values get the
        // same 1024*1024 scaling.
        List < AlertConfig > alertConfigList = CustomAlertManager.INSTANCE.getAlertInstance( "system" );

        if ( alertConfigList == null )
            return;
        try {
            processJVMandCPUAlerts( alertConfigList );
        } catch ( Exception ex ) {
            logger.error( "Exception while triggering System Memory alert", ex );
        }

    }
}
