package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.Struct;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Utility class with values of various monitor configuration attributes, as well
 * as type conversion methods.
 * 
 * 
 */
public class Settings {

    // configuration attribute names:
    public static final String MONITORINGENABLED = "monitoringenabled";

    public static final String MEMORYMONITORINGENABLED = "memorymonitoringenabled";

    public static final String PROFILINGENABLED = "profilingenabled";

    public static final String INCLUDE = "includemonitortemplatepaths";

    public static final String EXCLUDE = "excludemonitortemplatepaths";
    
    public static final String INCLUDECFADMIN = "includecfadmin";

    public static final String INCLUDEPROFILING = "includeprofilingtemplatepaths";

    public static final String EXCLUDEPROFILING = "excludeprofilingtemplatepaths";
    
    public static final String SLOWREQUESTTHRESHOLD = "slowrequestthreshold";

    public static final String AVGSLOWREQUESTTHRESHOLD = "avgslowrequestthreshold";

    public static final String SLOWTHREADTHRESHOLD = "slowthreadthreshold";
        
    public static final String REQUESTLOADAVGPERIOD = "requestloadavgperiod";
    
    public static final String TOPMEMORYUSEDREQUESTSTHRESHOLD = "topmemoryusedrequeststhreshold";
    
    public static final String TOPMEMORYUSEDREQUESTSCOUNT = "topmemoryusedrequestscount";
    
    public static final String TOPMEMORYUSEDSESSIONSTHRESHOLD = "topmemoryusedsessionsthreshold";
    
    public static final String TOPMEMORYUSEDSESSIONSCOUNT = "topmemoryusedsessionscount";    
    
    public static final String TOPFREQUENTLYRUNQUERIESCOUNT = "topfrequentlyrunqueriescount";    
    
    public static final String TOPMEMORYUSEDTHREADSTHRESHOLD = "topmemoryusedthreadsthreshold";
    
    public static final String TOPMEMORYUSEDTHREADSCOUNT = "topmemoryusedthreadscount";
    
    public static final String SLOWREQUESTCOUNT = "slowrequestcount";
    
    public static final String AVGSLOWREQUESTCOUNT = "avgslowrequestcount";
    
    public static final String SLOWTHREADCOUNT = "slowthreadcount";
    
    public static final String MAXSERVERTIMEREQUESTCOUNT = "maxservertimerequestcount";
    
    public static final String MAXSERVERTIMETHREADCOUNT = "maxservertimethreadcount";
    
    public static final String HITCOUNTCOUNT = "hitcountcount";
    
    public static final String HITTHREADCOUNT = "hitthreadcount";
    
    public static final String TOPMEMORYUSEDQUERIESTHRESHOLD = "topmemoryusedqueriesthreshold";    
    
    public static final String TOPMEMORYUSEDQUERIESCOUNT = "topmemoryusedqueriescount";    
    
    public static final String TOPSLOWQUERIESTHRESHOLD = "topslowqueriesthreshold";
    
    public static final String TOPSLOWQUERIESCOUNT = "topslowqueriescount";
    
    public static final String TOPAVERAGESLOWQUERIESTHRESHOLD = "topaverageslowqueriesthreshold";
    
    public static final String TOPAVERAGESLOWQUERIESCOUNT = "topaverageslowqueriescount";
    
    public static final String MAILSERVERUSERID = "mailserveruserid";
    
    public static final String MAILSERVERPASSWORD = "mailserverpassword";
    
    public static final String NOTIFYALERTEMAILID = "notifyalertemailid";
    
    public static final String NOTIFYONALERT = "notifyonalert";

    public static final String KILLTHREADTHRESHOLD = "killthreadthreshold";

    /**
     * The stored key has an s that the constant name lacks; map lookups use the value.
     */
    public static final String KILLTHREADENABLED = "killthreadsenabled";

    public static final String REJECTREQUESTS_ENABLED = "rejectrequestsenabled";

    public static final String CFCFQN = "alert_processing_cfc";

    public static final String ENABLED = "enabled";

    public static final String DUMPSNAPSHOT = "dumpsnapshot";

    /**
     * These two alert names are upper case while the other alert names are lower case, so compare
     * alert types through the constants.
     */
    public static final String SLOWREQUESTALERT = "SLOWREQUESTALERT";

    public static final String SLOWQUERYALERT = "SLOWQUERYALERT";

