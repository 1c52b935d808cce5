package coldfusion.runtime.report;

import coldfusion.util.IteratorEnumeration;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;

/**
 * This class ParamScope extends ReportScope and is to be used to resolve Parameters
 *
 */
public class ParamScope extends ReportScope
{

    public static final String SCOPE_NAME = "PARAM";
    private Map chartQueries = null;

    public static final String CHARTQUERIES_KEY = "__chartquery__";

    /**
     * Resolves a parameter, or the chart queries for the chart query key
     * @param name String
     * @return Object
     */
    protected Object resolveName(String name)
    {
      // The chart key is checked first, without regard to case, and only once chart queries are
      // set. It hides any parameter with the same name.
      if( chartQueries != null && CHARTQUERIES_KEY.equalsIgnoreCase(name) )
      {
        return chartQueries;
      }
      return calc.getParam(name.toUpperCase());
    }

    /**
     * Tells whether a parameter of this name exists
     * @param name String
     * @return boolean
     */
    protected boolean containsName(String name)
    {
        // The chart query key is not reported here, even when resolveName answers it.
        return calc.getParam(name.toUpperCase()) != null;
    }

    /**
     * This gets all the parameter names
     * @return Enumeration
     */
    protected Enumeration getNames()
    {
        if(calc == null)
            return null;

        Iterator it = calc.getAllParamNames();
        return new IteratorEnumeration(it);
    }
    public void setChartQueries( Map chartQueries )
    {
      this.chartQueries = chartQueries;
    }
}
