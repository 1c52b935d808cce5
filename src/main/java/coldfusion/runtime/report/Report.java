/*
 * Fills and exports JasperReports reports whose layout XML and data hooks come from a ColdFusion
 * report component, reached through a TemplateProxy. A caller builds a Report and calls runReport.
 * That call gets a query (or uses the one given), compiles the XML, fills pages into the
 * jasperPrint field, and lets the component reorder them. exportReport or exportReportToStream
 * then writes that print in one of seven formats to a stream or to the servlet response, so
 * runReport must come first. One static lock and counter limit how many fills and exports run at
 * once. Under an enterprise license, compiled reports are shared through a static cache.
 */
package coldfusion.runtime.report;

import coldfusion.filter.FusionContext;
import coldfusion.jsp.JspWriterIncludeResponse;
import coldfusion.runtime.AbortException;
import coldfusion.runtime.CFOutput;
import coldfusion.runtime.Cast;
import coldfusion.runtime.CfJspPage;
import coldfusion.runtime.LocalScope;
import coldfusion.runtime.NeoException;
import coldfusion.runtime.NeoPageContext;
import coldfusion.runtime.TemplateProxy;
import coldfusion.runtime.TemplateProxyFactory;
import coldfusion.server.LicenseService;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.OutputException;
import coldfusion.tagext.net.ContentTag;
import coldfusion.util.BOMReader;
import coldfusion.util.CFFileServlet;
import coldfusion.util.IOUtils;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.SoftCache;
import coldfusion.util.UUIDUtils;
import coldfusion.util.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspWriter;

import net.sf.jasperreports.engine.JRBand;
import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRElement;
import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporter;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRGroup;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRResultSetDataSource;
import net.sf.jasperreports.engine.JRSubreport;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;
import net.sf.jasperreports.engine.export.JRXlsExporter;
import net.sf.jasperreports.engine.export.JRXmlExporter;
import net.sf.jasperreports.engine.fill.JRFileVirtualizer;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.util.JRProperties;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

import org.apache.commons.collections.FastHashMap;

/**
 * Internal Report API for ColdFusion Runtime
 */
public class Report {

    /**
     * Exporter parameters. The map is created on the first export if never set, then reused on
     * later exports of the same instance, so entries put by setupForHtmlExport stay in it.
     */
    private Map ExportParams = null;

    /**
     * Resolves the template path to a component proxy. A missing file raises
     * ReportTemplateNonExistantException, and any failure while resolving is wrapped in
     * MalformedReportException along with the template name.
     */
    public Report(String Template, NeoPageContext pageContext) {
        File reportTemplate = new File(Template);
        if (!reportTemplate.exists()) {
            throw new ReportTemplateNonExistantException(Template);
        }
        try {
            this.reportCFC = TemplateProxyFactory.resolveFile(pageContext, reportTemplate);
            this.pageContext = pageContext;
        } catch (Throwable t) {
            throw new MalformedReportException(Template, t);
        }
    }

    /**
     * Keeps the style for _compileReport, which first tries it as a CSS file path and, if that
     * file cannot be read, uses the text itself as CSS.
     */
    public Report(String Template, NeoPageContext pageContext, String style) {
        this(Template, pageContext);
        styleAttr=style;
    }

    /**
     * Wraps a component that is already resolved, without checking any file.
     */
    public Report(TemplateProxy reportCFC, NeoPageContext pageContext) {
        this.pageContext = pageContext;
        this.reportCFC = reportCFC;
    }