    public static final String SLOWSERVERALERT = "slowserveralert";

    public static final String HUNGSERVERALERT = "unresponsiveserveralert";

    public static final String JVMMEMORYALERT = "jvmmemoryalert";
    
    public static final String TIMEOUTSALERT = "timeoutsalert";
    
    public static final String HUNGSERVER_HUNGTHREADCOUNT = "hungthreadcount";

    public static final String HUNGSERVER_BUSYTIMETHRESHOLD = "busytimethreshold";

    public static final String SLOWSERVER_RESPONSETIMETHRESHOLD = "responsetimethreshold";

    public static final String GARBAGECOLLECTION_ENABLED = "garbagecollectionenabled";

    public static final String JVMMEMORY_THRESHOLD = "jvmmemorythreshold";
    
    public static final String TIMEOUTS_COUNT = "timeoutscount";
    
    public static final String TIMEOUTS_INTERVAL = "timeoutsinterval";    
    
    
    
    // types
    public static final String TYPE_BOOLEAN = "BOOLEAN";

    public static final String TYPE_NUMBER = "NUMBER";

    public static final String TYPE_STRING = "STRING";

    public static final String TYPE_LIST = "LIST";

    /**
     * The same separator is used to split lists in toUniqueStrings and to join them in
     * toStringList, so the two round-trip.
     */
    public static final String COMMA = ",";
    
    // alias settings
    
    public static final String ALIASSETTING = "aliassetting";
    
    public static final String TEMPLATEPATH = "TEMPLATEPATH";
    
    public static final String ALIASNAME = "ALIASNAME";
    
    public static final String PARAMETERS = "PARAMETERS";

    /**
     * Map containing known monitor configuration keys with data types
     */
    private static Struct generalSettingsKeys = new Struct();
    static {
        // Each known general setting is mapped to one of the TYPE_ names. Alert keys such as
        // ENABLED, DUMPSNAPSHOT's siblings HUNGSERVER_HUNGTHREADCOUNT and TIMEOUTS keys'
        // neighbours like JVMMEMORY_THRESHOLD differ: only those listed below are registered.
        generalSettingsKeys.put(MONITORINGENABLED, TYPE_BOOLEAN);
        generalSettingsKeys.put(MEMORYMONITORINGENABLED, TYPE_BOOLEAN);
        generalSettingsKeys.put(PROFILINGENABLED, TYPE_BOOLEAN);
        generalSettingsKeys.put(INCLUDE, TYPE_LIST);
        generalSettingsKeys.put(EXCLUDE, TYPE_LIST);
        generalSettingsKeys.put(INCLUDECFADMIN, TYPE_BOOLEAN);
        generalSettingsKeys.put(SLOWREQUESTTHRESHOLD, TYPE_NUMBER);
        generalSettingsKeys.put(AVGSLOWREQUESTTHRESHOLD, TYPE_NUMBER);        
        generalSettingsKeys.put(REQUESTLOADAVGPERIOD, TYPE_NUMBER);
        generalSettingsKeys.put(TOPMEMORYUSEDREQUESTSTHRESHOLD, TYPE_NUMBER);
        generalSettingsKeys.put(TOPMEMORYUSEDREQUESTSCOUNT, TYPE_NUMBER);
        generalSettingsKeys.put(TOPMEMORYUSEDSESSIONSTHRESHOLD, TYPE_NUMBER);
        generalSettingsKeys.put(TOPMEMORYUSEDSESSIONSCOUNT, TYPE_NUMBER);
        generalSettingsKeys.put(SLOWREQUESTCOUNT, TYPE_NUMBER);
        generalSettingsKeys.put(AVGSLOWREQUESTCOUNT, TYPE_NUMBER);
        generalSettingsKeys.put(MAXSERVERTIMEREQUESTCOUNT, TYPE_NUMBER);
        generalSettingsKeys.put(HITCOUNTCOUNT, TYPE_NUMBER);
        generalSettingsKeys.put(TOPMEMORYUSEDQUERIESTHRESHOLD, TYPE_NUMBER);
        generalSettingsKeys.put(TOPMEMORYUSEDQUERIESCOUNT, TYPE_NUMBER);
        generalSettingsKeys.put(TOPSLOWQUERIESTHRESHOLD , TYPE_NUMBER);
        generalSettingsKeys.put(TOPSLOWQUERIESCOUNT , TYPE_NUMBER);
        generalSettingsKeys.put(TOPAVERAGESLOWQUERIESTHRESHOLD , TYPE_NUMBER);
        generalSettingsKeys.put(TOPAVERAGESLOWQUERIESCOUNT , TYPE_NUMBER);
        generalSettingsKeys.put(TOPFREQUENTLYRUNQUERIESCOUNT , TYPE_NUMBER);        
        generalSettingsKeys.put(NOTIFYALERTEMAILID , TYPE_STRING);
        generalSettingsKeys.put(NOTIFYONALERT , TYPE_BOOLEAN);
        generalSettingsKeys.put(MAILSERVERUSERID , TYPE_STRING);
        generalSettingsKeys.put(MAILSERVERPASSWORD , TYPE_STRING);        
        
        generalSettingsKeys.put(TOPMEMORYUSEDTHREADSTHRESHOLD , TYPE_NUMBER);
        generalSettingsKeys.put(TOPMEMORYUSEDTHREADSCOUNT , TYPE_NUMBER);     
        generalSettingsKeys.put(SLOWTHREADTHRESHOLD , TYPE_NUMBER);        
        generalSettingsKeys.put(SLOWTHREADCOUNT , TYPE_NUMBER);        
        generalSettingsKeys.put(HITTHREADCOUNT , TYPE_NUMBER);        
        generalSettingsKeys.put(MAXSERVERTIMETHREADCOUNT , TYPE_NUMBER);        
        generalSettingsKeys.put(KILLTHREADTHRESHOLD , TYPE_NUMBER);           
        generalSettingsKeys.put(KILLTHREADENABLED , TYPE_BOOLEAN);           
        generalSettingsKeys.put(REJECTREQUESTS_ENABLED , TYPE_BOOLEAN);      

        generalSettingsKeys.put(GARBAGECOLLECTION_ENABLED , TYPE_BOOLEAN);           
        generalSettingsKeys.put(JVMMEMORY_THRESHOLD , TYPE_NUMBER);           

        generalSettingsKeys.put(DUMPSNAPSHOT , TYPE_BOOLEAN);           
        
        generalSettingsKeys.put(TIMEOUTS_COUNT , TYPE_NUMBER);             
        generalSettingsKeys.put(TIMEOUTS_INTERVAL , TYPE_NUMBER); 
        
        generalSettingsKeys.put(INCLUDEPROFILING, TYPE_LIST);
        generalSettingsKeys.put(EXCLUDEPROFILING, TYPE_LIST);
    }

