package coldfusion.monitor.datastore;

import java.util.HashMap;
import java.util.Map;

/**
 * The body of a search-template request: the id of a stored template and its parameters.
 */
public class QueryTemplateBean
{
    private String id;
    private Map<String, Object> params = new HashMap<String, Object>();

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public Map<String, Object> getParams()
    {
        return params;
    }

    public void setParams(Map<String, Object> params)
    {
        this.params = params;
    }
}
