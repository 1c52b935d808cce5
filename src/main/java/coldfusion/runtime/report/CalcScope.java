package coldfusion.runtime.report;

import coldfusion.util.IteratorEnumeration;

import java.util.Enumeration;
import java.util.Iterator;

import net.sf.jasperreports.engine.fill.JRFillVariable;

/**
 * This class extends the ReportScope class and is to be used to resolve 
 * CalculatedField names only
 *
 */
public class CalcScope extends ReportScope
{
    public final static String SCOPE_NAME = "CALC";

    /**
     * Resolves a calculated field according to the current evaluation type
     * @param name String
     * @return Object
     */
    protected Object resolveName(String name)
    {
        // Names are upper-cased for lookup, so "total" and "TOTAL" find the same field. Evaluation
        // type 1 reads the old value, 2 the estimated value, and any other type the current value.
        JRFillVariable field = calc.getCalculatedField(name.toUpperCase());
        if (field != null)
        {  
            Object val;
            switch(calc.getEvaluationType())
            {
                case CFExprEvaluator.EVALUATE_OLD:
                    val = field.getOldValue();
                break;
                case CFExprEvaluator.EVALUATE_ESTIMATED:
                    val = field.getEstimatedValue();
                break;
                default:
                    val = field.getValue();
            }
            return val;
        }
        return null;
    }

    /**
     * Tells whether a calculated field of this name exists
     * @param name String
     * @return boolean
     */
    protected boolean containsName(String name)
    {
        // This is true for an existing field even when its value is null.
        return calc.getCalculatedField(name.toUpperCase()) != null;
    }    

    /**
     * 
     * @return Enumeration
     */
    protected Enumeration getNames()
    {
        // A null calc gives null here, but resolveName and containsName do not check it.
        if(calc == null) 
            return null;
        
        Iterator it = calc.getAllCalculatedFieldNames();
        
        return new IteratorEnumeration(it);
    }
}