    /**
     * Map containing known monitor configuration keys with data types
     * 
     * @return
     */
    public static Map getGeneralSettingsKeys() {
        // This returns the shared static Struct itself, so any change a caller makes is seen by
        // every later caller.
        return generalSettingsKeys;
    }

    /**
     * Every conversion failure is logged here, including failures that are then thrown.
     */
    private static Logger logger = CFLogs.SERVER_LOG;
    
    /**
     * Convert property value specified in Map to an int value
     * 
     * @param map map containing data
     * @param name property name to convert
     * @param defaultValue default value
     * @return
     */
    public static int toIntValue(Map map, String name, int defaultValue) {
        int parsedVal = defaultValue;

        Object value = map.get(name);
        boolean error = true;
        // Only Number values are accepted; a String such as "5" is not parsed here and falls back
        // to the default. Run translateDouble on the key first when the map may hold strings.
        if (value != null && value instanceof Number) {
            parsedVal = ((Number) value).intValue();
            error = false;
        }

        // Zero passes, but a negative number is treated like a missing value: the default is
        // returned and written back. A Double above the int range clamps to 2147483647 under
        // intValue, so it passes. A Long of 3000000000 wraps to -1294967296 and falls back to the
        // default.
        if (parsedVal < 0) {
            // put negative values in Monitor settings also
            error = true;
        }

        if (error) {
            logger.error("Monitor service: Error parsing numeric property "
                    + name + ", using default " + defaultValue);
            parsedVal = defaultValue;
            // The default is stored back as a Double, the same Number form translateDouble leaves
            // in the map. Later reads then succeed without logging again. This needs a map that
            // accepts put.
            map.put(name, new Double(parsedVal));
        }

        return parsedVal;
    }
    
