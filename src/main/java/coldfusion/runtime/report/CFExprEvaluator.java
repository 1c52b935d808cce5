package coldfusion.runtime.report;

import coldfusion.compiler.ExprClassLoader;
import coldfusion.filter.FusionContext;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.sql.QueryColumn;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRChild;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElementGroup;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpression;
import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JRSubreport;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JREvaluator;
import net.sf.jasperreports.engine.fill.JRFillField;
import net.sf.jasperreports.engine.fill.JRFillParameter;
import net.sf.jasperreports.engine.fill.JRFillVariable;

/**
 * Evaluates the expressions of a report as CFML while it fills. The expressions read the report
 * scopes: QUERY (the fields of the report query), PARAM (the report parameters), CALC (the
 * calculated fields, that is the report variables), REPORT (the report component) and CFR_PATH
 * (the directory of the report). Each scope answers through this evaluator, which knows the
 * current fill values and whether the current, old or estimated value is asked for. The Jasper
 * forms $F{name}, $P{name} and $V{name} are read as QUERY.name, PARAM.name and CALC.name.
 * <p>
 * The expression of a subreport may name another report file (.cfr, relative to the directory
 * of this report): that report is compiled with the query given to it for the subreport element
 * (cfreportparam query, by the element's key) and fills with scopes of its own. Its data source
 * expression may give a query; when it gives nothing, the query of the element is used.
 */
public class CFExprEvaluator extends JREvaluator {

    /** The element property naming the query a subreport element gets (see Report.checkBand). */
    public static final String SUBREPORT_QUERY_PROPERTY = "cf.subreport.query";
    /** The element property holding the style a subreport element gets. */
    public static final String SUBREPORT_STYLE_PROPERTY = "cf.subreport.style";

    public static final int EVALUATE_CURRENT = 0;
    public static final int EVALUATE_OLD = 1;
    public static final int EVALUATE_ESTIMATED = 2;

    private static final Pattern JASPER_REFERENCE = Pattern.compile("\\$([FPV])\\{([^}]*)\\}");

    // the Java form of the expressions JasperReports gives its own variables: new Integer(1)
    private static final Pattern JAVA_VALUE = Pattern.compile(
            "new\\s+(?:java\\.lang\\.|java\\.math\\.)?(?:Integer|Long|Short|Byte|Double|Float|BigDecimal|BigInteger|Boolean|String)\\s*\\((.*)\\)");

    // reports compiled for subreport elements: their component, directory and query
    private static final Map subreportInfo = Collections.synchronizedMap(new WeakHashMap());

    private final JasperReport report;
    private final NeoPageContext pageContext;
    private final FusionContext fusionContext;

    private Map parameters = new HashMap();
    private Map fields = new HashMap();
    private Map variables = new HashMap();

    private final Map expressions = new HashMap();
    private final Map subreportExpressions = new HashMap();
    private final Map subreportDataSources = new HashMap();

    private int evaluationType = EVALUATE_CURRENT;

    // the scopes of a subreport, pushed around each evaluation; null for the main report, whose
    // scopes Report.runReport pushed
    private LocalScope ownScope;

    public CFExprEvaluator(JasperReport report, NeoPageContext pageContext) {
        this.report = report;
        this.pageContext = pageContext;
        this.fusionContext = FusionContext.getCurrent();
    }

    protected void customizedInit(Map parametersMap, Map fieldsMap, Map variablesMap) throws JRException {
        parameters = upperCase(parametersMap);
        fields = upperCase(fieldsMap);
        variables = upperCase(variablesMap);

        List all = JRExpressionCollector.collectExpressions(report);
        for (int i = 0; i < all.size(); i++) {
            JRExpression e = (JRExpression) all.get(i);
            expressions.put(Integer.valueOf(e.getId()), e);
        }
        collectSubreports();
        setupScopes();
    }

