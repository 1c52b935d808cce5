package coldfusion.runtime.report;

import net.sf.jasperreports.engine.export.JRHtmlExporterParameter;

/**
 * The parameters of the HTML export: those of the JasperReports HTML exporter (IMAGES_DIR and the
 * others are the same keys), plus how long the image files written for a report are kept.
 */
public class CFHtmlExporterParameter extends JRHtmlExporterParameter {

    /** Seconds (an Integer) the image files of an exported report are kept; 0 or less keeps them. */
    public static final CFHtmlExporterParameter RESOURCE_TIMESPAN = new CFHtmlExporterParameter("Resource Timespan");

    protected CFHtmlExporterParameter(String name) {
        super(name);
    }
}
