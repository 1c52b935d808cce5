package coldfusion.eventgateway;

import coldfusion.runtime.Struct;
import coldfusion.util.FastHashtable;

import java.util.Map;

/**
 * A message to or from an event gateway. It is itself the struct the listener component
 * receives, with the keys GatewayID, Data, OriginatorID, GatewayType, CfcPath, CfcMethod and
 * CfcTimeout; the accessors read and write those keys.
 */
public class CFEvent extends FastHashtable
{
    private static final long serialVersionUID = 1L;

    public static final String GATEWAY_ID = "GatewayID";
    public static final String DATA = "Data";
    public static final String ORIGINATOR_ID = "OriginatorID";
    public static final String GATEWAY_TYPE = "GatewayType";
    public static final String CFC_PATH = "CfcPath";
    public static final String CFC_METHOD = "CfcMethod";
    public static final String CFC_TIMEOUT = "CfcTimeout";

    public CFEvent(String gatewayID)
    {
        setGatewayID(gatewayID);
        setData(new Struct());
    }

    /**
     * A copy with the same keys; the data map is shared.
     */
    CFEvent(CFEvent other)
    {
        super();
        putAll(other);
    }

    public String getGatewayID()
    {
        return string(GATEWAY_ID);
    }

    public void setGatewayID(String id)
    {
        set(GATEWAY_ID, id);
    }

    /**
     * The message body; never null.
     */
    public Map getData()
    {
        Object data = get(DATA);
        if (data instanceof Map) {
            return (Map) data;
        }
        Map m = new Struct();
        put(DATA, m);
        return m;
    }

    /**
     * Plain maps are copied into a struct so that pages read their keys without regard to case;
     * structs and other case-blind tables are kept as given.
     */
    public void setData(Map data)
    {
        if (data == null || data instanceof FastHashtable) {
            set(DATA, data);
        } else {
            Struct s = new Struct();
            s.putAll(data);
            put(DATA, s);
        }
    }

    public String getOriginatorID()
    {
        return string(ORIGINATOR_ID);
    }

    public void setOriginatorID(String id)
    {
        set(ORIGINATOR_ID, id);
    }

    public String getGatewayType()
    {
        return string(GATEWAY_TYPE);
    }

    public void setGatewayType(String type)
    {
        set(GATEWAY_TYPE, type);
    }

    public String getCfcPath()
    {
        return string(CFC_PATH);
    }

    public void setCfcPath(String path)
    {
        set(CFC_PATH, path);
    }

    public String getCfcMethod()
    {
        return string(CFC_METHOD);
    }

    public void setCfcMethod(String method)
    {
        set(CFC_METHOD, method);
    }

    /**
     * Seconds the listener method may run, or null for the server's request timeout.
     */
    public Integer getCfcTimeOut()
    {
        Object o = get(CFC_TIMEOUT);
        if (o == null) {
            return null;
        }
        if (o instanceof Integer) {
            return (Integer) o;
        }
        if (o instanceof Number) {
            return Integer.valueOf(((Number) o).intValue());
        }
        try {
            return Integer.valueOf(o.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public void setCfcTimeOut(Integer seconds)
    {
        set(CFC_TIMEOUT, seconds);
    }

    private String string(String key)
    {
        Object o = get(key);
        return o == null ? null : o.toString();
    }

    private void set(String key, Object value)
    {
        if (value == null) {
            remove(key);
        } else {
            put(key, value);
        }
    }
}