    /**
     * Convert property value specified in Map to a long value
     * 
     * @param map map containing data
     * @param name property name to convert
     * @param defaultValue default value
     * @return
     */
    public static long toLongValue(Map map, String name, long defaultValue) {
        long parsedVal = defaultValue;

        Object value = map.get(name);
        boolean error = true;
        if (value != null && value instanceof Number) {
            parsedVal = ((Number) value).longValue();
            error = false;
        }

        // Same rule as toIntValue: negatives and non-Number values fall back to the default, which
        // is written back as a Double.
        if (parsedVal < 0l) {
            // put negative values in Monitor settings also
            error = true;
        }

        if (error) {
            logger.error("Monitor service: Error parsing numeric property "
                    + name + ", using default " + defaultValue);
            parsedVal = defaultValue;
            map.put(name, new Double(parsedVal));
        }

        return parsedVal;
    }

    /**
     * Convert property value specified in Map to a double value, by the same rules as toLongValue.
     */
    public static double toDoubleValue(Map map, String name, double defaultValue) {
        Object value = map.get(name);
        if (value instanceof Number && ((Number) value).doubleValue() >= 0) {
            return ((Number) value).doubleValue();
        }
        logger.error("Monitor service: Error parsing numeric property "
                + name + ", using default " + defaultValue);
        map.put(name, new Double(defaultValue));
        return defaultValue;
    }

    /**
     * Convert property value specified in Map to a boolean value
     * 
     * @param map map containing data
     * @param name property name to convert
     * @param defaultValue default value
     * @return
     */
    public static boolean toBooleanValue(Map map, String name,
            boolean defaultValue) {
        boolean parsedVal = defaultValue;

        Object value = map.get(name);
        boolean error = true;
        // Only a Boolean is accepted. A string such as "yes" falls back to the default unless
        // translateBoolean has already converted the entry.
        if (value != null && value instanceof Boolean) {
            parsedVal = ((Boolean) value).booleanValue();
            error = false;
        }

        if (error) {
            logger.error("Monitor service: Error parsing boolean property "
                    + name + ", using default " + defaultValue);
            parsedVal = defaultValue;
            map.put(name, parsedVal);
        }

        return parsedVal;
    }

    /**
     * Convert property value specified in Map to a string value
     * 
     * @param map map containing data
     * @param name property name to convert
     * @param defaultValue default value
     * @return
     */
    public static String toStringValue(Map map, String name,
            String defaultValue) {
        String parsedVal = defaultValue;

        Object value = map.get(name);
        boolean error = true;
        if (value != null && value instanceof String) {
            parsedVal = (String) value;
            error = false;
        }

        if (error) {
            logger.error("Monitor service: Error parsing string property "
                    + name + ", using default " + defaultValue);
            parsedVal = defaultValue;
            // With a null default, the caller gets null back while the map receives "". A second
            // call then finds a String and returns "", not null.
            if (defaultValue == null) {
                map.put(name, "");
            } else {
                map.put(name, parsedVal);
            }
        }

        return parsedVal;
    }
    
    /**
     * Get a list of unique strings from a setting that is a list. For example,
     * if the setting is not a string and defaultValue is null then this method
     * returns an empty array.
     * @param map
     * @param name
     * @param defaultValue
     * @return
     */
    public static String[] toUniqueStrings(Map map, String name, String defaultValue) {
        String listValue = toStringValue(map, name, defaultValue);
        // Only a null default with a missing or non-String value gets here; the map already holds
        // "" by then.
        if (listValue == null) {
            return new String[0];
        }
        // Items are trimmed, blanks dropped and duplicates merged. HashSet order is not kept, so "
        // a, b ,a,," gives "a" and "b" in any order, and "" gives an empty array.
        String[] strList = listValue.split(COMMA);
        Set set = new HashSet();

        for (int i = 0; i < strList.length; i++) {
        	String strTempItem = strList[i].trim();
        	if(!"".equals(strTempItem)){
        	    set.add(strTempItem);
        	}
        }

        return (String[]) set.toArray(new String[set.size()]);
    }

    /**
     * Converts an array of strings to comma-separated string list
     * 
     * @param strs string array
     * @return String
     */
    public static String toStringList(String[] strs) {
        StringBuffer buff = new StringBuffer();
        for (int i = 0; i < strs.length; i++) {
            // Each element is trimmed and joined with COMMA, so {" a", "b "} becomes "a,b" and an
            // empty array gives "". A null element throws a NullPointerException.
            buff.append(strs[i].trim());
            if (i != strs.length - 1) {
                buff.append(COMMA);
            }
        }
        return buff.toString();
    }

