/*
 * Builds search-template request JSON. Values are paired with parameter names by list position
 * into a map, the map and a template id are stored in a QueryTemplateBean, and the bean is
 * serialized through JSONConverter.INSTANCE. _makeQuery instead passes a finished query straight
 * to Client.get().
 */
package coldfusion.monitor.datastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QueryBuilder {

    private List<String> searchQueryTemplateNames = new ArrayList<>();

    /**
     * Values are typed as String here, while _getQuery takes them as Object.
     */
    public static String getQuery(String templateId, List<String> parameters, List<String> parameterValues) {
        QueryTemplateBean retrievalTemplate = new QueryTemplateBean();
        retrievalTemplate.setId(templateId);
        Map<String, Object> params = new HashMap<>();
        // The values list must be at least as long as the names list: extra values are ignored,
        // and too few throws IndexOutOfBoundsException. If a name repeats, its last value wins.
        for (int i =0 ; i<parameters.size(); i++) {
            params.put(parameters.get(i), parameterValues.get(i));
        }
        retrievalTemplate.setParams(params);
        return JSONConverter.INSTANCE.toJson(retrievalTemplate);
    }

    public static String _getQuery(String templateId, List<String> parameters, List<Object> parameterValues) {
        QueryTemplateBean retrievalTemplate = new QueryTemplateBean();
        retrievalTemplate.setId(templateId);
        Map<String, Object> params = new HashMap<>();
        for (int i =0 ; i<parameters.size(); i++) {
            params.put(parameters.get(i), parameterValues.get(i));
        }
        retrievalTemplate.setParams(params);
        return JSONConverter.INSTANCE.toJson(retrievalTemplate);
    }

    public static String _makeQuery(String index, String type, String query, String filterPath) {
        // Returns whatever the client's query returns, which is null for an implementation that
        // keeps the interface default.
        return Client.get().query(index, type, query, filterPath);
    }



}