    /**
     * When a security manager is installed, the compile runs inside doPrivileged, so the component
     * call, the file read and the system property write use this class's permissions.
     */
    public JasperReport compileReport(final ResultSet rs) {
        if (System.getSecurityManager() == null) {
            return _compileReport(rs);
        } else {
            return (JasperReport) AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    return _compileReport(rs);
                }
            });
        }
    }

    /**
     * Returns the license service's developer flag.
     */
    public static boolean watermarkExcel() {
        LicenseService license_service = (LicenseService) ServiceFactory.getLicenseService();
        return license_service.isDeveloper();
    }

    /**
     * Subreport queries and styles share the subreportData map under two fixed keys. A null result
     * means none were set, and setupSubreportData then skips that kind.
     */
    public Map getSubreportQueries() {
        return (Map) subreportData.get(DATA_QUERIES);
    }

    public void setSubreportQueries(Map subreportQueries) {
        subreportData.put(DATA_QUERIES, subreportQueries);
    }

    public Map getSubreportStyles() {
        return (Map) subreportData.get(DATA_STYLES);
    }

    public void setSubreportStyles(Map subreportStyles) {
        subreportData.put(DATA_STYLES, subreportStyles);
    }

    /**
     * Passes the result set to the component's GetReportXML, so the layout can depend on the data.
     * It then loads optional CSS and either compiles the XML or takes the report from the cache.
     */
    private JasperReport _compileReport(ResultSet rs) {
        try {
            // This is a JVM-wide system property, so every JasperReports compile in the process
            // uses CFRptCompiler, not only this one.
            System.setProperty("jasper.reports.compiler.class", "coldfusion.runtime.report.CFRptCompiler");

            String reportXML = (String) reportCFC.invoke("GetReportXML", new Object[]{rs}, pageContext);
            String cssStyle=null;
            if(styleAttr!=null) {
                // Resolves the style against the current page. An IOException while reading it
                // makes the raw attribute the CSS, so style may be a file reference or inline CSS.
                String stylePath = Utils.getFileFullPath(styleAttr, pageContext, true);
                try {
                    // Reads the whole file as UTF-8 text through BOMReader and closes it even when
                    // the read fails.
                    Reader in = new BOMReader(new java.io.BufferedInputStream(new FileInputStream(stylePath)), "UTF-8", true);
                    try {
                        cssStyle = IOUtils.toString(in);
                    } finally {
                        try {
                            in.close();
                        } catch (IOException ce) {
                            // ignore
                        }
                    }
                } catch(IOException e) {
                    // For example, a style of "h1 {color:red}" that names no readable file becomes
                    // cssStyle unchanged.
                    cssStyle = styleAttr;
                }

            }

            JasperReport report;
            LicenseService license_service = (LicenseService) ServiceFactory.getLicenseService();
            boolean isEnterprise = license_service.isEnterprise();
            if (isEnterprise) {
                // The cache key is the CSS text placed before the XML, and
                // jasperReportsCache.fetch splits it again at "<?xml version". For example, "p{}"
                // followed by the XML gives a key whose split index is 3.
                String key = cssStyle != null ? cssStyle + reportXML : reportXML;
                JasperReport orig = (JasperReport) jasperReportsCache.get(key);
                // Each run gets a new JasperReport built from the cached report's compiler class,
                // compile data and name suffix, rather than the shared cached object itself.
                report = new JasperReport(orig, orig.getCompilerClass(), orig.getCompileData(), null, orig.getCompileNameSuffix());
            }
            else {
                report = compileXml(reportXML, cssStyle);
            }

            return report;
        } catch (JRException e) {
            // JasperReports compile errors become ReportCompilationException. Any other failure,
            // including one from the component call or the cache, is wrapped in RuntimeWrapper.
            throw new ReportCompilationException(e);
        } catch (Throwable t) {
            throw new RuntimeWrapper(t);
        }
    }

    /**
     * Takes a concurrency slot, calls the optional InitializeReport, binds report scopes, gets
     * data when none is given, compiles, fills and lets BeforeExport rearrange the pages. The slot
     * is released before returning. An export takes its own slot separately.
     */
    public void runReport(ResultSet query, Map params) {

        // A null map is replaced with an empty FastHashMap. Otherwise the caller's own map is
        // changed, because default parameters and REPORT_VIRTUALIZER are put into it.
        Map paramMap = params;
        if (paramMap == null) {
            paramMap = new FastHashMap();
        }

        LicenseService license_service = (LicenseService) ServiceFactory.getLicenseService();
        // Rereads the simultaneous-report setting on each run, so a changed setting applies to
        // later checkouts. A standard license stays fixed at one slot.
        MAXINUSETHREADS_ENTERPRISE = ServiceFactory.getRuntimeService().getNumberSimultaneousReports();
        maxthreadcount = license_service.isStandard() ? MAXINUSETHREADS_STANDARD : MAXINUSETHREADS_ENTERPRISE;
        // After this call every exit must release the slot exactly once. The two failure branches
        // of the InitializeReport call release it themselves, and the outer finally below covers
        // everything later.
        CheckOut();
        // Invoke Initialize Method if it exists
        try {
            // A missing InitializeReport is ignored. A NeoException is rethrown unchanged, and any
            // other failure becomes ReportDataBindingException.
            reportCFC.invoke("InitializeReport", new Object[]{}, pageContext);
        } catch (TemplateProxy.InvalidMethodNameException imne) {
            // if it does not exist then it does not matter
        } catch (NeoException nex) {
            CheckIn();
            throw nex;
        } catch (Throwable t) {
            CheckIn();
            throw new ReportDataBindingException(new JRException(t));
        }
        // Timing starts after initialization, so only data loading, compiling and filling count
        // toward the throttle delay.
        long startTime = System.currentTimeMillis();
        try {
            // The scope is pushed as the page's function-local scope and popped in the finally
            // below. Component methods invoked during the run therefore see PARAM, CALC, REPORT,
            // CFR_PATH and QUERY.
            LocalScope reportScope = new LocalScope();

            ParamScope param = new ParamScope();
            reportScope.bindInternal("PARAM", param);
            reportScope.bindInternal("CALC", new CalcScope());
            if (this.getSubreportQueries() != null) {
                param.setChartQueries(this.getSubreportQueries());
            }

            if (reportCFC != null) {
                reportScope.bindInternal("REPORT", reportCFC);
            }
            // CFR_PATH holds the directory that contains the component's page file.
            reportScope.bindInternal("CFR_PATH", new File(reportCFC.page.getPagePath()).getParent());
            pageContext.pushNewFunctionLocalScope(reportScope);
            try {

                ResultSet tempRS = query;
                // Only when no query is supplied does the component provide data, in two steps:
                // default parameters first, then GetQueryObject with the merged map.
                if (tempRS == null)
                {
                    // Get the Default Parameters if they exist
                    Map DefaultParamMap = null;
                    try {
                        DefaultParamMap = (Map) reportCFC.invoke("GetDefaultParameters", new Object[]{}, pageContext);
                    } catch (TemplateProxy.InvalidMethodNameException ex) {
                        //it didn't exist we don't care
                    } catch (Throwable t) {
                        throw new ExecutingReportQueryException(t);
                    }

                    // Defaults only add keys that are missing, after uppercasing them. For
                    // example, caller {TITLE:"Q1"} with defaults {title:"Sales", rows:10} keeps
                    // TITLE as "Q1" and adds ROWS as 10.
                    if (DefaultParamMap != null) {
                        Set set = DefaultParamMap.entrySet();
                        Iterator it = set.iterator();
                        while (it.hasNext()) {
                            Map.Entry entry = (Map.Entry) it.next();
                            // A key that is not a String throws ClassCastException here and ends
                            // the run.
                            String key = ((String) entry.getKey()).toUpperCase();
                            if (!((Map) paramMap).containsKey(key)) {
                                ((Map) paramMap).put(key, entry.getValue());
                            }
                        }
                    }

                    try {
                        // A result that is not a ResultSet fails the cast inside this try and
                        // becomes ExecutingReportQueryException. A missing method leaves no data,
                        // so the report fills from an empty source.
                        tempRS = (ResultSet) reportCFC.invoke("GetQueryObject", new Object[]{paramMap}, pageContext);
                    } catch (TemplateProxy.InvalidMethodNameException ex) {
                        //it didn't exist we don't care
                        tempRS = null;
                    } catch (Throwable t) {
                        throw new ExecutingReportQueryException(t);
                    }
                }
                // QUERY is bound even when tempRS is null.
                reportScope.bindInternal("QUERY", new QueryScope(tempRS));
                // A QueryTable is also pushed as the page's current query scope. The matching
                // finally pops it, so push and pop stay paired even when compile or fill throws.
                if(tempRS instanceof QueryTable)
                    FusionContext.getCurrent().pageContext.pushQueryScope((QueryTable)tempRS);
                try {
                    JasperReport report = compileReport(tempRS);
                    JRDataSource dataSource;
                    if (tempRS == null) {
                        // With no result set, the report still fills from JasperReports' empty
                        // data source.
                        dataSource = new JREmptyDataSource();
                    } else {
                        // The fill reads from the cursor on, and an earlier run leaves the query on
                        // its first row (see below), so it starts before the first row.
                        try {
                            tempRS.beforeFirst();
                        } catch (SQLException sqlex) {
                            // a set that cannot rewind is read from where it is
                        }
                        dataSource = new JRResultSetDataSource(tempRS);
                    }
                    // setup Subreport data if they exist
                    setupSubreportData(report);
                    // Each run gets a new file virtualizer that keeps 25 filled pages in memory
                    // and swaps the rest to files under resourceCacheDir. It is kept in a field so
                    // _exportReport can clean it up.
                    virtualizer = new JRFileVirtualizer(25, resourceCacheDir.getAbsolutePath()); //cache 25 pages
                    // This is a global JasperReports property. Swap files are not deleted at JVM
                    // exit, so removing them depends on the cleanup in _exportReport.
                    JRProperties.setProperty("net.sf.jasperreports.virtualizer.files.delete.on.exit", false);
                    ((Map) paramMap).put("REPORT_VIRTUALIZER", virtualizer);

                    // The filled print stays in a field for a later export call on this instance.
                    jasperPrint = JasperFillManager.fillReport(report, (Map) paramMap, dataSource);
                    Object[] pages = jasperPrint.getPages().toArray();

                    Map result = null;
                    try {
                        // BeforeExport receives the page count as a string and may return a map
                        // that gives a new page order. A non-map result is ignored through the
                        // ClassCastException branch.
                        result = (Map) reportCFC.invoke("BeforeExport", new Object[]{String.valueOf(pages.length)}, pageContext);

                    } catch (ClassCastException e) {
                        //User returned something other than map, we ignore it
                    } catch (TemplateProxy.InvalidMethodNameException imne) {
                        // if it does not exist then it does not matter
                        result = null;
                    } catch (Throwable t) {
                        throw new JRException(t);
                    }

                    // Keys "1", "2" and so on give new positions, and the values give 1-based
                    // source pages. For example, with 3 pages and {1:3, 2:"1.0", 3:9}, position 1
                    // gets page 3, position 2 gets page 1 (text from the '.' onward is dropped),
                    // and position 3 gets a blank JRBasePrintPage because 9 is out of range.
                    if (result != null) {
                        FastHashMap pagesMap = new FastHashMap();

                        // Only keys "1" up to the map's size are read. Values that do not parse as
                        // whole numbers become -1 and so produce blank pages.
                        for (int i = 0; i < result.size(); i++) {

                            String lookup = String.valueOf(i + 1);
                            if (result.containsKey(lookup)) {
                                int pageNumber = -1;
                                try {
                                    String tmpPageNumber = String.valueOf(result.get(lookup));
                                    int j = tmpPageNumber.indexOf(".");
                                    if (j > -1) {
                                        tmpPageNumber = tmpPageNumber.substring(0, j);
                                    }
                                    pageNumber = Integer.parseInt(tmpPageNumber) - 1;
                                } catch (Exception ex) {
                                    pageNumber = -1;
                                }
                                if (pageNumber < pages.length && pageNumber > -1) {
                                    pagesMap.put(lookup, pages[pageNumber]);
                                } else {
                                    pagesMap.put(lookup, new JRBasePrintPage());
                                }
                            }
                        }

                        // All filled pages are removed first, then the pages collected in pagesMap
                        // are added back in position order.
                        while (jasperPrint.getPages().size() > 0) {
                            jasperPrint.getPages().remove(0);
                        }

                        for (int i = 0; i < pagesMap.size(); i++) {
                            Object page = pagesMap.get(String.valueOf(i + 1));
                            jasperPrint.addPage((JRPrintPage) page);
                        }
                    }

                    if (tempRS != null) {
                        //Reset the iterator
                        try {
                            // Leaves the cursor on the first row after the fill. A set that cannot
                            // move there is left where it is.
                            tempRS.first();
                        } catch (SQLException sqlex) {
                            //do nothing (probably means the RS doesnt support first()
                        }
                    }
                } finally {
                    if(tempRS instanceof QueryTable)
                        FusionContext.getCurrent().pageContext.popQueryScope();
                 }
            } catch (JRException e) {
                // unwrap JR exception if cause is NeoExeption
                if (e.getCause() instanceof NeoException) {
                    // A NeoException raised during the fill, such as one from component code, is
                    // rethrown as is instead of being reported as a binding error.
                    throw (NeoException) e.getCause();
                } else {
                    throw new ReportDataBindingException(e);
                }
            } finally {
                pageContext.popFunctionLocalScope();
            }
        } finally {
            try {
                // Non-enterprise licenses sleep before giving up the slot, which delays the
                // threads waiting in CheckOut. calcWaitTime works out the length.
                if (!license_service.isEnterprise()) {
                    long reportTime = System.currentTimeMillis() - startTime;
                    try {
                        long wait = calcWaitTime(reportTime);
                        if (wait > 0) {
                            Thread.sleep(wait); // take 60 percent reportTime for each waiting thread
                        }
                    } catch (InterruptedException e) {
                        // ignore
                    }
                }
            } finally {
                // Sits in a nested finally so the slot is returned even if the license check or
                // the sleep throws.
                CheckIn();
            }
        }
    }

    /**
     * Queries are applied before styles. Each name from either map is searched for in every band
     * of the report.
     */
    public void setupSubreportData(JasperReport jrReport) {

        Map subreportQueries = getSubreportQueries();
        if (subreportQueries != null)
        {
            Iterator elementNames = subreportQueries.keySet().iterator();
            setupSubreportHelper(jrReport, elementNames, true);
        }
        Map subreportStyles = getSubreportStyles();
        if (subreportStyles != null) {
            Iterator elementNames = subreportStyles.keySet().iterator();
            setupSubreportHelper(jrReport, elementNames, false);
        }
    }

    /**
     * For each name, scans the title, summary, page and column headers and footers, detail and
     * background bands, plus every group header and footer. A null groups array is skipped.
     */
    public void setupSubreportHelper(JasperReport jrReport, Iterator elementNames, boolean isQuery)
    {
        while (elementNames.hasNext())
        {
            String name = (String) elementNames.next();
            checkBand(jrReport.getTitle(), name, isQuery);
            checkBand(jrReport.getSummary(), name, isQuery);
            checkBand(jrReport.getPageHeader(), name, isQuery);
            checkBand(jrReport.getPageFooter(), name, isQuery);
            checkBand(jrReport.getColumnHeader(), name, isQuery);
            checkBand(jrReport.getColumnFooter(), name, isQuery);
            checkBand(jrReport.getDetail(), name, isQuery);
            checkBand(jrReport.getBackground(), name, isQuery);
            JRGroup[] groups = jrReport.getGroups();
            for (int i = 0; groups != null && i < groups.length; i++) {
                JRGroup group = groups[i];
                checkBand(group.getGroupHeader(), name, isQuery);
                checkBand(group.getGroupFooter(), name, isQuery);
            }
        }
    }

    /**
     * Matches subreport elements by key, ignoring case. A query match stores the key itself in the
     * query property. A style match stores the value that the style map holds under the given
     * name.
     */
    private void checkBand(JRBand band, String key, boolean isQuery) {
        if (band == null) {
            return; // Nothing to do
        }

        JRElement[] elements = band.getElements();
        if (elements == null || elements.length == 0) {
            return; //Nothing in here
        }
        for (int i = 0; i < elements.length; i++) {
            JRElement element = elements[i];
            if (element instanceof JRSubreport && key.equalsIgnoreCase(element.getKey())) {
                JRSubreport sr = (JRSubreport) element;
                if (isQuery) {
                    sr.getPropertiesMap().setProperty(CFExprEvaluator.SUBREPORT_QUERY_PROPERTY, key);
                } else {
                    sr.getPropertiesMap().setProperty(CFExprEvaluator.SUBREPORT_STYLE_PROPERTY, (String) getSubreportStyles().get(key));
                }
            }
        }
    }

    //ceeate new scopes using page context provided by parent
    public NeoPageContext setupScopesForSubReport(NeoPageContext npc, FusionContext fctxt)
    {
        // Replaces this report's page context with the one from the scopes the component sets up
        // under the parent's context. Later component calls and response writes use the new
        // context.
        CfJspPage temp = reportCFC.setupScopesForReport(npc, fctxt, true);
        pageContext = (NeoPageContext)(temp.pageContext);
        return pageContext;
    }

    /**
     * Uses the same privileged wrapping as compileReport. The action's only checked exception is
     * JRException, so the unwrapped exception can be cast to it.
     */
    public final void exportReport(final OutputStream os, final String requestedFormat) throws JRException {
        if (System.getSecurityManager() == null) {
            _exportReport(os, requestedFormat);
        } else {

            try {
                AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws JRException {
                        _exportReport(os, requestedFormat);
                        return null;
                    }
                });
            } catch (PrivilegedActionException e) {
                throw (JRException) e.getException();
            }
        }
    }

    /**
     * Takes its own concurrency slot, separate from runReport's, and exports the jasperPrint left
     * by the last run.
     */
    private void _exportReport(final OutputStream os, final String requestedFormat) throws JRException {
        CheckOut();
        try {
            String format = requestedFormat;
            if (format == null) {
                format = getDefaultFormat();
            }

            // Format names are compared ignoring case. Any other name throws before an exporter is
            // built, and the finally still releases the slot.
            if (!format.equalsIgnoreCase("pdf")
                    && !format.equalsIgnoreCase("flashpaper")
                    && !format.equalsIgnoreCase("html")
                    && !format.equalsIgnoreCase("xml")
                    && !format.equalsIgnoreCase("excel")
                    && !format.equalsIgnoreCase("rtf")
                    && !format.equalsIgnoreCase("csv")) {
                throw new ReportUnSupportedFormatException(format);
            }
            JRExporter exporter = null;
            if (ExportParams == null) {
                ExportParams = new HashMap();
            }

            if (format.equalsIgnoreCase("pdf")){
                exporter = new CFPdfExporter();
            } else if (format.equalsIgnoreCase("xml")){
                exporter = new JRXmlExporter();
            } else if (format.equalsIgnoreCase("flashpaper")){
                exporter = new CFFlashPaperExporter2();
            } else if (format.equalsIgnoreCase("html")) {
                exporter = new CFHtmlExporter();
                // For HTML, image directory and URI entries are added to ExportParams before
                // setParameters reads the map.
                setupForHtmlExport();
            } else if (format.equalsIgnoreCase("rtf")) {
                exporter = new CFRtfExporter();
            } else if (format.equalsIgnoreCase("excel")) {
                exporter = new JRXlsExporter();
            } else if (format.equalsIgnoreCase("csv")) {
                exporter = new CFCsvExporter();
            }
            if (exporter != null) {
                // The print and stream overwrite whatever an earlier export left in the reused
                // map.
                ExportParams.put(JRExporterParameter.JASPER_PRINT, jasperPrint);
                ExportParams.put(JRExporterParameter.OUTPUT_STREAM, os);
                // isDebug is static, so this setting applies to exports from every instance.
                if(isDebug) {
                    CFExportProgressMonitor monitor = new CFExportProgressMonitor(jasperPrint);
                    ExportParams.put(JRExporterParameter.PROGRESS_MONITOR,monitor);
                }
                exporter.setParameters(ExportParams);
                exporter.exportReport();
            }
        } finally {
            // Runs after every export attempt, whether it succeeded or failed, and frees the
            // virtualizer's swap files.
            if(virtualizer != null) {
                virtualizer.cleanup();
            } 
            CheckIn();
        }
    }

    /**
     * Encodes the XML as UTF-8, falling back to platform bytes, then loads the design and stores
     * the CSS property (null when there is no style) before compiling. JRException becomes
     * ReportCompilationException.
     */
    private static JasperReport compileXml(String xml, String newStyle)
    {
        try {
            InputStream is;
            try
            {
            	is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            }
            catch(UnsupportedEncodingException ue)
            {
            	is = new ByteArrayInputStream(xml.getBytes());
            }
            JasperDesign jasperDesign = JRXmlLoader.load(is);
            jasperDesign.setProperty(CSSDocumentHandler.CSS_STYLES_PROPERTY, newStyle);
    		return JasperCompileManager.compileReport(jasperDesign);
        } catch (JRException e) {
            throw new ReportCompilationException(e);
        }
    }

    /**
     * A static cache shared by all reports. On a miss it calls fetch with the combined
     * style-plus-XML key made in _compileReport and compiles that key.
     */
    static final SoftCache jasperReportsCache = new SoftCache()
    {
        protected Object fetch(Object reportXML)
        {
            String key = (String)reportXML;
            String style = null;
            // If the key starts with the XML declaration, the index is 0 and style stays null.
            // Otherwise everything before the declaration is the CSS.
            int xmlIndex = key.indexOf("<?xml version");
            if(xmlIndex != 0)
                style = key.substring(0, xmlIndex);
            String xml = key.substring(xmlIndex);
            return compileXml(xml, style);
        }

        public String toString()
        {
            return "Report Cache";
        }

    };

    public void exportReportToStream() {
        String sFormat = getDefaultFormat();
        exportReportToStream(sFormat);
    }

    /**
     * Any failure calling getDefaultReportFormat, including the method being absent, leaves the
     * format as "pdf".
     */
    private String getDefaultFormat() {
        String sFormat = "pdf";
        try {
            sFormat = coldfusion.runtime.Cast._String(reportCFC.invoke("getDefaultReportFormat", new Object[]{}, pageContext));
        } catch (Throwable t) {
            // Ignore
        }
        return sFormat;
    }

    /**
     * Any unmatched format, including flashpaper, gets ".swf". The base name is the component name
     * with its last extension removed, then everything up to and including its first remaining dot
     * removed. For example, "reports.sales.cfr" becomes "reports.sales", then "sales", then
     * "sales.pdf".
     */
    protected String getFileNameForFormat(String format) {
        String ext = ".swf";
        if (format.equalsIgnoreCase("pdf")) {
            ext = ".pdf";
        } else if (format.equalsIgnoreCase("excel")) {
            ext = ".xls";
        } else if (format.equalsIgnoreCase("xml")) {
            ext = ".xml";
        } else if (format.equalsIgnoreCase("html")) {
            ext = ".html";
        } else if (format.equalsIgnoreCase("rtf")) {
            ext = ".rtf";
        } else if (format.equalsIgnoreCase("csv")) {
            ext = ".csv";
        }
        String fileName = reportCFC.getName();
        fileName = fileName.substring(0, fileName.lastIndexOf('.'));
        int i = fileName.indexOf('.');
        if (i > -1) {
            fileName = fileName.substring(i + 1);
        }
        return fileName + ext;
    }

    /**
     * Compares names ignoring case. Like the file name extension, any unmatched format gets the
     * flash content type.
     */
    public static void setContentType(String Format, ServletResponse resp) {
        if (Format.equalsIgnoreCase("PDF")) {
            resp.setContentType("application/pdf");
        } else if (Format.equalsIgnoreCase("excel")) {
            resp.setContentType("application/vnd.ms-excel");
        } else if (Format.equalsIgnoreCase("xml")) {
            resp.setContentType("text/xml");
        } else if (Format.equalsIgnoreCase("html")) {
            resp.setContentType("text/html");
        } else if (Format.equalsIgnoreCase("rtf")) {
            resp.setContentType("application/msword");
        } else if (Format.equalsIgnoreCase("csv")) {
            resp.setContentType("text/plain");
        }  else {
            resp.setContentType("application/x-shockwave-flash");
        }
    }

    /**
     * Unwraps include wrappers to reach the outer response and clears buffered page output. If the
     * User-Agent header equals "contype" (any case), it sends only the default format's content
     * type, turns off output flushing and ends the request through AbortException.
     */
    public void doAgentHeaderCheck() {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        ServletResponse resp = pageContext.getResponse();
        while (resp instanceof JspWriterIncludeResponse) {
            resp = ((JspWriterIncludeResponse) resp).getResponse();
        }
        JspWriter out = pageContext.getOut();
        if (out instanceof CFOutput) {
            ((CFOutput) out).clearAll();
        }
        String conttype = request.getHeader("User-Agent");
        if (conttype != null) {
            if (conttype.equalsIgnoreCase("contype")) {
                String Format = getDefaultFormat();
                setContentType(Format, resp);
                if (pageContext != null) {
                    pageContext.setFlushOutput(false);
                }
                throw new AbortException();
            }
        }
    }

    public void exportReportToStream(String Format) {
        if (Format == null) {
            Format = getDefaultFormat();
        }

        // The whole export is buffered in memory first (starting at 200 KB), so export errors
        // surface as ReportFormatException before any header is set.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(200 * 1024);
        try {
            exportReport(baos, Format);
        } catch (JRException je) {
            throw new ReportFormatException(je);
        }

        HttpServletResponse res = (HttpServletResponse) pageContext.getResponse();

        // Sends the report inline under the name from getFileNameForFormat. The next three headers
        // mark the response as already expired and require revalidation.
        res.setHeader("Content-disposition", "inline;filename=\"" 
        		+ getFileNameForFormat(Format) 
        		+ "\"");
        res.setHeader("Expires", "0");
        res.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        res.setHeader("Pragma", "public");

        OutputStream os = null;
        ServletResponse resp = res;
        // Unwraps include responses so the bytes go to the underlying response rather than the
        // include wrapper.
        while (resp instanceof JspWriterIncludeResponse) {
            resp = ((JspWriterIncludeResponse) resp).getResponse();
        }
        JspWriter out = pageContext.getOut();

        if (out instanceof CFOutput) {
            ((CFOutput) out).clearAll();
        }
        if (pageContext instanceof NeoPageContext) {
            // Turns off flushing of the page's own buffered output, so nothing follows the report
            // bytes.
            pageContext.setFlushOutput(false);
        }

        try {

            // By the servlet API, getOutputStream throws IllegalStateException once a writer has
            // been taken. That case is turned into ContentAfterFlushException.
            os = resp.getOutputStream();

            byte bytearray[] = baos.toByteArray();

            setContentType(Format, resp);
            resp.setContentLength(bytearray.length);
            os.write(bytearray);
            os.flush();
            // FinalizeReport runs only after the bytes are flushed. The AbortException that
            // follows then ends page processing, so a successful call always exits by throwing.
            runFinalize();
            throw new AbortException();
        } catch (IllegalStateException ex) {

            throw new ContentTag.ContentAfterFlushException();
        } catch (IOException ex) {

            throw new OutputException(ex);
        }
    }

    /**
     * Handles errors the same way as the InitializeReport call: a missing method is ignored, a
     * NeoException is rethrown, and anything else is wrapped.
     */
    public void runFinalize() {
        try {
            // Invoke Finalize Method if it exists
            reportCFC.invoke("FinalizeReport", new Object[]{}, pageContext);
        } catch (TemplateProxy.InvalidMethodNameException imne) {
            // if it does not exist then it does not matter
        } catch (NeoException nex) {
            throw nex;
        } catch (Throwable t) {
            throw new ReportDataBindingException(new JRException(t));
        }
    }

    /**
     * Lock guards NumInUseThreads and waitingThreads and is the monitor waiters block on.
     * calcWaitTime reads waitingThreads without taking it.
     */
    private static final Object Lock = new Object();
    private static int NumInUseThreads = 0;
    /**
     * Set once when the class loads, then reassigned, together with maxthreadcount, on every
     * runReport call.
     */
    private static int MAXINUSETHREADS_ENTERPRISE = ServiceFactory.getRuntimeService().getNumberSimultaneousReports();
    public static final int MAXINUSETHREADS_STANDARD = 1;
    private static int maxthreadcount = (((LicenseService) ServiceFactory.getLicenseService()).isStandard() ? MAXINUSETHREADS_STANDARD : MAXINUSETHREADS_ENTERPRISE);
    public static boolean isDebug = false;
    private JasperPrint jasperPrint;
    private JRFileVirtualizer virtualizer = null;
    private NeoPageContext pageContext;
    private TemplateProxy reportCFC;
    private static final int MAX_REPORT_PAGES_IN_CACHE = 25;
    private static final int DEFAULT_RESOURCE_TIMEOUT_IN_SEC = 300;//5 minutes
    /**
     * Relative to the runtime temp cache directory. setupForHtmlExport builds matching URIs under
     * /CFFileServlet/_cfreport/.
     */
    private static final String RESOURCE_CACHE_DIR = "CFFileServlet/_cfreport"; //NOSONAR
    private static File resourceCacheDir;
    private static final String DATA_QUERIES = "QUERIES";//NOSONAR
    private static final String DATA_STYLES = "STYLES";//NOSONAR
    private Map subreportData =new HashMap();
    private String styleAttr = null;
    static {
        // Runs once at class load: an existing directory is emptied through cleanupTempCache with
        // a zero argument, and a missing one is created.
        resourceCacheDir = new File(ServiceFactory.getRuntimeService().getTempCacheDirectory(), RESOURCE_CACHE_DIR);
        if (resourceCacheDir.exists()) {
            //cleanup the directory every time we start as resources will no longer be referenced by any reports (they are in-memory)
            CFFileServlet.cleanupTempCache(resourceCacheDir, 0);
        }else{
            resourceCacheDir.mkdirs();
        }
    }


    /**
     * Counts threads currently inside CheckOut. It is raised before a slot is tried and lowered on
     * leaving, so a thread that gets a slot at once is briefly counted too.
     */
    private static int waitingThreads = 0;

    /**
     * Takes a slot at once while fewer than maxthreadcount are in use. Otherwise it waits on Lock
     * until woken with the count below the limit. An InterruptedException ends the wait without
     * taking a slot.
     */
    private static void CheckOut() {
        synchronized (Lock) {
            waitingThreads++;
        }

        try {
            synchronized (Lock) {
                if (NumInUseThreads < maxthreadcount) {
                    NumInUseThreads++;

                    return;
                }
                try {
                    do {
                        Lock.wait();
                    } while (NumInUseThreads >= maxthreadcount);
                    NumInUseThreads++;
                } catch (InterruptedException ie) {
                    //Ignore
                }
            }
        } finally {
            synchronized (Lock) {
                waitingThreads--;
            }
        }
    }

    /**
     * The delay per waiting thread is 20 ms for runs under 100 ms, otherwise 60% of the run time.
     * For example, a 1000 ms run with 3 waiting threads gives 3 × 600 = 1800 ms, and a 50 ms run
     * with 2 gives 40 ms.
     */
    private static long calcWaitTime(long reportTime) {
        long delay = 20;
        int threads = waitingThreads;

        if (reportTime >= 100) {
            delay = (long) (reportTime * 0.6);
        }

        return threads * delay;
    }


    /**
     * Lowers the count, never below zero, and wakes one waiter. That waiter rechecks the limit in
     * its loop before taking the slot.
     */
    private static void CheckIn() {
        synchronized (Lock) {
            NumInUseThreads--;
            if (NumInUseThreads < 0) {
                NumInUseThreads = 0;
            }
            Lock.notify();
        }
    }

    /**
     * Keeps only the message of the export failure that exportReportToStream caught.
     */
    public static class ReportFormatException extends NeoException {
        public String msg;

        public ReportFormatException(Exception e) {
            msg = e.getMessage();
        }
    }

    /**
     * msg holds the rejected format name, not a message.
     */
    public static class ReportUnSupportedFormatException extends NeoException {
        public String msg;

        public ReportUnSupportedFormatException(String format) {
            msg = format;
        }
    }

    public static class ReportTemplateNonExistantException extends NeoException {
        public String template;

        public ReportTemplateNonExistantException(String temp) {
            this.template = temp;
        }
    }

    public static class ReportCompilationException extends NeoException {
        public String msg;

        public ReportCompilationException(JRException e) {
            msg = e.getMessage();
        }
    }

    /**
     * Passes the cause to the superclass, unlike the exceptions above that keep only its message.
     */
    public static class ExecutingReportQueryException extends NeoException {

        public ExecutingReportQueryException(Throwable t) {
            super(t);
        }
    }

    public static class ExecutingSubReportQueryException extends NeoException {
        public String subReportName;

        public ExecutingSubReportQueryException(String subReportName, Throwable t) {
            super(t);
            this.subReportName = subReportName;
        }
    }

    /**
     * Keeps the JRException's message plus its cause. getRootErrorMsg returns null when there is
     * no cause.
     */
    public static class ReportDataBindingException extends NeoException {
        public String msg;
        private Throwable rootException;

        public ReportDataBindingException(JRException e) {
            msg = e.getMessage();
            rootException = e.getCause();
        }

        /**
         * Returns the cause's message, with a NeoException's detail appended directly with no
         * separator.
         */
        public String getRootErrorMsg() {
            String ret = null;
            if (rootException != null) {
                ret = rootException.getMessage();

                if (rootException instanceof NeoException) {
                    ret += ((NeoException) rootException).getDetail();
                }
            }
            return ret;
        }
    }

    /**
     * Stores the cause in a public field instead of passing it to the superclass. getOriginalMsg
     * joins message and detail the same way as getRootErrorMsg.
     */
    public static class MalformedReportException extends NeoException {
        public Throwable originalCause;
        public String template;

        public MalformedReportException(String template, Throwable t) {
            this.template = template;
            this.originalCause = t;
        }

        public String getOriginalMsg() {
            String ret = null;
            if (originalCause != null) {
                ret = originalCause.getMessage();
                if(originalCause instanceof NeoException) {
                    ret += ((NeoException)originalCause).getDetail();
                }
            }
            return ret;
        }
    }

    public void setExportParams(Map exportParams)
    {
        // Replaces the map exports use. An HTML export writes its entries into this map.
        this.ExportParams = exportParams;
    }

    public TemplateProxy getReportCFC()
    {
        return reportCFC;
    }

    public NeoPageContext getPageContext()
    {
        return pageContext;
    }

    /**
     * A caller-supplied images directory is referenced only by its name as a relative URI.
     * Otherwise a new uniquely named directory under resourceCacheDir is chosen and served through
     * CFFileServlet under the request's context path.
     */
    private void setupForHtmlExport() {
        String imageURI = "";
        File imageDir = (File)ExportParams.get(CFHtmlExporterParameter.IMAGES_DIR);
        if(imageDir != null)
        {
            imageURI += imageDir.getName() + "/";
        }
        else
        {
            // Draws UUID-based names until one does not already exist. The directory itself is not
            // created here.
            do {
                imageDir = new File(resourceCacheDir, "_report" + UUIDUtils.createUUID(false));
            } while(imageDir.exists());
            HttpServletRequest req = (HttpServletRequest)pageContext.getRequest();
            imageURI += Utils.getContextPath(req);
            imageURI += "/CFFileServlet/_cfreport/" + imageDir.getName() + "/";
            // A caller's timespan is kept. Only a missing one is set to the 300-second default.
            Integer timespan = (Integer)ExportParams.get(CFHtmlExporterParameter.RESOURCE_TIMESPAN);
            if(timespan == null)
            {
                timespan = new Integer(DEFAULT_RESOURCE_TIMEOUT_IN_SEC);
                ExportParams.put(CFHtmlExporterParameter.RESOURCE_TIMESPAN, timespan);
            }
            ExportParams.put(JRHtmlExporterParameter.IMAGES_DIR, imageDir);
        }
        // Turns off spacer images, removes empty space between rows, and writes images to the
        // directory, which pages then reference through imageURI.
        ExportParams.put(JRHtmlExporterParameter.IS_USING_IMAGES_TO_ALIGN, Boolean.FALSE);
        ExportParams.put(JRHtmlExporterParameter.IS_REMOVE_EMPTY_SPACE_BETWEEN_ROWS, Boolean.TRUE);
        ExportParams.put(JRHtmlExporterParameter.IS_OUTPUT_IMAGES_TO_DIR, Boolean.TRUE);
        ExportParams.put(JRHtmlExporterParameter.IMAGES_URI, imageURI);
    }
}