    /**
     * The strings below are handled by converting them to their "logical"
     * boolean values
     * 
     */
    private static final String YES = "YES";

    private static final String NO = "NO";

    private static final String TRUE = "TRUE";

    private static final String FALSE = "FALSE";

    /**
     * Translates a value from the specified key within the specified map to a
     * Boolean instance. If it is not possible to translate the given key's
     * value to a Boolean, a MonitorConfigurationException will be thrown.
     * <p>
     * If the key is not in the Map, then this method return null. Also, if the
     * value at the specified key is null, this method will return null.
     * <p>
     * This method also accepts the Strings "YES" / "NO" / "TRUE" / "FALSE" case
     * insensitive as valid boolean values.
     * 
     * @param map
     *            a Map containing values indexed with String names (keys)
     * @param name
     *            the key to the value we want to translate
     * @return a Boolean instance of the value
     * @throws MonitorConfigurationException
     *             if we can't translate to a Boolean
     */
    public static Boolean translateBoolean(Map map, String name) {
        Object value = map.get(name);
        if (value == null) {
            // A missing key or null value returns null and leaves the map untouched, unlike the
            // toXxxValue methods, which write a default.
            return null;
        }
        
        Boolean ret = null;
        boolean error = true;
        if (value instanceof Boolean) {
            ret = (Boolean) value;
            error = false;
        } else if (value instanceof String) {
            String str = (String) value;
            // Only yes, no, true and false are accepted, in any case. Other strings and all
            // numbers, including 0 and 1, throw instead of returning a default.
            if (str.equalsIgnoreCase(YES) || str.equalsIgnoreCase(TRUE)) {
                ret = Boolean.TRUE;
                error = false;
            } else if (str.equalsIgnoreCase(NO) || str.equalsIgnoreCase(FALSE)) {
                ret = Boolean.FALSE;
                error = false;
            }
        }
        if (error) {
            String msg = "Unable to translate value [" + value
                    + "] to Boolean for key [" + name + "]";
            logger.error(msg);
            throw new MonitorConfigurationException(msg);
        }
        // The string form is replaced with a Boolean here. Without this, toBooleanValue would
        // reject "YES" and fall back to its default.
        map.put(name, ret);
        return ret;
    }

    /**
     * Translates a value from the specified key within the specified map to a
     * Double instance. If it is not possible to translate the given key's value
     * to a Double, a MonitorConfigurationException will be thrown.
     * <p>
     * If the key is not in the Map, then this method return null. Also, if the
     * value at the specified key is null, this method will return null.
     * 
     * @param map
     *            a Map containing values indexed with String names (keys)
     * @param name
     *            the key to the value we want to translate
     * @return a Double instance of the value
     * @throws MonitorConfigurationException
     *             if we can't translate to a Double
     */
    public static Double translateDouble(Map map, String name) {
        Object value = map.get(name);
        if (value == null) {
            return null;
        }

        Double ret = null;
        boolean error = true;
        // A numeric string like "1.5" becomes a Double. So do "NaN" and "Infinity", which the
        // Double constructor accepts. An empty or non-numeric string, or a value of any other type
        // such as a Boolean, throws.
        if (value instanceof Number) {
            ret = new Double(((Number) value).doubleValue());
            error = false;
        } else if (value instanceof String) {
            String str = (String) value;
            try {
                ret = new Double(str);
                error = false;
            } catch (NumberFormatException nfEx) {
                error = true;
            }
        }
        if (error) {
            String msg = "Unable to translate value [" + value
                    + "] to Double for key [" + name + "]";
            logger.error(msg);
            throw new MonitorConfigurationException(msg);
        }
        // The map entry is replaced with the Double, so a later toIntValue or toLongValue call on
        // the same key finds a Number and accepts it.
        map.put(name, ret);
        return ret;
    }

    /**
     * Exception class intended to denote a problem in configuration of the
     * monitor service.
     * 
     */
    public static class MonitorConfigurationException extends NeoException {
        /**
         * Holds the text built by translateBoolean and translateDouble, which name the rejected
         * value and key.
         */
        public String msg;

        public MonitorConfigurationException(String msg) {
            this.msg = msg;
        }
    }
    
}
