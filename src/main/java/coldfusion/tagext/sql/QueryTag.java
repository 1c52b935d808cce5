package coldfusion.tagext.sql;

import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.server.DataSourceService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CachedQuery;
import coldfusion.sql.DataSourcePermission;
import coldfusion.sql.DataSourceServiceImpl;
import coldfusion.sql.DataSrcImpl;
import coldfusion.sql.Parameter;
import coldfusion.sql.QueryTable;
import coldfusion.sql.SqlImpl;
import coldfusion.sql.Table;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.MissingAttributeException;

import java.security.Permission;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * cfquery: runs the SQL of its body against a data source. Each cfqueryparam in the body stands
 * in the SQL as a "?" and its value is bound as a parameter. A result set becomes the query
 * variable named by name; result names a structure with what is known about the run (SQL,
 * RECORDCOUNT, CACHED, EXECUTIONTIME, COLUMNLIST, SQLPARAMETERS, GENERATEDKEY). cachedwithin (a
 * time span) and cachedafter (a date) answer from the query cache when they can.
 * <p>
 * Inside cftransaction the query runs on the transaction's connection.
 */
public class QueryTag extends GenericTag implements BodyTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfquery");

    protected Permission getPermission() {
        return tp;
    }

    private static final String debugDisplayName = "CFQUERY";

    protected String name;
    protected Object datasource;
    protected String username;
    protected String password;
    protected String dbname;
    protected int maxrows = -1;
    protected int timeout;
    protected int blockfactor;
    protected double cachedwithin = -1;
    protected Date cachedafter;
    protected String result;
    protected String sql;

    /** The statement of this tag, made at the start of the tag. */
    protected SqlImpl impl;
    /** The data source proxy of this tag. */
    protected DataSrcImpl dimpl;

    private boolean tagStarted;
    private QueryStat monitorStat;

    // ---- attributes ----

    public void setName(String name) {
        if (name == null || name.trim().length() == 0) {
            throw new InvalidAttributeValueException(this, "name");
        }
        this.name = name.trim();
    }

    public void setDatasource(String datasource) {
        if (datasource == null || datasource.trim().length() == 0) {
            throw new InvalidAttributeValueException(this, "datasource");
        }
        this.datasource = datasource.trim();
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /** The database (catalog) to work in, for databases that need it named. */
    public void setDbname(String dbname) {
        this.dbname = dbname;
    }

    /** At most this many rows are read; -1 for all. */
    public void setMaxrows(int maxrows) {
        if (maxrows < -1) {
            throw new InvalidAttributeValueException(this, "maxrows");
        }
        this.maxrows = maxrows;
    }

    /** Seconds the statement may run. */
    public void setTimeout(int timeout) {
        if (timeout < 0) {
            throw new InvalidAttributeValueException(this, "timeout");
        }
        this.timeout = timeout;
    }

    /** Rows fetched at a time. */
    public void setBlockfactor(int blockfactor) {
        if (blockfactor < 1 || blockfactor > 100) {
            throw new InvalidAttributeValueException(this, "blockfactor");
        }
        this.blockfactor = blockfactor;
    }

    /** A time span (in days, as CreateTimeSpan gives it): a cached result this young is used. */
    public void setCachedwithin(double days) {
        if (days < 0) {
            throw new InvalidAttributeValueException(this, "cachedwithin");
        }
        this.cachedwithin = days;
    }

    /** A date: a cached result read after it is used. */
    public void setCachedafter(Object date) {
        Date d = date instanceof Date ? (Date) date : Cast._Date(date);
        if (d == null) {
            throw new InvalidAttributeValueException(this, "cachedafter");
        }
        this.cachedafter = d;
    }

    public void setResult(String result) {
        if (result == null || result.trim().length() == 0) {
            throw new InvalidAttributeValueException(this, "result");
        }
        this.result = result.trim();
    }

    protected String getDebugDisplayName() {
        return debugDisplayName;
    }

    // ---- the tag ----

    /** Tags sharing this start (cfdbinfo) may announce it before calling doStartTag. */
    protected void onTagStart() {
        if (!tagStarted) {
            tagStarted = true;
            super.onTagStart();
        }
    }

    public int doStartTag() throws JspException {
        onTagStart();
        prepare();
        return BodyTag.EVAL_BODY_BUFFERED;
    }

    /**
     * Makes the data source proxy and the statement of this tag, after the sandbox check of the
     * data source. Inside cftransaction the transaction takes the data source on (or refuses
     * another one).
     */
    protected void prepare() {
        if (datasource == null) {
            throw new MissingAttributeException("datasource");
        }
        check(new DataSourcePermission(datasource.toString()));
        dimpl = DataSrcImpl.getSqlProxy();
        dimpl.setDatasrc(datasource);
        try {
            dimpl.validate();
        } catch (SQLException ex) {
            throw new DataSourceException(datasource, ex);
        }
        impl = new SqlImpl(dimpl, username, password);
        impl.setDbName(dbname);
        impl.setMaxRows(maxrows);
        impl.setTimeout(timeout);
        impl.setFetchSize(blockfactor);

        TransactionTag txn = TransactionTag.getCurrent();
        if (txn != null) {
            try {
                txn.verifyDataSrc(datasource, username, password);
            } catch (SQLException ex) {
                throw new DatabaseQueryException(ex, impl, datasource);
            }
        }
    }

    public void doInitBody() throws JspException {
        sql = null;
    }

    public int doAfterBody() throws JspException {
        if (bodyContent != null) {
            sql = bodyContent.getString();
            bodyContent.clearBody();
        }
        return Tag.SKIP_BODY;
    }

    /** Adds the next cfqueryparam value. */
    public void addParam(Parameter p) {
        impl.addParameter(p);
    }

    public int doEndTag() throws JspException {
        try {
            String text = sql == null ? "" : sql.trim();
            impl.setSql(text);
            if (text.length() == 0) {
                throw new DatabaseQueryException(new SQLException("The query has no SQL statement.", "42000"), impl, datasource);
            }
            runQuery();
        } catch (RequestTimedOutException ex) {
            throw setRequestTimedOutTagName(ex);
        } catch (SQLException ex) {
            throw new DatabaseQueryException(ex, impl, datasource);
        }
        onTagEnd();
        return Tag.EVAL_PAGE;
    }

    private void runQuery() throws SQLException {
        DataSourceService service = ServiceFactory.getDataSourceService();
        DataSourceServiceImpl cacheService = service instanceof DataSourceServiceImpl ? (DataSourceServiceImpl) service : null;
        long notBefore = cacheNotBefore();
        String key = null;
        if (cacheService != null && notBefore != Long.MIN_VALUE) {
            key = cacheKey();
            CachedQuery cq = cacheService.getCachedQuery(key, notBefore);
            if (cq != null) {
                QueryTable t = cq.getResult().getShallowCopy();
                setQueryResult(t);
                setResultStruct(t, true, 0L);
                return;
            }
        }

        Table t = executeStatement();
        if (t != null) {
            setQueryResult(t);
        }
        setResultStruct(t, false, impl.getExecutionTime());

        if (key != null && t != null) {
            QueryStat stat = new QueryStat(name != null ? name : getDebugDisplayName(), templatePath(), null, lineNo, true,
                    datasource.toString(), 1L);
            stat.setSql(impl.getSql());
            stat.setExecutionTime(impl.getExecutionTime());
            // the cache keeps its own cursor, before the page moves the result's
            cacheService.addCachedQuery(new CachedQuery(key, t.getShallowCopy(), stat, impl.getSql(), datasource.toString()));
        }
    }

    /**
     * Runs the tag's statement, reported to the query monitor while monitoring is on. Returns
     * its result set, or null.
     */
    protected Table executeStatement() throws SQLException {
        monitorStart();
        boolean failed = true;
        try {
            Table t = impl.execute();
            failed = false;
            return t;
        } finally {
            monitorEnd(failed);
        }
    }

    /** The oldest a cached result may be, in milliseconds; Long.MIN_VALUE when not caching. */
    private long cacheNotBefore() {
        long notBefore = Long.MIN_VALUE;
        if (cachedwithin > 0) {
            notBefore = System.currentTimeMillis() - (long) (cachedwithin * 24L * 60L * 60L * 1000L);
        }
        if (cachedafter != null) {
            notBefore = Math.max(notBefore, cachedafter.getTime());
        }
        return notBefore;
    }

    private String cacheKey() {
        StringBuffer sb = new StringBuffer();
        sb.append(datasource.toString().toLowerCase()).append('\u0000');
        sb.append(username == null ? "" : username).append('\u0000');
        sb.append(password == null ? "" : password).append('\u0000');
        sb.append(dbname == null ? "" : dbname).append('\u0000');
        sb.append(maxrows).append('\u0000');
        sb.append(impl.getSql());
        List params = impl.getParameters();
        for (int i = 0; i < params.size(); i++) {
            Parameter p = (Parameter) params.get(i);
            sb.append('\u0000').append(p.getSqlType()).append(':').append(p.isNull() ? "\u0001" : String.valueOf(p.getValue()));
        }
        return sb.toString();
    }

    private String templatePath() {
        return fContext != null && fContext.getPagePath() != null ? fContext.getPagePath() : "";
    }

    private void monitorStart() {
        monitorStat = null;
        if (!RequestMonitorEventProcessor.isMonitoringEnabled()) {
            return;
        }
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        if (rmd == null) {
            return;
        }
        try {
            monitorStat = ServiceFactory.getMonitoringService().getQueryMonitor().onQueryStart(templatePath(), null, lineNo,
                    name != null ? name : getDebugDisplayName(), false, datasource.toString(), impl.getSql(), rmd);
        } catch (RuntimeException ex) {
            // monitoring never stops a query
        }
    }

    private void monitorEnd(boolean failed) {
        if (monitorStat == null) {
            return;
        }
        RequestMonitorData rmd = RequestMonitorData.getCurrent();
        try {
            if (rmd != null) {
                ServiceFactory.getMonitoringService().getQueryMonitor().onQueryEnd(templatePath(), failed, rmd);
            }
        } catch (RuntimeException ex) {
            // monitoring never stops a query
        } finally {
            monitorStat = null;
        }
    }

    /** Makes the result the query variable named by the name attribute, if there is one. */
    protected void setQueryResult(QueryTable table) {
        if (name != null && table != null) {
            pageContext.setAttribute(name, table);
        }
    }

    private void setResultStruct(QueryTable t, boolean cached, long time) {
        if (result == null) {
            return;
        }
        Struct s = new Struct();
        s.put("SQL", impl.getSql());
        s.put("CACHED", Boolean.valueOf(cached));
        s.put("EXECUTIONTIME", Long.valueOf(time));
        if (t != null) {
            s.put("RECORDCOUNT", Integer.valueOf(t.getRowCount()));
            String[] cols = t.getColumnList();
            StringBuffer list = new StringBuffer();
            for (int i = 0; cols != null && i < cols.length; i++) {
                if (i > 0) {
                    list.append(',');
                }
                list.append(cols[i]);
            }
            s.put("COLUMNLIST", list.toString());
        } else if (impl.getUpdateCount() >= 0) {
            s.put("RECORDCOUNT", Integer.valueOf(impl.getUpdateCount()));
        }
        List params = impl.getParameters();
        if (!params.isEmpty()) {
            Array a = new Array();
            for (int i = 0; i < params.size(); i++) {
                Parameter p = (Parameter) params.get(i);
                a.add(p.isNull() ? "" : p.getValue());
            }
            s.put("SQLPARAMETERS", a);
        }
        if (!cached && impl.getGeneratedKey() != null) {
            s.put("GENERATEDKEY", impl.getGeneratedKey());
        }
        pageContext.setAttribute(result, s);
    }

    /** Names this tag in a timeout that happened while it ran, and returns the exception. */
    protected RequestTimedOutException setRequestTimedOutTagName(RequestTimedOutException ex) {
        ex.setTagName(getTagPublicName());
        return ex;
    }

    /**
     * A date, time or timestamp value as the java.sql type of the column: java.sql.Date,
     * java.sql.Time or java.sql.Timestamp.
     */
    public static Object processSpecialSqlTypes(Object param, int sqltype) throws SQLException {
        if (param == null) {
            return null;
        }
        switch (sqltype) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return Parameter.getMappingValue(param, sqltype);
            default:
                return param;
        }
    }

    /** Gives the connection back (unless a transaction holds it) and clears the attributes. */
    public void release() {
        if (dimpl != null) {
            dimpl.releaseConnection();
        }
        name = null;
        datasource = null;
        username = null;
        password = null;
        dbname = null;
        maxrows = -1;
        timeout = 0;
        blockfactor = 0;
        cachedwithin = -1;
        cachedafter = null;
        result = null;
        sql = null;
        impl = null;
        dimpl = null;
        tagStarted = false;
        monitorStat = null;
        super.release();
    }
}
