/*
 * Plain holder for a statement's action, column list, table and where object; callers set the
 * public fields directly, and toString prints one part per line.
 */
package coldfusion.mail;

public class SelectStmt {

  public String action;
  public String[] columns;
  public String table;
  public Object where;

  public String toString()
  {
    String str = "";
    
    str += "Action = " + action + "\n";
    // A null array prints "[All Columns]", while an empty array prints "[]"; the Where line is
    // left out when where is null.
    if ( columns != null )
    {
      str += "[";
      for ( int i = 0; i < columns.length; ++i )
      {
  	str += " ";
  	str += columns[i];
      }
      str += "]\n";
    } else {
    	str += "[All Columns]\n";
    }
    str += "Table = " + table + "\n";
    if ( where != null )
      str += "Where = " + where.toString() + "\n";
    
    return str;
  }
}
