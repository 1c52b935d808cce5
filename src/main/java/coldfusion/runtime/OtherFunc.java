/*
 * Runtime helpers for the client scope and for joining a query column into a delimited string.
 * DeleteClientVariable and GetClientVariablesList look up the "client" attribute through the page
 * context. ValueList splits "query.column" at its last dot, finds the query object by name, and
 * appends each row's value for that column. It handles two query types that report a missing
 * column differently. Error messages come from RB, with the class object cached lazily in
 * otherFuncClass.
 */
package coldfusion.runtime;

import coldfusion.sql.QueryTable;
import coldfusion.util.RB;

import com.allaire.cfx.Query;

import java.util.Enumeration;

import javax.servlet.jsp.PageContext;

public class OtherFunc {

  /**
   * Filled on the first error message lookup through loadClass and reused afterwards.
   */
  static Class otherFuncClass;

  /**
   * Returns false when there is no client scope, or when the name contains a dot but does not
   * start with "client."; otherwise it returns true whether or not anything was removed. Example:
   * "Client.Foo" is lowercased and its 7-character prefix stripped to give "foo", while
   * "session.x" returns false.
   */
  public static boolean DeleteClientVariable(PageContext pageContext,
	String name) {
    boolean rc = true;

    Scope scope = (Scope) pageContext.findAttribute("client");
    if (scope == null) {
	rc = false;
    } else {
	String clientName = name.toLowerCase();
	if (clientName.startsWith("client.")) {
	    clientName = clientName.substring(7);
	} else if (clientName.indexOf(".") != -1) {
	    rc = false;
	    return rc;
	}
	if (scope.containsKey(clientName.toUpperCase())) {
	    scope.remove(clientName);
	}
    }
    return rc;
  }


  public static String GetClientVariablesList(PageContext pageContext) {
    // The page context must be a NeoPageContext or the cast throws ClassCastException; with no
    // client scope the result is an empty string.
    Scope scope = (Scope)
	((NeoPageContext) pageContext).findAttribute("client");
    if (scope == null) {
	return "";
    }
    StringBuffer buff = new StringBuffer();
    Enumeration e = scope.getNames();
    String comma = "";
    String key;
    while(e.hasMoreElements()) {
      key = (String) e.nextElement();
      // The six bookkeeping names are compared case-sensitively, so they are skipped only in this
      // exact lowercase form.
      if ( !key.equals("cfid") &&
	!key.equals("cftoken") &&
	!key.equals("hitcount") &&
	!key.equals("lastvisit") &&
	!key.equals("urltoken") &&
	!key.equals("timecreated")
	) {
	// comma starts empty so the list has no leading separator, e.g. keys a, cfid, b give "a,b".
	buff.append(comma).append(key);
	comma = ",";
      }
    }
    return buff.toString();
  }


  public static String ValueList(PageContext pageContext, String queryColumn, String delimiter, String quote) {
    String query = "";
    String field = "";
    StringBuffer list = new StringBuffer();
    String function = "";

    // An empty quote selects the QuotedValueList name only when not empty; the choice changes just
    // the message argument and which exception type is thrown.
    if (quote.equals("")) {
	function = "ValueList";
    } else {
	function = "QuotedValueList";
    }

    int index;

    // The last dot is used so a query name may itself contain dots: "a.b.col" gives query "a.b"
    // and field "col", while a name with no dot is an error.
    if ((index = queryColumn.lastIndexOf(".")) == -1) {
	String msg = RB.getString (otherFuncClass != null ? otherFuncClass : (otherFuncClass = loadClass ("coldfusion.runtime.OtherFunc")), "OtherFunc.InvalidQuery", function, queryColumn);
	if (function.equals("ValueList")) {
	    throw new ValueListExpressionException(queryColumn, msg);
	} else {
	    throw new QuotedValueListExpressionException(queryColumn, msg);
	}
    }
    query = queryColumn.substring(0, index);
    field = queryColumn.substring(index + 1);
    Object obj = pageContext.findAttribute(query);
    if (obj == null) {
	String msg = RB.getString (otherFuncClass != null ? otherFuncClass : (otherFuncClass = loadClass ("coldfusion.runtime.OtherFunc")), "OtherFunc.InvalidQuery", function, queryColumn);
	if (function.equals("ValueList")) {
	    throw new ValueListExpressionException(queryColumn, msg);
	} else {
	    throw new QuotedValueListExpressionException(queryColumn, msg);
	}
    }

    if (obj instanceof QueryTable) {
      QueryTable q = (QueryTable)obj;
      int count = q.getRowCount ();
      int col_index = q.findColumn (field);

      // QueryTable.findColumn reports a missing column as 0, whereas Query.getColumnIndex below
      // uses -1.
      if (col_index == 0) {
	String msg = RB.getString (otherFuncClass != null ? otherFuncClass : (otherFuncClass = loadClass ("coldfusion.runtime.OtherFunc")), "OtherFunc.InvalidQuery", function, queryColumn);
	if (function.equals("ValueList")) {
	    throw new ValueListExpressionException(queryColumn, msg);
	} else {
	    throw new QuotedValueListExpressionException(queryColumn, msg);
	}
      }

      Object data = null;
      // Rows are read 1-based and the delimiter goes before every value but the first; a null
      // value becomes an empty string that is still quoted. Example: values x, null, y with
      // delimiter "," and quote "'" give "'x','','y'", and zero rows give "".
      for (int i = 0; i < count; i++) {
        if (i != 0) {
	  list.append(delimiter);
        }
        data = q.getField (i + 1, col_index);
        if (data == null)
   	  data = "";
        list.append(quote);
        list.append(data);
        list.append(quote);
      }
      return list.toString();

    } else if (obj instanceof Query) {
      Query q = (Query)obj;
      int count = q.getRowCount ();
      int col_index = q.getColumnIndex (field);

      if (col_index == -1) {
	String msg = RB.getString (otherFuncClass != null ? otherFuncClass : (otherFuncClass = loadClass ("coldfusion.runtime.OtherFunc")), "OtherFunc.InvalidQuery", function, queryColumn);
	if (function.equals("ValueList")) {
	    throw new ValueListExpressionException(queryColumn, msg);
	} else {
	    throw new QuotedValueListExpressionException(queryColumn, msg);
	}
      }

      Object data = null;
      // Same joining as the QueryTable branch, read through Query.getData with 1-based rows.
      for (int i = 0; i < count; i++) {
	if (i != 0) {
	  list.append(delimiter);
	}
	data = q.getData (i + 1, col_index);
	if (data == null)
	  data = "";
	list.append(quote);
	list.append(data);
	list.append(quote);
      }
      return list.toString();
    } else {
	// Objects found under the name that are neither query type get the InvalidQueryColumn message
	// instead of InvalidQuery.
	String msg = RB.getString (otherFuncClass != null ? otherFuncClass : (otherFuncClass = loadClass ("coldfusion.runtime.OtherFunc")), "OtherFunc.InvalidQueryColumn", function, queryColumn);
	if (function.equals("ValueList")) {
	    throw new ValueListExpressionException(queryColumn, msg);
	} else {
	    throw new QuotedValueListExpressionException(queryColumn, msg);
	}
    }
  }

  /**
   * A missing class is turned into NoClassDefFoundError, an Error, so callers need no
   * checked-exception handling.
   */
  static Class loadClass (String className) {
      try {
	  return Class.forName (className);
      } catch (ClassNotFoundException e) {
	  throw new NoClassDefFoundError (e.getMessage());
      }
  }
}
