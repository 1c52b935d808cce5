/*
 * Runs a query-style tag that reads database metadata chosen by the type attribute, instead of
 * executing SQL, and publishes it as the query result under name. doStartTag checks the attribute
 * combination for the type before delegating to QueryTag. doEndTag then calls fetchDBMetaData,
 * which gives the inherited impl to a DatabaseMetaDataUtil and dispatches on type. SQL failures
 * become DatabaseQueryException, and timeouts are tagged with this tag's name. release runs in
 * doEndTag's finally block, so the attributes are cleared even when fetching fails.
 */
package coldfusion.tagext.sql;

import coldfusion.runtime.NeoException;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.sql.DatabaseMetaDataUtil;
import coldfusion.sql.Table;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.MissingAttributeException;

import java.security.Permission;
import java.sql.SQLException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

/**
 * coldfusion.tagext.sql.DBInfoTag -- the cfdbinfo tag, returns database metadata as a query
 *
 */
public class DBInfoTag extends QueryTag {

  private static final GenericTagPermission tp = new GenericTagPermission ("cfdbinfo");
  
  protected Permission getPermission(){
    return tp;
  }
  
///////////////////////////////////////////////////////////////////////////////////////////

/////////////////
//
// Attributes
//
/////////////////
/**
 * stores type attribute
 */
protected String type;

public void setType(String type) {
  // Blank or whitespace-only values are rejected when set, as are those for table and pattern. So
  // a non-null type, table or pattern is never blank.
  if(type == null || type.trim().length() == 0)
    throw new InvalidAttributeValueException(this, "type");
    
  this.type = type;
}


public String getType(){
  return type;
}

protected String tablename;
/**
 * @param name table name
 */
public void  setTable(String name){
  if(name == null || name.trim().length() == 0)
    throw new InvalidAttributeValueException(this, "table");
  tablename = name;
}


public String getTable(){
  return tablename;
}

protected String pattern;
/**
 * @param pattern
 */
public void setPattern(String pattern){
  if(pattern == null || pattern.trim().length() == 0)
    throw new InvalidAttributeValueException(this, "pattern");
  this.pattern = pattern;
}


public String getPattern() {
    return pattern;
}

// This object is used to fetch Database metadata.
protected DatabaseMetaDataUtil dbMetaDataUtil = new DatabaseMetaDataUtil();

/**
 * clears the tag attributes
 */
public void release(){

  // Only this tag's three attributes are cleared here; QueryTag's release handles the rest.
  tablename = null;
  type = null;
  pattern = null;
  
  super.release();
} // release()




// overiding QueryTag.doStartTag method
public int doStartTag() throws JspException{
 
  
  onTagStart();
  // name is required because the result is published under it. It is checked before the type rules
  // are applied.
  if(name == null || name.trim().length() == 0)
    throw new InvalidAttributeValueException(this, "name");
  // Validation runs before super.doStartTag, so a bad attribute combination fails before any query
  // setup.
  validateAttributes();
 
  int val = super.doStartTag();
  
  // A buffered-body request from QueryTag becomes EVAL_BODY_INCLUDE, so the body is evaluated
  // without a body-content buffer. Any other return value passes through unchanged.
  return val == BodyTag.EVAL_BODY_BUFFERED ? Tag.EVAL_BODY_INCLUDE : val;
  
} // doStartTag()

public int doAfterBody() throws JspException {
  // Returning SKIP_BODY means the body runs at most once.
  return Tag.SKIP_BODY;
}
/**
 * 
 * fetches the database metadata and sets it as the query result
 */
public int doEndTag() throws JspException {

  try {
    
    // The table returned depends only on type and on the table and pattern attributes.
    Table resTable = fetchDBMetaData();
    setQueryResult(resTable);
    
  } catch (RequestTimedOutException ex) {
    throw setRequestTimedOutTagName(ex);
  } catch (SQLException ex) {
    throw new DatabaseQueryException(ex, impl, datasource);
  } // try-catch
    finally {
      // The attributes are cleared on both success and failure. onTagEnd below runs only when no
      // exception escaped.
      release();
    } // finally
    
  onTagEnd();
  return Tag.EVAL_PAGE;

} // doEndTag()


/* Executes database metadata query based on type in tag.
*/


protected Table fetchDBMetaData() throws SQLException{
  // impl, inherited from QueryTag, is handed over before every lookup, since dbMetaDataUtil is a
  // single instance per tag.
  dbMetaDataUtil.setSqlImpl(impl);  
  
  // Matching is case-insensitive, so Version and VERSION both select this branch.
  if (type.equalsIgnoreCase("version")) {
    return dbMetaDataUtil.getVersion();
  }
  else if (type.equalsIgnoreCase("tables")) {
    return dbMetaDataUtil.getTables(pattern);
  }
  else if (type.equalsIgnoreCase("procedures")) {
    return dbMetaDataUtil.getProcedures(pattern);
  }
  else if (type.equalsIgnoreCase("index")) {
    return dbMetaDataUtil.getIndex(tablename);
  }
  else if (type.equalsIgnoreCase("foreignkeys")) {
    return dbMetaDataUtil.getForeignkeys(tablename);
  }
  else if (type.equalsIgnoreCase("columns")) {
    // columns is the only type that passes both the table and the optional pattern.
    return dbMetaDataUtil.getColumns(tablename, pattern);
  }
  else if (type.equalsIgnoreCase("dbnames")) {
    return dbMetaDataUtil.getDbNames();
  }
  
  // null is reached only for a type not listed above. validateAttributes already rejects such
  // types in doStartTag.
  return null;
}//fetchDBMetaData


/* This method validates the attributes for the
** given type of this tag: it checks which of pattern and table
** are specified, and rejects unknown types.
*/

private void validateAttributes() throws DBInfoAttributeException{

 // version and dbnames take neither pattern nor table. tables and procedures allow a pattern but
 // not a table. index and foreignkeys need a table and forbid a pattern. columns needs a table and
 // allows a pattern. For example, type index with a pattern throws DBInfoAttributeException for
 // index and pattern.
 if (type.equalsIgnoreCase("version")) {
	  if (pattern != null)
		throw new DBInfoAttributeException(this, "version", "pattern");
	  if (tablename != null)
		throw new DBInfoAttributeException(this, "version", "table");

  }else if (type.equalsIgnoreCase("tables")){
	  if (tablename != null)
		throw new DBInfoAttributeException(this, "tables", "table");
}else if (type.equalsIgnoreCase("procedures")){
	   if (tablename != null)
		throw new DBInfoAttributeException(this, "procedures", "table");
}else if (type.equalsIgnoreCase("index")) {
	   if (pattern != null)
		throw new DBInfoAttributeException(this, "index", "pattern");
	   if (tablename == null)
		throw new MissingAttributeException("table");
}else if (type.equalsIgnoreCase("foreignkeys")) {
	   if (pattern != null)
		throw new DBInfoAttributeException(this, "foreignkeys", "pattern");
	   if (tablename == null)
		throw new MissingAttributeException("table");
} else if (type.equalsIgnoreCase("dbnames")) {
        if (pattern != null)
                throw new DBInfoAttributeException(this, "dbnames", "pattern");
        if (tablename != null)
                throw new DBInfoAttributeException(this, "dbnames", "table");
  } else if (type.equalsIgnoreCase("columns")) {
	 if (tablename == null)	
		throw new MissingAttributeException("table");

  } else {
	  // Any other type, such as views, is rejected here.
	  throw new InvalidTypeException(this, type);
  }

} // validateAttributes()


///////////////////////////////////////////////////////////////////////////////////////////

/**
 * DBInfoAttributeException thrown when any of the attribute is passed 
 *  to a wrong type.
 *  
 */

public static class DBInfoAttributeException extends NeoException {
  /**
   * The exception keeps the offending type and attribute names, which are exposed through the
   * getters.
   */
  private final DBInfoTag dbInfoTag;
  protected String type;
  protected String attribute;

  DBInfoAttributeException(DBInfoTag dbInfoTag, String type, String attribute){
	  this.dbInfoTag = dbInfoTag;
	  this.type = type;
	  this.attribute = attribute;
  }
  
  public String getType(){
    return type;
  }
  public String getAttribute(){
    return attribute;
  }
}

/** 
 *  Thrown when invalid type is passed to this tag.
 */

public static class InvalidTypeException extends NeoException {
  private final DBInfoTag dbInfoTag;
  protected String type;

  InvalidTypeException(DBInfoTag dbInfoTag, String type){
	  this.dbInfoTag = dbInfoTag;
	  this.type = type;
  }
  
  public String getType(){
    return type;
  }
}
}
