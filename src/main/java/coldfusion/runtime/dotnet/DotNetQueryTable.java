/*
 * Copies a .NET DataTable into this query table, reading it through reflection on the bridged
 * proxy objects. The constructor gets cached reflection handles for the table's class, reads every
 * column's name and type name, then walks each row cell by cell, converting each value before
 * adding the row. Columns must be read first, because colCount and colTypes set the width and
 * conversion of every row. Any failure is logged and rethrown as an unchecked exception.
 */
package coldfusion.runtime.dotnet;

import coldfusion.log.CFLogs;
import coldfusion.sql.QueryTable;
import coldfusion.util.SoftCache;

import com.jnbridge.jnbcore.ByValueMappedCollectionMarker;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public class DotNetQueryTable extends QueryTable {
	/**
	 * Column count set by setColumns; it is the length of every row array built in the
	 * constructor.
	 */
	private int colCount;
	/**
	 * String form of each column's DataType, in the same order as the column names;
	 * convertToCFType compares it against primitiveTypes.
	 */
	private String []colTypes;

	/**
	 * Names of the property getter methods looked up by reflection; the Get_Item lookups take a
	 * single int index.
	 */
	private static final String GET_ROWS = "Get_Rows";
	private static final String GET_COUNT = "Get_Count";
	private static final String GET_ITEM = "Get_Item";
	private static final String GET_COLUMNS = "Get_Columns";
	private static final String GET_COLUMN_NAME = "Get_ColumnName";
	private static final String GET_COLUMN_DATATYPE = "Get_DataType";
	/**
	 * Type names whose cell values are turned into strings; matching is exact string equality
	 * against colTypes entries.
	 */
	private static final Set primitiveTypes = new HashSet();
	static {
		primitiveTypes.add("System.Boolean");
		primitiveTypes.add("System.Byte");
		primitiveTypes.add("System.Char");
		primitiveTypes.add("System.DateTime");
		primitiveTypes.add("System.Decimal");
		primitiveTypes.add("System.Double");
		primitiveTypes.add("System.Int16");
		primitiveTypes.add("System.Int32");
		primitiveTypes.add("System.Int64");
		primitiveTypes.add("System.SByte");
		primitiveTypes.add("System.String");		
		primitiveTypes.add("System.TimeSpan");
		primitiveTypes.add("System.UInt16");
		primitiveTypes.add("System.UInt32");
		primitiveTypes.add("System.UInt64");
	}

	/**
	 * On a cache miss, fetch builds the reflection handles for the DataTable class used as the
	 * key, so each class is reflected once while its entry stays cached.
	 */
	private static SoftCache methodCache = new SoftCache() {
		protected Object fetch(Object obj) {
			Class cls = (Class)obj;			
			return new QueryReflectionData(cls);
		}
	};	
	

	public DotNetQueryTable(Object dataTableObj) {
		try {
			Class dataTableClass = dataTableObj.getClass();		
			QueryReflectionData reflectionData = (QueryReflectionData)methodCache.get(dataTableClass);		
		
			// Must run before the row loop, which reads colCount and colTypes.
			setColumns(dataTableObj, reflectionData);

			Object rows = reflectionData.getRowsMethod.invoke(dataTableObj);
			// Count of the Rows collection; a count of zero leaves a query with columns but no
			// rows.
			int rowCount = ((Integer)reflectionData.getRowCountMethod.invoke(rows)).intValue();

			for (int i = 0; i < rowCount; i++) {

				Object dataRow = reflectionData.getRowMethod.invoke(rows, new Integer(i));			
				Object rowData[] = new Object[colCount];
				
				for (int j = 0; j < colCount; j++) {
					
					// Cells are read by column index j, which matches the order in which
					// setColumns read names and types.
					Object rowColVal = reflectionData.getRowItemMethod.invoke(dataRow, new Integer(j));
					rowData[j] = convertToCFType(rowColVal, colTypes[j]);

				}
				addRow(rowData);
			}					

		} catch (Throwable e) {
			// The catch covers reflection failures such as InvocationTargetException, so none is
			// swallowed; each is logged and then wrapped.
			CFLogs.DOTNET_LOG.error(e);		
			throw new RuntimeException(e);
		}	
	}

	private void setColumns(Object dataTableObj,QueryReflectionData reflectionData) throws IllegalAccessException, InvocationTargetException {				
		
		Object cols = reflectionData.getColumnsMethod.invoke(dataTableObj);
		colCount = ((Integer)reflectionData.getColCountMethod.invoke(cols)).intValue();			
	
		String [] colNames = new String[colCount];
		colTypes = new String[colCount];
		
		for (int i = 0; i < colCount; i++) {
			Object dataColumn = reflectionData.getColItemMethod.invoke(cols, new Integer(i));
			colNames[i] = (String)reflectionData.getColNameMethod.invoke(dataColumn);
			// The DataType value is stored only as its toString result, which is what the
			// primitive-type check later matches.
			colTypes[i] = reflectionData.getColTypeMethod.invoke(dataColumn).toString();
		}

		setColumnNames(colNames);
	}

	/**
	 * Picks one of three cases. A by-value mapped collection is unwrapped to its public NativeImpl
	 * field, or the object itself if that field is null, or its string if reflection fails. A
	 * value in a listed column type becomes a string, so an Int32 cell holding 5 yields "5".
	 * Anything else is returned unchanged.
	 */
	private Object convertToCFType(Object dotNetObj, String type) {
	
		if (dotNetObj instanceof ByValueMappedCollectionMarker) {
			try {
				Class clazz = dotNetObj.getClass();
				Field field = clazz.getField("NativeImpl");
				Object obj = field.get(dotNetObj);
				if (obj == null)
					return dotNetObj;
				return obj;
			} catch (Throwable th) {
				return dotNetObj.toString();
			}	
			
		} 		
		
		if (primitiveTypes.contains(type)) {
		
			return dotNetObj.toString();
		} 	
		
		return dotNetObj;
	}


	/**
	 * Method handles for one DataTable class. The row, row-collection, column and
	 * column-collection classes are loaded through that class's own loader, so the handles fit
	 * proxies created by that loader.
	 */
	private static class QueryReflectionData {
	
		Method getRowsMethod;
		Method getRowCountMethod;	
		Method getRowMethod;
		Method getRowItemMethod;
		Method getColumnsMethod;
		Method getColCountMethod;
		Method getColItemMethod;
		private Method getColNameMethod;
		private Method getColTypeMethod;

		public QueryReflectionData(Class dataTableClass) {
			try {
				getRowsMethod = dataTableClass.getMethod(GET_ROWS);
				Class dataRowCollectionClass = dataTableClass.getClassLoader().loadClass("System.Data.DataRowCollection");
				getRowCountMethod = dataRowCollectionClass.getMethod(GET_COUNT);				
				getRowMethod	= dataRowCollectionClass.getMethod(GET_ITEM, Integer.TYPE);
				Class dataRowClass = dataTableClass.getClassLoader().loadClass("System.Data.DataRow");				
				getRowItemMethod = dataRowClass.getMethod(GET_ITEM, Integer.TYPE);			
				getColumnsMethod = dataTableClass.getMethod(GET_COLUMNS);		
				Class dataColumnCollectionClass = dataTableClass.getClassLoader().loadClass("System.Data.DataColumnCollection");
				getColCountMethod = dataColumnCollectionClass.getMethod(GET_COUNT);
				getColItemMethod = dataColumnCollectionClass.getMethod(GET_ITEM, Integer.TYPE);			
				Class dataColumnClass = dataTableClass.getClassLoader().loadClass("System.Data.DataColumn");				
				getColNameMethod = dataColumnClass.getMethod(GET_COLUMN_NAME);						
				getColTypeMethod = dataColumnClass.getMethod(GET_COLUMN_DATATYPE);	 				
			} catch (Throwable e) {
				CFLogs.DOTNET_LOG.error(e);		
			}				
		}
	}
}
