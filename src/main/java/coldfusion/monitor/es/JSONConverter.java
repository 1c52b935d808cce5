package coldfusion.monitor.es;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.GenericSettings;
import coldfusion.monitor.MonitorSettings;
import coldfusion.monitor.alert.AlertConfig;
import coldfusion.monitor.discovery.ESDetails;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON of the performance monitoring data store. Objects are written and read by field, with
 * snake_case names (templatePath is "template_path"); maps, such as Structs, keep their keys.
 * Documents read back from the store may come wrapped in their "_source".
 */
public enum JSONConverter
{
    INSTANCE;

    private static final Logger logger = CFLogs.MONITOR_LOG;

    private static final ObjectMapper mapper = createMapper();

    /**
     * For documents sent by the monitoring server: property names matched whatever their case
     * and underscores.
     */
    private static final ObjectMapper lenientMapper = createLenientMapper();

    private static ObjectMapper createMapper()
    {
        ObjectMapper m = new ObjectMapper();
        m.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE);
        m.setVisibility(PropertyAccessor.ALL, Visibility.NONE);
        m.setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        m.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        m.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        SimpleModule text = new SimpleModule("monitor-text");
        text.addSerializer(StringBuffer.class, ToStringSerializer.instance);
        text.addSerializer(StringBuilder.class, ToStringSerializer.instance);
        text.addSerializer(Class.class, ToStringSerializer.instance);
        m.registerModule(text);
        return m;
    }

    private static ObjectMapper createLenientMapper()
    {
        ObjectMapper m = new ObjectMapper();
        m.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        m.configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_PROPERTIES, true);
        return m;
    }

    /**
     * The JSON text of any object; "null" for null. An object that cannot be written is logged
     * and gives "{}".
     */
    public static String toJson(Object o)
    {
        try
        {
            return mapper.writeValueAsString(o);
        }
        catch (Exception e)
        {
            logger.error("Unable to convert " + (o == null ? null : o.getClass().getName()) + " to JSON", e);
            return "{}";
        }
    }

    /**
     * The parsed tree, or null for empty or invalid text.
     */
    public JsonNode toJsonNode(String json)
    {
        if (json == null || json.trim().length() == 0)
        {
            return null;
        }
        try
        {
            return mapper.readTree(json);
        }
        catch (Exception e)
        {
            logger.error("Invalid JSON from the data store: " + e.getMessage());
            return null;
        }
    }

    /**
     * The elements of the array at field of node (or of node itself when field is null), each
     * converted to type. A single object gives a list of one.
     */
    public static <T> List<T> getAllNodes(JsonNode node, String field, Class<T> type)
    {
        List<T> result = new ArrayList<T>();
        if (node != null && field != null)
        {
            node = node.get(field);
        }
        if (node == null || node.isNull() || node.isMissingNode())
        {
            return result;
        }
        if (node.isArray())
        {
            for (Iterator<JsonNode> it = node.elements(); it.hasNext();)
            {
                T value = convert(it.next(), type);
                if (value != null)
                {
                    result.add(value);
                }
            }
        }
        else
        {
            T value = convert(node, type);
            if (value != null)
            {
                result.add(value);
            }
        }
        return result;
    }

    private static <T> T convert(JsonNode node, Class<T> type)
    {
        if (type == String.class)
        {
            return type.cast(node.isValueNode() ? node.asText() : node.toString());
        }
        try
        {
            JsonNode source = node;
            if (node.isObject())
            {
                source = normalizeKeys((ObjectNode) node, type == ESDetails.class ? ES_DETAILS_ALIASES : null);
            }
            return lenientMapper.treeToValue(source, type);
        }
        catch (Exception e)
        {
            logger.error("Unable to read " + type.getName() + " from " + node, e);
            return null;
        }
    }

    private static final Map<String, String> ES_DETAILS_ALIASES = new HashMap<String, String>();

    static
    {
        ES_DETAILS_ALIASES.put("host", "elasticsearchhost");
        ES_DETAILS_ALIASES.put("eshost", "elasticsearchhost");
        ES_DETAILS_ALIASES.put("port", "elsaticsearchport");
        ES_DETAILS_ALIASES.put("esport", "elsaticsearchport");
        ES_DETAILS_ALIASES.put("elasticsearchport", "elsaticsearchport");
        ES_DETAILS_ALIASES.put("dashboardurl", "pmtdashboardurl");
    }

    /**
     * Drops the underscores of the keys (so snake_case and camelCase names both match a bean
     * property) and applies the aliases.
     */
    private static ObjectNode normalizeKeys(ObjectNode node, Map<String, String> aliases)
    {
        ObjectNode copy = lenientMapper.createObjectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext();)
        {
            Map.Entry<String, JsonNode> e = it.next();
            String key = e.getKey().replace("_", "").toLowerCase();
            if (aliases != null && aliases.containsKey(key))
            {
                key = aliases.get(key);
            }
            copy.set(key, e.getValue());
        }
        return copy;
    }

    /**
     * The document of a GET response, or the response itself when it is not wrapped.
     */
    private JsonNode source(String json)
    {
        JsonNode node = toJsonNode(json);
        if (node == null)
        {
            return null;
        }
        if (node.has("_source"))
        {
            return node.get("_source");
        }
        if (node.has("found") && !node.get("found").asBoolean())
        {
            return null;
        }
        return node;
    }

    /**
     * The _source of the first hit of a search response.
     */
    private JsonNode firstHit(String json)
    {
        JsonNode node = toJsonNode(json);
        if (node == null)
        {
            return null;
        }
        JsonNode hits = node.path("hits").path("hits");
        if (hits.isArray() && hits.size() > 0)
        {
            return hits.get(0).get("_source");
        }
        return null;
    }

    private static <T> T read(JsonNode node, Class<T> type)
    {
        if (node == null || node.isNull() || node.isMissingNode())
        {
            return null;
        }
        try
        {
            return mapper.treeToValue(node, type);
        }
        catch (Exception e)
        {
            logger.error("Unable to read " + type.getName() + " from the data store: " + e.getMessage());
            return null;
        }
    }

    /**
     * The alerts of a settings document: an array, an object holding one array, or one alert.
     */
    public List<AlertConfig> toAlertSettings(String json)
    {
        List<AlertConfig> result = new ArrayList<AlertConfig>();
        JsonNode node = source(json);
        if (node == null)
        {
            return result;
        }
        JsonNode list = null;
        if (node.isArray())
        {
            list = node;
        }
        else if (node.isObject())
        {
            for (Iterator<JsonNode> it = node.elements(); it.hasNext() && list == null && !node.has("name");)
            {
                JsonNode value = it.next();
                if (value.isArray())
                {
                    list = value;
                }
            }
            if (list == null && node.has("name"))
            {
                AlertConfig single = read(node, AlertConfig.class);
                if (single != null)
                {
                    result.add(single);
                }
                return result;
            }
        }
        if (list != null)
        {
            for (Iterator<JsonNode> it = list.elements(); it.hasNext();)
            {
                AlertConfig config = read(it.next(), AlertConfig.class);
                if (config != null && config.getName() != null)
                {
                    result.add(config);
                }
            }
        }
        return result;
    }

    /**
     * The monitor settings of a document; the defaults when there is none.
     */
    public MonitorSettings toMonitorSettings(String json)
    {
        MonitorSettings settings = read(source(json), MonitorSettings.class);
        return settings == null ? new MonitorSettings() : settings;
    }

    /**
     * The generic settings of a document; the defaults when there is none.
     */
    public GenericSettings toGenericObject(String json)
    {
        GenericSettings settings = read(source(json), GenericSettings.class);
        return settings == null ? new GenericSettings() : settings;
    }

    /**
     * The cluster found by a cluster search, or null.
     */
    public Cluster toClusterObject(String json)
    {
        return read(firstHit(json), Cluster.class);
    }

    /**
     * The group found by a group search, or null.
     */
    public Group toGroupObject(String json)
    {
        return read(firstHit(json), Group.class);
    }

    /**
     * A search for the configuration documents whose instances hold the given instance id.
     */
    public String getClusterQuery(String instanceId)
    {
        ObjectNode root = mapper.createObjectNode();
        ObjectNode nested = root.putObject(ESConstants.QUERY).putObject(ESConstants.NESTED);
        nested.put(ESConstants.PATH, ESConstants.INSTANCES);
        nested.putObject(ESConstants.QUERY).putObject(ESConstants.MATCH).put(ESConstants.INSTANCE_KEY, instanceId);
        return root.toString();
    }
}
