/*
 * Implements the query built-ins: creating query tables from comma lists of column names and
 * optional types, adding columns and rows, setting cells, and cutting a page out of a query for a
 * grid. Two query representations are handled in separate branches: QueryTable reports a missing
 * column as 0, while Query reports it as -1. Column names must start with a letter and contain
 * only letters, digits or underscores. Type names are looked up case-insensitively in
 * rttExpr.supportedSqlTypes. Failures are reported through nested ExpressionException subclasses
 * that carry the offending value.
 */
package coldfusion.runtime;

import coldfusion.sql.Parameter;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.sql.imq.Row;
import coldfusion.sql.imq.imqTable;
import coldfusion.sql.imq.rttExpr;

import com.allaire.cfx.Query;

import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public final class QueryFunction {

    public static final String TOTAL_ROW_COUNT = "TOTALROWCOUNT";
    public static final String QUERY  = "QUERY";

    public static boolean IsQuery(Object q) {
        return ((q instanceof Query) || (q instanceof coldfusion.sql.QueryTable));
    }

    /**
     * Names are trimmed and validated, and the table starts with 0 rows; " a, b ,,c" gives columns
     * a, b and c.
     */
    public static QueryTable QueryNew (String collist) {
        String[] names = tokenize(collist, ",");
        validateColumnNames( names );
	return new QueryTable(0, names);
    }

    /**
     * StringTokenizer treats consecutive separators as one and returns no empty tokens, so "a,,b"
     * yields two tokens; countTokens sizes the array exactly.
     */
    private static String[ ] tokenize( String text, String separator ) {
        StringTokenizer tokenizer = new StringTokenizer( text, separator );
        String[ ] tokens =  new String [ tokenizer.countTokens() ];
        int k = 0;
        while( tokenizer.hasMoreTokens() ) {
            tokens[ k++ ] = tokenizer.nextToken().trim();
        }
        return tokens;
    }

    private static void validateColumnNames( String [ ] colNames ) {
        for(int i = 0; i < colNames.length; i++){
            validateColumnName(colNames[i]);
        }
        return ;
    }

    /**
     * Throws QueryColumnTypeException on the first type name that has no SQL type code.
     */
    private static int [ ] validateColumnTypes( String [ ] colTypeNames ) {
        int [ ] sqlColTypes = new int [ colTypeNames.length ];
        for(int i = 0; i < colTypeNames.length; i++){
            sqlColTypes[ i ] = isValidColumnType(colTypeNames[i]);
        }
        return sqlColTypes;
    }

    /**
     * Both lists must have the same length after tokenizing. Each type name is then replaced by
     * the name rttExpr gives for its code, so differently cased spellings of one type end up
     * stored alike.
     */
    public static QueryTable QueryNew (String colnames, String coltypes) {

        String[] colNames = tokenize( colnames, "," );
        String [] colTypes = tokenize( coltypes, "," );

        if( colNames.length != colTypes.length )
            throw new QueryNewException( colNames.length, colTypes.length );

        validateColumnNames( colNames );
        int [ ] sqlColTypes = validateColumnTypes( colTypes );
        for(int i = 0; i < colTypes.length; i++){
           colTypes[i] =  rttExpr.getSqlTypeName(sqlColTypes[i]);
        }

        return new QueryTable(0, colNames, colTypes, sqlColTypes);
    }

    /**
     * The dimension check applies only when elements is an Array; any non-QueryTable, including a
     * Query, throws QueryTypeException. addColumn returning 0 signals a duplicate name, and the
     * elements are passed as a new Vector built from the list.
     */
    public static int QueryAddColumn(Object query, String columnName, List elements)
            throws ArrayDimensionException, QueryTypeException,
                QueryColumnNameException,   DuplicateColumnNameException {
        if (elements instanceof Array){
            int d = ((Array) elements).getDimension();
            if (d != 1) {
                throw new ArrayDimensionException(d);
            }
        }

        if (query instanceof QueryTable) {
            columnName = columnName.trim();
            validateColumnName(columnName);
            int col_num = ((QueryTable)query).addColumn(columnName,
                new Vector(elements));
            if (col_num==0)  throw new DuplicateColumnNameException(columnName);
            return col_num;
            }
        throw new QueryTypeException(query);
    }


    public static int QueryAddColumn (Object query, String columnName,
	String columnType, List elements) throws ArrayDimensionException,
          QueryTypeException, QueryColumnNameException,
          DuplicateColumnNameException {
	int colNum;
	// The cast to QueryTable below relies on this call having thrown QueryTypeException for any
	// other type.
	colNum = QueryAddColumn(query, columnName, elements);
	QueryTableMetaData meta =
	    (QueryTableMetaData) ((QueryTable)query).getMetaData();
	int sqlType = isValidColumnType(columnType);
	meta.addColumnType(sqlType);
	return colNum;
    }


    public static int QueryAddRow(Object query) {
        return QueryAddRow(query, 1);
    }

    /**
     * n must be at least 1. A Query grows one row at a time, and the result is the count returned
     * by the last addRow. A QueryTable adds all n rows at once and then has its metadata column
     * types reset. Example: a 3-row Query with n 2 returns the value of the second addRow.
     */
    public static int QueryAddRow(Object query, int n)
       throws QueryTypeException, NegativeRowNumberException {
        int rowCount;
        if( n <= 0 )
            throw new NegativeRowNumberException( n ) ;
        if (query instanceof Query) {
            rowCount = ((Query)query).getRowCount();
	    for (int i=0; i<n; i++) {
		rowCount = ((Query)query).addRow();
	    }
	} else if (query instanceof QueryTable) {
            rowCount = ((QueryTable) query).addRows(n);
            ((QueryTableMetaData) ((QueryTable)query).getMetaData()).resetTypes();
	} else throw new QueryTypeException(query);
        return rowCount;
    }



    /**
     * The target row defaults to the current row count, i.e. the last row; on an empty query that
     * is 0, which throws RowNumberOutOfBoundException.
     */
    public static boolean QuerySetCell(Object query, String column_name, Object value)
           throws QueryTypeException, NoColumnInQueryException,
             RowNumberOutOfBoundException, QueryColumnNameException {
      if (query instanceof QueryTable)
	return  QuerySetCell(query, column_name, value, (((QueryTable)query).getRowCount()));
      else if (query instanceof Query)
	return  QuerySetCell(query, column_name, value, (((Query)query).getRowCount()));
      else throw new QueryTypeException(query);
    }


    /**
     * row_number must lie in 1..rowCount. QueryTable values pass through validateDataType, while
     * the Query branch stores the value's string form.
     */
    public static boolean QuerySetCell(Object query,
                                       String column_name, Object value,
                                       int row_number)
                           throws QueryTypeException, NoColumnInQueryException,
                                 RowNumberOutOfBoundException, QueryColumnNameException
    {

        if (query instanceof QueryTable ){

          QueryTable q = (QueryTable)query;
	  column_name = column_name.trim();
          validateColumnName(column_name);
          int col = q.findColumn (column_name);
          int row = q.getRowCount ();

          if (col == 0)
            throw new NoColumnInQueryException(column_name);
          if (row_number <= 0 || row_number > row)
            throw new RowNumberOutOfBoundException (row_number);
            // Conversion to the column's known SQL type happens before the store, so a mismatch
            // leaves the cell unchanged.
            value = validateDataType(q, col, value);
            q.setField (row_number, col, value);
          return true;

        }
        else if (query instanceof Query){
          Query q = (Query)query;
	  column_name = column_name.trim();

          validateColumnName(column_name);

          int col = q.getColumnIndex (column_name);
          int row = q.getRowCount ();

          if (col == -1)
            throw new NoColumnInQueryException(column_name);
          if (row_number <= 0 || row_number > row)
            throw new RowNumberOutOfBoundException (row_number);

	  q.setData (row_number, col, value.toString());
          return true;
        }
        else
        throw new QueryTypeException(query);

    }


    /**
     * pageNum counts from 1 and startRow is a 0-based row index, and the int casts truncate
     * fractional results. Example: pageNum 3 and pageSize 10 give startRow 20 and endRow 30, so
     * rows 21 to 30 are copied, fewer if the source ends sooner.
     */
    public static Struct QueryConvertForGrid(Object query, double pageNum, double pageSize){
        int startRow = (int) ((pageNum-1) * pageSize);
        int endRow = (int) (startRow + pageSize);
        int totalRowCount;
        QueryTable trimmedQuery;
        if (query instanceof Query){
            totalRowCount = ((Query)query).getRowCount();
            String[] columns = ((Query)query).getColumns();
            trimmedQuery = new QueryTable((int)pageSize, columns);
            int trimmedQueryRow = 0;
            for (int i=startRow; i<endRow && i<totalRowCount; i++) {
                Row row = trimmedQuery.getRow(trimmedQueryRow++);
                for (int j=0; j<columns.length; j++){
                    // Query.getData takes 1-based rows and columns, hence i + 1 and j + 1, while
                    // imqTable.getRow below takes the 0-based i.
                    Object value = ((Query)query).getData(i + 1, j + 1);
                    row.setColumn(j, value);
                }
            }
        }
        else if (query instanceof imqTable)
        {
            totalRowCount = ((imqTable)query).getRowCount();
            String[] columns = ((imqTable)query).getColumnNames();
            trimmedQuery = new QueryTable((int)pageSize, columns);
            int trimmedQueryRow = 0;
            for (int i=startRow; i<endRow && i<totalRowCount; i++) {
                Row row = trimmedQuery.getRow(trimmedQueryRow++);
                for (int j=0; j<columns.length; j++){
                    Object value = ((imqTable)query).getRow(i).getColumn(j);
                    row.setColumn(j, value);
                }
            }
        }
        else throw new QueryTypeException(query);
        Struct s = new Struct();
        // The total is the full source row count, not the number of rows on this page.
        s.put(TOTAL_ROW_COUNT, new Integer(totalRowCount));
        s.put(QUERY, trimmedQuery);
        return s;
    }

    public static class QueryTypeException
	  extends ExpressionException {
	public String classname;

	public QueryTypeException(Object query) {
	  // Stores the runtime class name of the rejected object for the error message.
	  this.classname = query.getClass().getName();
	}
    }

    public static class ArrayDimensionException
	  extends ExpressionException {
	public String size;

	public ArrayDimensionException(int s) {
	  // The dimension is kept as text, e.g. 2 becomes "2".
	  this.size = "" + s;

	}
    }

    public static class NoColumnInQueryException
    extends ExpressionException {
      public String col_name;

      public NoColumnInQueryException(String col) {
        col_name = col;
      }
    }

    public static class DuplicateColumnNameException
    extends ExpressionException {
      public String col_name;

      public DuplicateColumnNameException(String col) {
        col_name = col;
      }
    }


    public static class RowNumberOutOfBoundException
    extends ExpressionException {
      public String row_num;

      public RowNumberOutOfBoundException(int row) {
        row_num = "" + row;
      }
    }

    public static class QueryColumnNameException
    extends ExpressionException {
      public String col_name;

      public QueryColumnNameException(String col) {
        col_name = col;
      }
    }

    public static class QueryColumnTypeException
    extends ExpressionException {
      public String col_type;

      public QueryColumnTypeException(String coltype) {
        col_type = coltype;
      }
    }


    public static class QueryNewException
    extends ExpressionException {
        public int colNameSize ;
        public int colTypeSize ;

        /**
         * Carries both list lengths so the message can show the mismatch.
         */
        public QueryNewException( int colNameSize, int colTypeSize ) {
            this.colNameSize = colNameSize;
            this.colTypeSize = colTypeSize;
        }
    }

    public static class NegativeRowNumberException
    extends ExpressionException {
      public String row_num;

      public NegativeRowNumberException(int row_m) {
          row_num = "" + row_m;
      }
    }

    /**
     * Character.isLetter and isDigit accept non-ASCII letters and digits too. "a_1" passes, while
     * "1a" and "_a" fail on their first character; the name is returned unchanged.
     */
    private static String validateColumnName(String c)
    {
      int len = c.length();
      for (int i = 0; i < len; i++)
      {
        char ch = c.charAt(i);
        if (i == 0) {
          if (!Character.isLetter(ch))
            throw new QueryColumnNameException(c);
        }
        else if (!Character.isLetter(ch) && !Character.isDigit(ch) && ch != '_')
        {
          throw new QueryColumnNameException(c);
        }
      }
      return c;
    }

    /**
     * Converts only when the metadata knows the column's type. An empty string becomes null for
     * every type except CHAR, VARCHAR and LONGVARCHAR, so "" in an INTEGER column stores null
     * rather than failing conversion.
     */
    private static Object validateDataType(QueryTable query, int columnIndex, Object value){
        QueryTableMetaData metadata = (QueryTableMetaData)query.getMetaData();
        try
        {
            if (metadata != null && metadata.isTypeKnown(columnIndex))
            {   int sqlType = metadata.getColumnType(columnIndex);
                if (value!=null && value instanceof String && value.equals("") && sqlType != Types.CHAR && sqlType != Types.VARCHAR && sqlType != Types.LONGVARCHAR) {
                    value = null;
                } else{
                    value = coldfusion.sql.Parameter.getMappingValue(value, sqlType);
                }
            }
        }
        catch(coldfusion.sql.Parameter.DataTypeMismatchException dtex){
            // A type mismatch reaches the caller, while any other SQLException leaves the value as
            // given.
            throw dtex;
        }
        catch (SQLException ex)
        {
        }

        return value;
    }

    public static int isValidColumnType( String type) {
        // Uppercasing makes the lookup case-insensitive, so "varchar" and "VARCHAR" map to the
        // same code.
        String Type = type.toUpperCase();
        Integer itype = (Integer) rttExpr.supportedSqlTypes.get(Type);
        if (itype != null)
            return itype.intValue();
        throw new QueryColumnTypeException( type );
     }
  }