    private static Map upperCase(Map m) {
        Map result = new java.util.LinkedHashMap();
        if (m != null) {
            for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                result.put(String.valueOf(e.getKey()).toUpperCase(), e.getValue());
            }
        }
        return result;
    }

    // ---- what the report scopes read

    /** 0 the current values, 1 the old (previous row) values, 2 the estimated values. */
    public int getEvaluationType() {
        return evaluationType;
    }

    /** The report variable (calculated field) of the name (upper case), or null. */
    public JRFillVariable getCalculatedField(String name) {
        return name == null ? null : (JRFillVariable) variables.get(name.toUpperCase());
    }

    public Iterator getAllCalculatedFieldNames() {
        return new ArrayList(variables.keySet()).iterator();
    }

    /** The field of the report query of the name (upper case), or null. */
    public JRFillField getQueryField(String name) {
        return name == null ? null : (JRFillField) fields.get(name.toUpperCase());
    }

    public Iterator getAllQueryFieldNames() {
        return new ArrayList(fields.keySet()).iterator();
    }

    /**
     * The value of the report parameter of the name; a value passed to the report without a
     * parameter declared for it is found too.
     */
    public Object getParam(String name) {
        if (name == null) {
            return null;
        }
        JRFillParameter p = (JRFillParameter) parameters.get(name.toUpperCase());
        if (p != null && p.getValue() != null) {
            return p.getValue();
        }
        JRFillParameter all = (JRFillParameter) parameters.get(JRParameter.REPORT_PARAMETERS_MAP);
        if (all != null && all.getValue() instanceof Map) {
            Map values = (Map) all.getValue();
            Object v = values.get(name);
            if (v == null) {
                for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    if (String.valueOf(e.getKey()).equalsIgnoreCase(name)) {
                        return e.getValue();
                    }
                }
            }
            return v;
        }
        return null;
    }

    public Iterator getAllParamNames() {
        List names = new ArrayList(parameters.keySet());
        JRFillParameter all = (JRFillParameter) parameters.get(JRParameter.REPORT_PARAMETERS_MAP);
        if (all != null && all.getValue() instanceof Map) {
            for (Iterator i = ((Map) all.getValue()).keySet().iterator(); i.hasNext();) {
                String n = String.valueOf(i.next()).toUpperCase();
                if (!names.contains(n)) {
                    names.add(n);
                }
            }
        }
        return names.iterator();
    }

    public JasperReport getReport() {
        return report;
    }

    // ---- evaluation

    protected Object evaluate(int id) throws Throwable {
        return evaluate(id, EVALUATE_CURRENT);
    }

    protected Object evaluateOld(int id) throws Throwable {
        return evaluate(id, EVALUATE_OLD);
    }

    protected Object evaluateEstimated(int id) throws Throwable {
        return evaluate(id, EVALUATE_ESTIMATED);
    }

    private Object evaluate(int id, int type) throws Throwable {
        Integer key = Integer.valueOf(id);
        JRExpression expression = (JRExpression) expressions.get(key);
        if (expression == null) {
            return null;
        }
        int previousType = evaluationType;
        evaluationType = type;
        // subreports fill on threads of their own, which have no request of their own
        FusionContext previous = null;
        boolean swapped = false;
        if (FusionContext.getCurrent() == null && fusionContext != null) {
            previous = FusionContext.setCurrent(fusionContext);
            swapped = true;
        }
        boolean pushed = false;
        try {
            if (ownScope != null) {
                pageContext.pushNewFunctionLocalScope(ownScope);
                pushed = true;
            } else {
                attachScopes(pageContext.getActiveFunctionLocalScope());
            }
            Object value = evaluateText(expression.getText());
            JRSubreport subreport = (JRSubreport) subreportExpressions.get(key);
            if (subreport != null && value instanceof String && ((String) value).trim().toLowerCase().endsWith(".cfr")) {
                return compileSubreport(((String) value).trim(), subreport);
            }
            subreport = (JRSubreport) subreportDataSources.get(key);
            if (subreport != null && (value == null || "".equals(value))) {
                value = subreportQuery(subreport);
            }
            return convert(value, expression.getValueClass());
        } finally {
            if (pushed) {
                pageContext.popFunctionLocalScope();
            }
            if (swapped) {
                FusionContext.setCurrent(previous);
            }
            evaluationType = previousType;
        }
    }

    private Object evaluateText(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        String expr = text.trim();
        Matcher java = JAVA_VALUE.matcher(expr);
        if (java.matches()) {
            // the value is converted to the expression's class afterwards
            expr = java.group(1).trim();
        }
        if (expr.indexOf('$') >= 0) {
            Matcher m = JASPER_REFERENCE.matcher(expr);
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String scope = m.group(1).equals("F") ? QueryScope.SCOPE_NAME
                        : m.group(1).equals("P") ? ParamScope.SCOPE_NAME : CalcScope.SCOPE_NAME;
                m.appendReplacement(sb, Matcher.quoteReplacement(scope + "[\"" + m.group(2).trim() + "\"]"));
            }
            m.appendTail(sb);
            expr = sb.toString();
        }
        Object page = pageContext.getPage();
        if (!(page instanceof CFPage)) {
            throw new ReportExpressionException(text, "no CFML page is running the report");
        }
        Object value = ExprClassLoader.evaluate(expr, (CFPage) page);
        if (value instanceof QueryColumn) {
            value = ((QueryColumn) value).getValue();
        }
        return value;
    }

    /**
     * The value as the class the report expects: strings, numbers, booleans and dates are cast
     * the CFML way, a query becomes a data source; anything else is left as it is.
     */
    static Object convert(Object value, Class type) {
        if (value == null || type == null || type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return Cast._String(value);
        }
        if (Number.class.isAssignableFrom(type)) {
            if (type == BigDecimal.class) {
                return new BigDecimal(Cast._String(Cast._Object(Cast._double(value))));
            }
            double d = Cast._double(value);
            if (type == Integer.class) {
                return Integer.valueOf((int) d);
            }
            if (type == Long.class) {
                return Long.valueOf((long) d);
            }
            if (type == Short.class) {
                return Short.valueOf((short) d);
            }
            if (type == Byte.class) {
                return Byte.valueOf((byte) d);
            }
            if (type == Float.class) {
                return Float.valueOf((float) d);
            }
            if (type == BigInteger.class) {
                return BigInteger.valueOf((long) d);
            }
            return Double.valueOf(d);
        }
        if (type == Boolean.class) {
            return Boolean.valueOf(Cast._boolean(value));
        }
        if (Date.class.isAssignableFrom(type)) {
            Date d = Cast._Date(value);
            if (type == java.sql.Timestamp.class) {
                return new java.sql.Timestamp(d.getTime());
            }
            if (type == java.sql.Date.class) {
                return new java.sql.Date(d.getTime());
            }
            if (type == java.sql.Time.class) {
                return new java.sql.Time(d.getTime());
            }
            return d;
        }
        if (JRDataSource.class.isAssignableFrom(type) && value instanceof ResultSet) {
            return new CFQueryDataSource((ResultSet) value);
        }
        return value;
    }

    // ---- scopes

    /**
     * The main report uses the scopes Report.runReport pushed. A report filled as a subreport of
     * another gets scopes of its own, over its own query.
     */
    private void setupScopes() {
        LocalScope active = pageContext.getActiveFunctionLocalScope();
        Object q = active == null ? null : active.get(QueryScope.SCOPE_NAME);
        if (q instanceof ReportScope && !subreportInfo.containsKey(report)) {
            ReportScope rs = (ReportScope) q;
            synchronized (rs) {
                if (rs.owner == null) {
                    rs.owner = report;
                }
            }
            ownScope = null;
            attachScopes(active);
            return;
        }
        Object[] info = (Object[]) subreportInfo.get(report);
        ResultSet query = null;
        JRFillParameter ds = (JRFillParameter) parameters.get(JRParameter.REPORT_DATA_SOURCE);
        if (ds != null && ds.getValue() instanceof CFQueryDataSource) {
            query = ((CFQueryDataSource) ds.getValue()).getResultSet();
        } else if (info != null) {
            query = (ResultSet) info[2];
        }
        LocalScope scope = new LocalScope();
        ParamScope param = new ParamScope();
        Object parent = active == null ? null : active.get(ParamScope.SCOPE_NAME);
        if (parent instanceof ParamScope && ((ParamScope) parent).getCalculator() != null) {
            Object chartQueries = ((ParamScope) parent).resolveName(ParamScope.CHARTQUERIES_KEY);
            if (chartQueries instanceof Map) {
                param.setChartQueries((Map) chartQueries);
            }
        }
        scope.bindInternal(ParamScope.SCOPE_NAME, param);
        scope.bindInternal(CalcScope.SCOPE_NAME, new CalcScope());
        QueryScope qs = new QueryScope(query);
        scope.bindInternal(QueryScope.SCOPE_NAME, qs);
        if (info != null && info[0] != null) {
            scope.bindInternal("REPORT", info[0]);
        }
        if (info != null && info[1] != null) {
            scope.bindInternal("CFR_PATH", info[1]);
        }
        attachScopes(scope);
        param.owner = report;
        qs.owner = report;
        ownScope = scope;
    }

    private void attachScopes(LocalScope scope) {
        if (scope == null) {
            return;
        }
        String[] names = { ParamScope.SCOPE_NAME, CalcScope.SCOPE_NAME, QueryScope.SCOPE_NAME };
        for (int i = 0; i < names.length; i++) {
            Object s = scope.get(names[i]);
            if (s instanceof ReportScope) {
                ((ReportScope) s).setCalculator(this);
            }
        }
    }

    // ---- subreports

    private void collectSubreports() {
        List bands = new ArrayList();
        bands.add(report.getBackground());
        bands.add(report.getTitle());
        bands.add(report.getPageHeader());
        bands.add(report.getColumnHeader());
        bands.add(report.getDetail());
        bands.add(report.getColumnFooter());
        bands.add(report.getPageFooter());
        bands.add(report.getLastPageFooter());
        bands.add(report.getSummary());
        JRGroup[] groups = report.getGroups();
        for (int i = 0; groups != null && i < groups.length; i++) {
            bands.add(groups[i].getGroupHeader());
            bands.add(groups[i].getGroupFooter());
        }
        for (int i = 0; i < bands.size(); i++) {
            JRBand band = (JRBand) bands.get(i);
            if (band != null) {
                collectSubreports(band.getChildren());
            }
        }
    }

    private void collectSubreports(List children) {
        if (children == null) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            JRChild child = (JRChild) children.get(i);
            if (child instanceof JRSubreport) {
                JRSubreport sr = (JRSubreport) child;
                if (sr.getExpression() != null) {
                    subreportExpressions.put(Integer.valueOf(sr.getExpression().getId()), sr);
                }
                if (sr.getDataSourceExpression() != null) {
                    subreportDataSources.put(Integer.valueOf(sr.getDataSourceExpression().getId()), sr);
                }
            }
            if (child instanceof JRElementGroup) {
                collectSubreports(((JRElementGroup) child).getChildren());
            }
        }
    }

    /** The query given for the subreport element (by its query property, else its key). */
    private ResultSet subreportQuery(JRSubreport sr) {
        String name = sr.hasProperties() ? sr.getPropertiesMap().getProperty(SUBREPORT_QUERY_PROPERTY) : null;
        if (name == null) {
            name = sr.getKey();
        }
        if (name == null) {
            return null;
        }
        LocalScope active = pageContext.getActiveFunctionLocalScope();
        Object param = active == null ? null : active.get(ParamScope.SCOPE_NAME);
        if (!(param instanceof ParamScope) || ((ParamScope) param).getCalculator() == null) {
            return null;
        }
        Object queries = ((ParamScope) param).resolveName(ParamScope.CHARTQUERIES_KEY);
        if (!(queries instanceof Map)) {
            return null;
        }
        for (Iterator i = ((Map) queries).entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            if (String.valueOf(e.getKey()).equalsIgnoreCase(name) && e.getValue() instanceof ResultSet) {
                return (ResultSet) e.getValue();
            }
        }
        return null;
    }

    private JasperReport compileSubreport(String path, JRSubreport sr) {
        File file = new File(path);
        if (!file.isAbsolute()) {
            LocalScope active = pageContext.getActiveFunctionLocalScope();
            Object dir = active == null ? null : active.get("CFR_PATH");
            if (dir != null) {
                file = new File(dir.toString(), path);
            }
        }
        String style = sr.hasProperties() ? sr.getPropertiesMap().getProperty(SUBREPORT_STYLE_PROPERTY) : null;
        Report sub = new Report(file.getPath(), pageContext, style);
        ResultSet query = subreportQuery(sr);
        JasperReport compiled = sub.compileReport(query);
        TemplateProxy cfc = sub.getReportCFC();
        subreportInfo.put(compiled, new Object[] { cfc, file.getAbsoluteFile().getParent(), query });
        return compiled;
    }

    /**
     * A report expression could not be evaluated.
     */
    public static class ReportExpressionException extends NeoException {
        public String expression;
        public String reason;

        public ReportExpressionException(String expression, String reason) {
            this.expression = expression;
            this.reason = reason;
        }
    }

    /**
     * A data source over a query that still knows the query, so a subreport's scopes can read it.
     */
    public static class CFQueryDataSource extends JRResultSetDataSource {
        private final ResultSet resultSet;

        public CFQueryDataSource(ResultSet resultSet) {
            super(resultSet);
            this.resultSet = resultSet;
        }

        public ResultSet getResultSet() {
            return resultSet;
        }
    }
}
