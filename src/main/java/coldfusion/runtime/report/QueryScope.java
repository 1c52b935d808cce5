/*
 * Resolves query column names in report expressions. Most names are looked up as upper-cased
 * report fields and return their old or current value according to the evaluation type. When the
 * source ResultSet is a QueryTable, a QueryVector also answers currentrow, columnlist and
 * recordcount and supplies column objects, keeping their table on the vector's current row.
 * Existing fields with null values become "", while unknown names give null.
 */
package coldfusion.runtime.report;

import coldfusion.runtime.QueryVector;
import coldfusion.sql.QueryColumn;
import coldfusion.sql.QueryTable;
import coldfusion.util.IteratorEnumeration;

import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Iterator;

import net.sf.jasperreports.engine.fill.JRFillField;

/**
 * This class QueryScope extends ReportScope and is to be used to resolve query fields
 *
 */
public class QueryScope extends ReportScope
{
    public final static String SCOPE_NAME = "QUERY";
    QueryVector qv;
    
    public QueryScope(ResultSet q)
    {
        // For any other ResultSet type, qv stays null and only the report fields are used.
        if(q instanceof QueryTable)
        qv = new QueryVector("", (QueryTable)q);
    }

    /**
     * 
     * @param name String
     * @return Object
     */
    protected Object resolveName(String name)
    {
        if(qv != null)
        {
            // These three names are answered by qv even when no report field has that name.
            if("currentrow".equalsIgnoreCase(name) || 
            "columnlist".equalsIgnoreCase(name)||"recordcount".equalsIgnoreCase(name))
            {//handle the itsy-bitsy, teeny-weeny special case
                return qv.resolveName(name);
            }                    
        }
        
        JRFillField field = calc.getQueryField(name.toUpperCase());

        Object val;

        if(field != null)
        {
            switch(calc.getEvaluationType())
            {
                case CFExprEvaluator.EVALUATE_OLD:
                    val = field.getOldValue();
                    break;
                default:
                    val = null;
                    // Streams are taken straight from the field and skip the query lookup.
                    if(field.getValueClassName().equals("java.io.InputStream"))
                    {
                        val = field.getValue();
                        break;
                    }
                    
                    if(qv != null)
                    {
                        val = qv.resolveName(name);
                    }                    
                    
                    // When qv returns a column, its parent table is moved to qv's current row, and
                    // the column is returned; any other result is replaced by the field's value.
                    if( val instanceof QueryColumn && qv != null )
                    {  //set the source QueryTable to the proper row (they could be different)
                        Integer newSetRow = (Integer)qv.resolveName("currentrow");
                                          
                        ((QueryTable)((QueryColumn)val).getParentTable()).absolute( newSetRow.intValue() );
                    }
                    else
                    {
                        val = field.getValue();
                    }
            }
            // For example, a field with a null value resolves to "", so only an unknown name
            // returns null.
            return val == null ? "" : val;
        }
        return null;
    }

    /**
     * Tells whether a query field of this name exists
     * @param name String
     * @return boolean
     */
    protected boolean containsName(String name)
    {
        // This checks report fields only, so the three special names count as absent here.
        return calc.getQueryField(name.toUpperCase()) != null;
    }    

    /**
     * 
     * @return Enumeration
     */
    protected Enumeration getNames()
    {
        if(calc == null) 
            return null;
        
        Iterator it = calc.getAllQueryFieldNames();
        
        return new IteratorEnumeration(it);
    }
}
