/*
 * Compiles report designs without generating code. CSS styles stored as a design property are
 * parsed into the design first, and then the design is verified; any broken rule stops the
 * compile. The JasperReport that results carries this class's name and the design. Its expressions
 * are later evaluated by CFExprEvaluator, which is bound to the current request's page context.
 */
package coldfusion.runtime.report;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;

import java.io.Serializable;
import java.io.StringReader;
import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.crosstabs.JRCrosstab;
import net.sf.jasperreports.engine.JRDataset;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExpressionCollector;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.design.JRCompiler;
import net.sf.jasperreports.engine.design.JRVerifier;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.fill.JREvaluator;

import org.w3c.css.sac.InputSource;
import org.w3c.css.sac.Parser;
import org.w3c.css.sac.helpers.ParserFactory;

public class CFRptCompiler implements JRCompiler
{
    static {
         // Runs when the class loads, so the ParserFactory in parseStylesFromCSSFile creates the
         // Batik CSS parser.
         System.setProperty("org.w3c.css.sac.parser", "org.apache.batik.css.parser.Parser");
    }
    
    /**
     * A single shared instance; the class keeps no per-report state.
     */
    private static final CFRptCompiler instance = new CFRptCompiler();

    public static CFRptCompiler getInstance()
    {
        return instance;
    }

    /**
     * Stored in the JasperReport as compile data, so it must stay Serializable together with its
     * fields.
     */
    static class CompileData implements Serializable
    {
        JRExpressionCollector expressionCollector;
        JasperDesign design;
    }

    public JasperReport compileReport(JasperDesign jasperDesign) throws JRException
    {
        //process CSS styles before the design is verified
        parseStylesFromCSSFile(jasperDesign);  
        
        Collection brokenRules = JRVerifier.verifyDesign(jasperDesign);
        
        if (brokenRules != null && brokenRules.size() > 0)
        {
            StringBuffer sbuffer = new StringBuffer();
            sbuffer.append("Report design not valid : ");
            int i = 1;
            for( Iterator it = brokenRules.iterator(); it.hasNext();)
            {
                // Rules are numbered from 1, for example "Report design not valid : \n\t 1.
                // ruleA\n\t 2. ruleB".
                sbuffer.append("\n\t " + i + ". " + (String)it.next());
                i++;
            }
            throw new JRException(sbuffer.toString());
        }

        CompileData cd = new CompileData();

        // expressions will not be collected
        cd.expressionCollector = null;

        cd.design = jasperDesign;
        // The compiler class name is passed so the report can be loaded later with this compiler.
        return new JasperReport(jasperDesign, getClass().getName(), cd, cd.expressionCollector, null);
    }

    public JREvaluator loadEvaluator(JasperReport jasperReport) throws JRException
    {
        // Depends on FusionContext.getCurrent(), so it has to run on a thread that has a current
        // request context.
        return new CFExprEvaluator(jasperReport, FusionContext.getCurrent().pageContext);
    }

    public JREvaluator loadEvaluator(JasperReport jasperReport, JRDataset dataset) throws JRException
    {
        // The dataset is ignored; every dataset gets the same kind of evaluator for the whole
        // report.
        return loadEvaluator(jasperReport);

    }

    /**
     * The crosstab is likewise ignored.
     */
    public JREvaluator loadEvaluator(JasperReport jasperReport, JRCrosstab crosstab) throws JRException
    {
        return loadEvaluator(jasperReport);
    }

    private void parseStylesFromCSSFile(JasperDesign jd) throws JRException
    {
        // Only designs that carry the CSS styles property are parsed.
        if (jd.getProperty(CSSDocumentHandler.CSS_STYLES_PROPERTY) != null)
        {
            try
            {
                //Use the default CSS parsing classes to parse the CSS stylesheet.
                InputSource is = new InputSource();
                StringReader r = new StringReader(jd.getProperty(CSSDocumentHandler.CSS_STYLES_PROPERTY));
                is.setCharacterStream(r);
                ParserFactory factory = new ParserFactory();
                Parser parser = factory.makeParser();
                // The handler applies parsed rules to the design while parseStyleSheet reads the
                // stylesheet.
                parser.setDocumentHandler(new CSSDocumentHandler(jd));
                parser.parseStyleSheet(is);
                r.close();
            } catch (Exception e)
            {
                String msg = "ReportTag: error parsing CSS style for report";
                if (e.getLocalizedMessage() != null)
                {
                    msg += ": " + e.getLocalizedMessage();
                }
                // Parse errors are only logged as a warning, so compiling goes on without those
                // styles.
                CFLogs.APPLICATION_LOG.warn(msg, e);
            }
        }
    }
}
